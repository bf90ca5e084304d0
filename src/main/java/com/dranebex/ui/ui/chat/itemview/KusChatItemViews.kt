package com.dranebex.ui.ui.chat.itemview

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIChatEndedEvent
import com.dranebex.ui.model.KusUIChatMergedEvent
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.QuickReplyClickListener
import com.dranebex.ui.model.SatisfactionRatingItemListener
import com.dranebex.ui.utils.extensions.addButton
import com.dranebex.ui.utils.extensions.addText
import com.dranebex.ui.utils.extensions.kusColumn
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * A row built in code (a [kusColumn]), filled afresh on each bind.
 */
class KusColumnViewHolder(val column: LinearLayout) : RecyclerView.ViewHolder(column)

/**
 * An item view whose rows are [KusColumnViewHolder]s placed by [gravity], each filled with its
 * model by [fill].
 */
abstract class KusColumnItemView<M : Any>(
    modelClass: Class<M>,
    private val gravity: Int = Gravity.CENTER_HORIZONTAL,
    private val fill: LinearLayout.(M) -> Unit
) : KusItemView<M, KusColumnViewHolder>(modelClass) {
    /**
     * Rows are built in code rather than inflated, so the gravity chosen for the item view is
     * applied to every row it creates.
     */
    override fun createViewHolder(parent: ViewGroup, inflater: LayoutInflater) =
        KusColumnViewHolder(kusColumn(parent.context, gravity).apply {
            // Full width lets the column's gravity place its children across the whole row; the
            // height follows what fill adds.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

    override fun bind(model: M, viewHolder: KusColumnViewHolder) {
        // Holders are recycled, so without clearing, the previous model's views would stay and the
        // new ones would be appended under them.
        viewHolder.column.removeAllViews()
        viewHolder.column.fill(model)
    }
}

/**
 * Taps on a deflection's articles.
 */
interface KbDeflectClickListener {
    /** The article [data] was tapped. */
    fun kbDeflectArticleClicked(data: KusKbArticle)
}

/**
 * Taps on the merged notice.
 */
interface KusOpenMergedConversationClickListener {
    /** The conversation [conversationId] the chat was merged into is to be opened. */
    fun openMergedConversation(conversationId: String)
}

/**
 * The notice that the chat has ended.
 */
class KusChatEndedItemView : KusColumnItemView<KusUIChatEndedEvent>(KusUIChatEndedEvent::class.java, fill = {
    addText(context.getString(R.string.kus_chat_ended))
}) {
    // Any two ended events count as the same item, so a new one updates the existing row in place
    // instead of replacing it.
    override fun areItemsTheSame(oldItem: KusUIChatEndedEvent, newItem: KusUIChatEndedEvent) = true
}

/**
 * The notice that the chat was merged, with a button opening the conversation it went into.
 */
class KusChatMergedItemView(listener: KusOpenMergedConversationClickListener) :
    KusColumnItemView<KusUIChatMergedEvent>(KusUIChatMergedEvent::class.java, fill = { merged ->
        addText(context.getString(R.string.kus_conversation_merged))
        addButton(context.getString(R.string.kus_open_conversation)) { listener.openMergedConversation(merged.mergedTo) }
    })

/**
 * The agent's typing indicator.
 */
class KusTypingIndicatorItemView : KusColumnItemView<KusTypingIndicator>(KusTypingIndicator::class.java, Gravity.START, {
    // This row shows no data from the model, so every typing indicator looks the same.
    addText(context.getString(R.string.kus_agent_typing))
})

/**
 * The assistant's deflection: its text and a button for each article it offers.
 */
class KusKbDeflectItemView(listener: KbDeflectClickListener) :
    KusColumnItemView<KusUIChatMessage.KbDeflectChatMessage>(KusUIChatMessage.KbDeflectChatMessage::class.java, Gravity.START, { message ->
        addText(message.message).setBackgroundResource(R.drawable.kus_chat_bubble)
        // One button per article, in the list's order; a deflection with no articles shows only
        // its text.
        message.articles.forEach { article -> addButton(article.title) { listener.kbDeflectArticleClicked(article) } }
    })

/**
 * The satisfaction form: the rating prompt and its five ratings, then the rating given, the
 * follow-up question, the answer and a button to give or change it.
 */
class KusChatSatisfactionItemView(listener: SatisfactionRatingItemListener) :
    KusColumnItemView<KusUIChatSatisfaction>(KusUIChatSatisfaction::class.java, fill = { satisfaction ->
        addText(satisfaction.ratingPrompt)
        val rating = satisfaction.rating
        if (rating == null) {
            // A plain LinearLayout is horizontal, so the five rating buttons sit side by side in
            // this one row.
            val row = LinearLayout(context)
            addView(row)
            (1..5).forEach { value ->
                row.addButton(value.toString()) { listener.onRatingClicked(value, satisfaction) }.layoutParams =
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
        } else {
            // Once rated, the five buttons are replaced by the rating given, formatted into
            // kus_rated.
            addText(context.getString(R.string.kus_rated, rating))
            // Without a follow-up question, the rating line is all that shows.
            satisfaction.question?.let { question ->
                addText(question.prompt)
                // A null answer, or an answer holding a null text, adds no line.
                satisfaction.answer?.answer?.let { addText(it) }
                // The button reads kus_answer until an answer text exists, then kus_change_answer;
                // both open the same listener call.
                val label = if (satisfaction.answer?.answer == null) R.string.kus_answer else R.string.kus_change_answer
                addButton(context.getString(label)) { listener.changeFeedbackClicked(satisfaction) }
            }
        }
    })

/**
 * The assistant's choices as chips: quick replies, a deflection's follow-ups or a multi-level
 * list's top options.
 */
class KusQuickReplyItemView(listener: QuickReplyClickListener) :
    KusColumnItemView<KusQuickReply>(KusQuickReply::class.java, Gravity.END, { reply ->
        val chips = ChipGroup(context)
        addView(chips)
        // Each chip runs its own onClick, so the listener call carries that chip's option or
        // action.
        fun chip(text: String, onClick: () -> Unit) = chips.addView(Chip(context).apply {
            this.text = text
            setOnClickListener { onClick() }
        })
        // A null list of children or actions leaves the chip group empty, but it is still added to
        // the row.
        when (reply.type) {
            KusMessageTemplateType.MLL -> reply.mllChildren?.forEach { child ->
                chip(child.displayName) { listener.mllChipSelected(child, reply) }
            }
            KusMessageTemplateType.DEFLECTION -> reply.actions?.forEach { action ->
                chip(action.displayText) { listener.kbChipSelected(action, reply) }
            }
            KusMessageTemplateType.QUICK_REPLY -> reply.actions?.forEach { action ->
                chip(action.displayText) { listener.chipSelected(action) }
            }
        }
    })
