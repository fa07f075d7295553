/*
 * Feeds a RecyclerView from submitted lists of Question items. ListAdapter diffs each new list
 * against the old one with QuestionItemCallback, onCreateViewHolder inflates a row through
 * QuestionViewHolder.from, and onBindViewHolder hands the item at that position to the holder,
 * which sets both text views from resource IDs.
 */
package com.obnomex.app.multisession.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.obnomex.app.databinding.ItemSessionQuestionBinding
import com.obnomex.app.multisession.model.Question

/**
 * The session wall's questions, each shown with its answer (both string resources).
 */
internal class QuestionsAdapter : ListAdapter<Question, QuestionsAdapter.QuestionViewHolder>(QuestionItemCallback()) {
    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) =
            holder.setupWith(getItem(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder =
            QuestionViewHolder.from(parent)

    internal class QuestionViewHolder(
            private val binding: ItemSessionQuestionBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun setupWith(question: Question) {
            binding.questionText.setText(question.question)
            binding.answerText.setText(question.answer)
        }

        companion object {
            /**
             * attachToParent is false because RecyclerView attaches the row itself; the parent
             * still supplies the row's layout params.
             */
            fun from(parent: ViewGroup) = ItemSessionQuestionBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
            ).let(::QuestionViewHolder)
        }
    }

    internal class QuestionItemCallback : DiffUtil.ItemCallback<Question>() {
        /**
         * Items match by question resource alone, so a new answer to the same question rebinds
         * that row instead of replacing it.
         */
        override fun areItemsTheSame(oldItem: Question, newItem: Question) = oldItem.question == newItem.question

        override fun areContentsTheSame(oldItem: Question, newItem: Question) = oldItem == newItem
    }
}
