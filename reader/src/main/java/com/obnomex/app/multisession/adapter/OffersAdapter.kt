/*
 * Shows a list of offer strings in a RecyclerView. Each row inflates an item binding whose root
 * view displays the text. New lists are diffed by plain string equality.
 */
package com.obnomex.app.multisession.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.obnomex.app.databinding.ItemSessionOfferBinding

internal class OffersAdapter : ListAdapter<String, OffersAdapter.OfferViewHolder>(StringItemCallback()) {
    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) =
            holder.setupWith(getItem(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder =
            OfferViewHolder.from(parent)

    internal class OfferViewHolder(
            private val binding: ItemSessionOfferBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun setupWith(offer: String) {
            binding.root.text = offer
        }

        companion object {
            /**
             * Inflates with attachToParent false because RecyclerView adds the row view itself;
             * the binding is then passed to the holder constructor.
             */
            fun from(parent: ViewGroup) = ItemSessionOfferBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
            ).let(::OfferViewHolder)
        }
    }

    internal class StringItemCallback : DiffUtil.ItemCallback<String>() {
        /**
         * Equal strings count as both the same item and the same contents, so two identical offers
         * cannot be told apart by the diff.
         */
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem

        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem

    }
}
