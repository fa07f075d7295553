/*
 * Shows a dialog listing resort items from which the user picks one. setRessorts feeds items into
 * a lazily created adapter, so it works even before the view exists, and onCreateView attaches
 * that same adapter to the list. Tapping a row reports the item to the registered listener and
 * then dismisses the dialog.
 */
package com.obnomex.app.htmlreader

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.R
import com.obnomex.app.gui.AnimatedPositionableDialogFragment
import com.obnomex.app.htmlreader.HtmlActivity.RessortItem

class HtmlResortsListFragment : AnimatedPositionableDialogFragment() {
    private val resortsAdapter : ResortsAdapter by lazy { ResortsAdapter() }
    private var clickListener : ResortClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialogView = inflater.inflate(R.layout.dialog_fragment_ressort_picker, container, false)
        // The !! fails at once if the inflated layout lacks this list.
        val ressortList = dialogView.findViewById<RecyclerView>(R.id.rv_resorts_list)!!
        ressortList.adapter = resortsAdapter
        return dialogView
    }

    /**
     * Both margins are read as pixel sizes from the anchor's resources; the large one is negated
     * before it is passed, with Int.MIN_VALUE, to the base class's sticky positioning.
     */
    override fun setAnchorView(anchorView: View) {
        val resources = anchorView.resources
        val posX = resources.getDimensionPixelSize(R.dimen.small_margin)
        val posY = - resources.getDimensionPixelSize(R.dimen.large_margin)
        setPositionXStickyTo(anchorView, Gravity.CENTER, 0, posX)
        setPositionYStickyTo(anchorView, Gravity.BOTTOM,posY, Int.MIN_VALUE)
    }

    fun setClickListener(listener: ResortClickListener) {
        clickListener = listener
    }

    fun setRessorts(ressorts: List<RessortItem>) {
        resortsAdapter.replaceItems(ressorts)
    }

    interface ResortClickListener {
        fun onClick(resort: RessortItem)
    }

    private inner class ResortsAdapter : RecyclerView.Adapter<ResortsAdapter.ResortViewHolder>() {
        private val items = arrayListOf<RessortItem>()

        /**
         * Copies the items into the adapter's own list, so later changes to the caller's list are
         * not shown, and rebinds every row.
         */
        fun replaceItems(newItems: List<RessortItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResortViewHolder {
            val rootView = LayoutInflater.from(parent.context).inflate(R.layout.item_resort_picker_item, parent, false)
            return ResortViewHolder(rootView)
        }

        override fun onBindViewHolder(holder: ResortViewHolder, position: Int) {
            holder.setupWith(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class ResortViewHolder(rootView: View): RecyclerView.ViewHolder(rootView) {
            private val resortLabel = rootView.findViewById<TextView>(R.id.tv_ressort_label)!!

            fun setupWith(item: RessortItem) {
                resortLabel.text = item.ressort.title

                // Forward the selection and close the picker
                resortLabel.setOnClickListener {
                    // The listener is read when the tap happens, not at bind time, so one set
                    // after binding still gets the item; with none set, the tap only dismisses.
                    // dialog is null when the fragment is not shown as a dialog, and then nothing
                    // is dismissed.
                    clickListener?.onClick(item)
                    dialog?.dismiss()
                }
            }

        }

    }
}
