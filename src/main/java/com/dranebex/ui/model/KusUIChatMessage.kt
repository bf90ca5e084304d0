package com.dranebex.ui.model

import android.net.Uri
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import java.io.File

/**
 * What a chat bubble shows: text, an image or an attachment.
 */
enum class KusUiChatMessageType { TEXT, IMAGE, ATTACHMENT }

/**
 * Whether the customer's message reached the service; a failed one can be sent again.
 */
enum class KusUIChatMessageState { SENT, FAILED }

/**
 * Why the messages of a conversation could not be fetched.
 */
enum class KusUIChatMessageError { AUTH_ERROR, OTHER_ERROR }

/**
 * A chat bubble: the customer's ([SelfChatMessage]), an agent's or the assistant's
 * ([OtherChatMessage]), or the assistant's knowledge-base deflection ([KbDeflectChatMessage]).
 */
sealed class KusUIChatMessage {
    abstract val id: String
    abstract val message: String?
    abstract val type: KusUiChatMessageType
    /**
     * For a local SelfChatMessage the default is System.currentTimeMillis(), in milliseconds since
     * the epoch.
     */
    abstract val createdAt: Long
    abstract val imageLink: String?
    abstract val attachment: KusChatAttachment?

    /** Whether the time is shown under the bubble (the five-minute rule). */
    abstract val showTimestamp: Boolean

    /**
     * A message of the customer; a local one that failed to send has [messageState] FAILED.
     */
    data class SelfChatMessage(
        override val id: String,
        override val message: String?,
        override val type: KusUiChatMessageType,
        override val attachment: KusChatAttachment? = null,
        val messageState: KusUIChatMessageState = KusUIChatMessageState.SENT,
        override val createdAt: Long = System.currentTimeMillis(),
        override val imageLink: String? = null,
        override val showTimestamp: Boolean = true,
    ) : KusUIChatMessage()

    /**
     * A message of an agent or the assistant, sent by [user]; [showAvatar] after the last one
     * before the customer speaks.
     */
    data class OtherChatMessage(
        override val id: String,
        override val message: String?,
        override val createdAt: Long,
        val user: KusUser?,
        override val type: KusUiChatMessageType,
        override val imageLink: String? = null,
        override val attachment: KusChatAttachment? = null,
        override val showTimestamp: Boolean = true,
        val showAvatar: Boolean = false,
    ) : KusUIChatMessage()

    /**
     * The assistant's deflection: its text and the [articles] it offers.
     */
    data class KbDeflectChatMessage(
        override val id: String,
        override val message: String?,
        override val createdAt: Long,
        val articles: List<KusKbArticle>,
        override val showTimestamp: Boolean = true,
    ) : KusUIChatMessage() {
        /**
         * A deflection is always drawn as text with its articles and never carries an image or an
         * attachment. These are therefore fixed here rather than taken as constructor parameters.
         */
        override val type get() = KusUiChatMessageType.TEXT
        override val imageLink: String? get() = null
        override val attachment: KusChatAttachment? get() = null
    }
}

/**
 * The bubble of [message], with the time under it when [showTimestamp] and the sender's avatar
 * when [showAvatar].
 */
fun asUIModel(message: KusSplitChatMessage, showTimestamp: Boolean, showAvatar: Boolean): KusUIChatMessage {
    // Read once into a local so the smart cast to KusKbDeflectMessageTemplate still holds for
    // template.articles below.
    val template = message.template
    return when {
        // The template is checked before the direction, so a deflection becomes a
        // KbDeflectChatMessage whoever sent it. A null article list becomes an empty one.
        template is KusKbDeflectMessageTemplate -> KusUIChatMessage.KbDeflectChatMessage(
            message.id, message.body, message.createdAt, template.articles.orEmpty(), showTimestamp
        )
        // A message that comes through here is taken as SENT. showAvatar is not passed on, because
        // the customer's bubbles have no avatar.
        message.direction == KusChatMessageDirection.CUSTOMER -> KusUIChatMessage.SelfChatMessage(
            message.id, message.body, message.type, message.attachment, KusUIChatMessageState.SENT,
            message.createdAt, message.imageLink, showTimestamp
        )
        else -> KusUIChatMessage.OtherChatMessage(
            message.id, message.body, message.createdAt, message.sentByUser, message.type, message.imageLink,
            message.attachment, showTimestamp, showAvatar
        )
    }
}

/**
 * The satisfaction form of an ended conversation as the chat shows it, asked by [user].
 */
data class KusUIChatSatisfaction(
    val id: String,
    val ratingPrompt: String?,
    val rating: Int?,
    val question: KusSatisfaction.KusSatisfactionQuestion?,
    val answer: KusSatisfaction.KusSatisfactionAnswer?,
    val user: KusUser?,
)

/**
 * [satisfaction] as the chat shows it, asked by [user].
 */
fun asUIModel(satisfaction: KusSatisfaction, user: KusUser?) = with(satisfaction) {
    KusUIChatSatisfaction(id, ratingPrompt, rating, question, answer, user)
}

/**
 * The end of a conversation, shown after its messages.
 */
class KusUIChatEndedEvent

/**
 * The notice that the conversation was merged into [mergedTo].
 */
data class KusUIChatMergedEvent(val mergedTo: String)

/**
 * The choices of the assistant's last message: quick-reply or deflection follow-up [actions],
 * the deflection's [articles], or a multi-level list's top options [mllChildren].
 */
data class KusQuickReply(
    val type: KusMessageTemplateType,
    val actions: List<KusMessageAction>?,
    val articles: List<KusKbArticle>? = null,
    val mllChildren: List<KusMLLChild>? = null,
)

/**
 * A file the customer picked to send: a local copy at [uri].
 */
data class KusThumbnailFile(val uri: String, val name: String, val contentType: String, val size: Long)

/**
 * The file as a message attachment, its link the local copy.
 */
fun KusThumbnailFile.asChatAttachment() = KusChatAttachment(name = name, contentType = contentType, contentLength = size, link = uri)

/**
 * The local file of [attachment] read for upload, or null (logged) when it cannot be read.
 */
fun asNetworkModel(attachment: KusChatAttachment): KusUploadAttachment? = try {
    /**
     * The link is the file URI of the local copy (see asChatAttachment). A link without a path
     * makes the !! throw; that exception is caught below like an unreadable file, giving null. The
     * whole file is read into memory.
     */
    val bytes = File(Uri.parse(attachment.link).path!!).readBytes()
    /**
     * A missing name falls back to "attachment" and a missing type to application/octet-stream.
     * The size is the number of bytes read, not the attachment's contentLength.
     */
    KusUploadAttachment(
        attachment.name ?: "attachment", bytes.size.toLong(),
        attachment.contentType ?: "application/octet-stream", attachment.link, bytes
    )
} catch (e: Exception) {
    // Every exception ends here after logging, so callers must treat null as a file that cannot be
    // sent.
    KusLog.kusLogError("Error reading attachment ${attachment.link} ${e.localizedMessage}")
    null
}

/**
 * Taps on a chat bubble.
 */
interface ChatMessageItemListener {
    /** The image [imageUrl] was tapped. */
    fun onImageClicked(imageUrl: String?)

    /** The attachment of [chatMessage] was tapped. */
    fun onAttachmentClicked(chatMessage: KusUIChatMessage)

    /** The failed [tempChatMessage] is to be sent again. */
    fun onRetryClicked(tempChatMessage: KusUIChatMessage.SelfChatMessage)
}

/**
 * Taps on the satisfaction form.
 */
interface SatisfactionRatingItemListener {
    /** [rating] was chosen for [satisfaction]. */
    fun onRatingClicked(rating: Int, satisfaction: KusUIChatSatisfaction)

    /** The answer to the follow-up question of [satisfaction] is to be given or changed. */
    fun changeFeedbackClicked(satisfaction: KusUIChatSatisfaction)
}

/**
 * Taps on the assistant's choices.
 */
interface QuickReplyClickListener {
    /** The quick reply [action] was chosen. */
    fun chipSelected(action: KusMessageAction)

    /** The deflection follow-up [action] of [data] was chosen. */
    fun kbChipSelected(action: KusMessageAction, data: KusQuickReply)

    /** The list option [child] of [data] was chosen. */
    fun mllChipSelected(child: KusMLLChild, data: KusQuickReply)
}
