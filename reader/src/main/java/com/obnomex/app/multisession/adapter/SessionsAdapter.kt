/*
 * Backs a RecyclerView with a list that setupSessions replaces wholesale, plus a separate mutable
 * list of marked sessions. Each bind passes the holder its session, whether it is marked, the
 * delete callback and a toggle lambda. The toggle flips the session's mark and rebinds that row,
 * so its activated state follows. The list starts empty, so nothing shows until setupSessions
 * runs.
 */
package com.obnomex.app.multisession.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obnomex.app.R
import com.obnomex.app.databinding.ItemSessionDeviceBinding
import com.obnomex.app.multisession.model.Session
import com.obnomex.app.multisession.view.SessionWallFragment

/**
 * The list of all active sessions. A row's delete button ends that session at once (onDelete);
 * tapping the row marks it for removal, and the wall's "remove selected" button ends all marked
 * ones (markedForRemoval).
 */
internal class SessionsAdapter(
        private val onDelete: (Session) -> Unit
) : RecyclerView.Adapter<SessionsAdapter.SessionViewHolder>() {

    var activeSessions: List<Session> = emptyList()
        private set

    /**
     * Matched through Session equality in retainAll, contains and remove, so a new list with equal
     * sessions keeps their marks.
     */
    val markedForRemoval: MutableList<Session> = mutableListOf()

    /**
     * Marks of sessions no longer in the list are dropped.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setupSessions(sessions: List<Session>) {
        activeSessions = sessions
        // Example: marks {A, B} and new sessions [B, C] leave the marks as {B}.
        markedForRemoval.retainAll(sessions)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = activeSessions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder =
            SessionViewHolder.from(parent)

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        val session = activeSessions[position]
        holder.setupWith(session, session in markedForRemoval, onDelete) {
            // remove returns false when the session was not marked, so the first tap marks it and
            // a second tap unmarks it.
            if (!markedForRemoval.remove(session)) {
                markedForRemoval.add(session)
            }
            // The row's position is read when it is clicked, not captured when it is bound.
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }

    internal class SessionViewHolder(
            private val binding: ItemSessionDeviceBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun setupWith(session: Session, marked: Boolean, onDelete: (Session) -> Unit, onToggleMark: () -> Unit) {
            val iconRes = if (session.isAppSession) R.drawable.ic_smartphone_vector else R.drawable.ic_tablet_vector
            binding.sessionDeviceImage.setImageDrawable(ContextCompat.getDrawable(binding.root.context, iconRes))
            binding.sessionDeviceDescription.text = SessionWallFragment.getSessionDescription(session, false)
            // Listeners are set again on every bind because a recycled holder may show another
            // session.
            binding.root.isActivated = marked
            binding.root.setOnClickListener { onToggleMark() }
            binding.sessionDeleteButton.setOnClickListener { onDelete(session) }
        }

        companion object {
            fun from(parent: ViewGroup) = ItemSessionDeviceBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
            ).let(::SessionViewHolder)
        }
    }
}
