package com.dranebex.ui.ui.conversation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.ui.customviews.KusAvatarView

/**
 * Shows a [KusUIConversation] as a row: the avatar and name of its agent or team, and its preview.
 * @param listener Told when a row is tapped.
 * @param lifecycleOwner The list's view lifecycle (the rows observe nothing themselves).
 */
class KusConversationItemView(
    private val listener: KusConversationItemViewHolder.ConversationItemListener,
    lifecycleOwner: LifecycleOwner
) : KusItemView<KusUIConversation, KusConversationItemViewHolder>(KusUIConversation::class.java) {

    /**
     * Inflates a row.
     */
    override fun createViewHolder(parent: ViewGroup, inflater: LayoutInflater): KusConversationItemViewHolder =
        KusConversationItemViewHolder(inflater.inflate(R.layout.kus_item_conversation, parent, false))

    /**
     * Shows [model] in [viewHolder].
     */
    override fun bind(model: KusUIConversation, viewHolder: KusConversationItemViewHolder) =
        viewHolder.bind(model, listener)

    /**
     * Rows are the same conversation when their ids are.
     */
    override fun areItemsTheSame(oldItem: KusUIConversation, newItem: KusUIConversation): Boolean =
        oldItem.id == newItem.id
}

/**
 * A conversation row's views.
 */
class KusConversationItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * A layout without these ids fails when the row is created, not when it is bound.
     */
    private val avatar: KusAvatarView = itemView.findViewById(R.id.conversation_avatar)!!
    private val name: TextView = itemView.findViewById(R.id.conversation_name)!!
    private val preview: TextView = itemView.findViewById(R.id.conversation_preview)!!

    /**
     * Shows [conversation]; a tap tells [listener].
     */
    fun bind(conversation: KusUIConversation, listener: ConversationItemListener) {
        // A null user clears the image and leaves an empty initial; the name shows empty too.
        avatar.setData(conversation.user)
        name.text = conversation.user?.displayName
        preview.text = conversation.preview
        // Replaced on every bind, so a recycled row reports the conversation it shows now.
        itemView.setOnClickListener { listener.onClick(conversation) }
    }

    /**
     * Told when a conversation row is tapped.
     */
    interface ConversationItemListener {
        /**
         * [conversation] was tapped.
         */
        fun onClick(conversation: KusUIConversation)
    }
}
