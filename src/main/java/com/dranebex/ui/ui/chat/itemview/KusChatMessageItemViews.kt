/*
 * Fills chat bubbles for the customer's messages and for everyone else's from one inflated layout.
 * Both item views create holders through `createHolder`, and both hand each message to
 * `KusChatMessageViewHolder.bind`, which sets the text, image or attachment and the footer. Each
 * view decides only the footer text and any extra styling. The customer's view styles its bubbles
 * once when the holder is created. The other view sets the avatar on each bind. Both treat two
 * items as the same row when their ids match.
 */
package com.dranebex.ui.ui.chat.itemview

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.ChatMessageItemListener
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageState
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.ui.customviews.KusAvatarView

/**
 * A chat bubble (kus_item_chat_message): its text, image or attachment, and the line under it.
 */
class KusChatMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The `!!` makes holder creation fail at once if kus_item_chat_message lacks any of these four
     * ids.
     */
    val text: TextView = view.findViewById(R.id.kus_message_text)!!
    val image: ImageView = view.findViewById(R.id.kus_message_image)!!
    val avatar: KusAvatarView = view.findViewById(R.id.kus_message_avatar)!!
    val footer: TextView = view.findViewById(R.id.kus_message_footer)!!

    /**
     * Shows [message], its taps going to [listener], with [footerText] under it (nothing when
     * blank).
     */
    fun bind(message: KusUIChatMessage, listener: ChatMessageItemListener, footerText: String?) {
        val isAttachment = message.type == KusUiChatMessageType.ATTACHMENT
        text.isVisible = message.type != KusUiChatMessageType.IMAGE
        // An attachment shows a fixed prefix and its file name in place of the message text, and
        // only an attachment's text is tappable.
        text.text = if (isAttachment) "\uD83D\uDCCE ${message.attachment?.name}" else message.message
        // The listener is cleared for every other type so a holder reused from an attachment row
        // stops opening attachments.
        text.setOnClickListener(if (isAttachment) View.OnClickListener { listener.onAttachmentClicked(message) } else null)
        image.isVisible = message.type == KusUiChatMessageType.IMAGE
        // The image is loaded and made tappable only for image messages; for other types it is
        // gone, so it takes no taps.
        if (image.isVisible) {
            Glide.with(image).load(message.imageLink).placeholder(R.drawable.kus_offline_placeholder).into(image)
            image.setOnClickListener { listener.onImageClicked(message.imageLink) }
        }
        footer.text = footerText
        // A null or blank footer is hidden rather than left as an empty line under the bubble.
        footer.isVisible = !footerText.isNullOrBlank()
    }

    /**
     * The time of [message] when it shows one, else null.
     */
    fun timestamp(message: KusUIChatMessage): String? = if (!message.showTimestamp) null else
        DateUtils.formatDateTime(
            itemView.context, message.createdAt,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH
        )
}

/**
 * Passing `parent` with attachToRoot false gives the row its layout params without adding it,
 * leaving that to the RecyclerView.
 */
private fun createHolder(parent: ViewGroup, inflater: LayoutInflater) =
    KusChatMessageViewHolder(inflater.inflate(R.layout.kus_item_chat_message, parent, false))

/**
 * The customer's bubbles, at the end in the primary colour; a failed one offers to send again.
 */
class KusSelfChatMessageItemView(private val listener: ChatMessageItemListener) :
    KusItemView<KusUIChatMessage.SelfChatMessage, KusChatMessageViewHolder>(KusUIChatMessage.SelfChatMessage::class.java) {

    // End gravity, the primary tint, white text and the hidden avatar are set here once, because
    // `bind` never changes them.
    override fun createViewHolder(parent: ViewGroup, inflater: LayoutInflater) = createHolder(parent, inflater).apply {
        (itemView as LinearLayout).gravity = Gravity.END
        // The tint colours the text view's background, which is the bubble, not the text.
        ViewCompat.setBackgroundTintList(text, ColorStateList.valueOf(ContextCompat.getColor(parent.context, R.color.kus_primary)))
        text.setTextColor(Color.WHITE)
        avatar.isVisible = false
    }

    override fun bind(model: KusUIChatMessage.SelfChatMessage, viewHolder: KusChatMessageViewHolder) {
        // A failed message swaps its time for a red retry prompt that resends on tap. Any other
        // message shows its gray timestamp, or nothing when `timestamp` returns null.
        val failed = model.messageState == KusUIChatMessageState.FAILED
        val footer = if (failed) viewHolder.itemView.context.getString(R.string.kus_not_sent_retry) else viewHolder.timestamp(model)
        viewHolder.bind(model, listener, footer)
        viewHolder.footer.setTextColor(if (failed) Color.RED else Color.GRAY)
        // Cleared when not failed, so a recycled holder doesn't retry a message that was sent.
        viewHolder.footer.setOnClickListener(if (failed) View.OnClickListener { listener.onRetryClicked(model) } else null)
    }

    // Matching by id lets a message that moves from failed to sent update in place.
    override fun areItemsTheSame(oldItem: KusUIChatMessage.SelfChatMessage, newItem: KusUIChatMessage.SelfChatMessage) =
        oldItem.id == newItem.id
}

/**
 * An agent's or the assistant's bubbles, at the start; the sender's avatar and name under the last
 * one before the customer speaks.
 */
class KusOtherChatMessageItemView(
    private val listener: ChatMessageItemListener,
    @Suppress("UNUSED_PARAMETER") lifecycleOwner: LifecycleOwner
) : KusItemView<KusUIChatMessage.OtherChatMessage, KusChatMessageViewHolder>(KusUIChatMessage.OtherChatMessage::class.java) {

    /**
     * The layout is used as inflated; whether the avatar shows is decided on each bind.
     */
    override fun createViewHolder(parent: ViewGroup, inflater: LayoutInflater) = createHolder(parent, inflater)

    override fun bind(model: KusUIChatMessage.OtherChatMessage, viewHolder: KusChatMessageViewHolder) {
        // The name is kept only where the avatar shows. With name "A" and a time, the footer is "A
        // · time". With only one of them, it is that one. With neither, the footer is blank and
        // hidden.
        val name = model.user?.displayName?.takeIf { model.showAvatar }
        viewHolder.bind(model, listener, listOfNotNull(name, viewHolder.timestamp(model)).joinToString(" · "))
        // Hiding and showing are both set on each bind, because recycled holders keep the last
        // state.
        viewHolder.avatar.isVisible = model.showAvatar
        if (model.showAvatar) viewHolder.avatar.setData(model.user)
    }

    override fun areItemsTheSame(oldItem: KusUIChatMessage.OtherChatMessage, newItem: KusUIChatMessage.OtherChatMessage) =
        oldItem.id == newItem.id
}
