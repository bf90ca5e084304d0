package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.chat.KusUser

/**
 * One bubble of a chat message: a text part, an image ([imageLink]) or an [attachment].
 */
data class KusSplitChatMessage(
    val id: String,
    val body: String?,
    val createdAt: Long,
    val direction: KusChatMessageDirection?,
    val conversationId: String?,
    val template: KusMessageTemplate?,
    val imageLink: String? = null,
    val attachment: KusChatAttachment? = null,
    val sentByUser: KusUser? = null,
) {
    /**
     * What the bubble shows.
     */
    val type: KusUiChatMessageType
        get() = when {
            // Checked first, so a bubble with both an attachment and an image link counts as
            // ATTACHMENT.
            attachment != null -> KusUiChatMessageType.ATTACHMENT
            // With neither set, the bubble is TEXT even when body is null.
            imageLink != null -> KusUiChatMessageType.IMAGE
            else -> KusUiChatMessageType.TEXT
        }
}

/**
 * The bubble [id] of this message with [body], [imageLink] or [attachment].
 */
fun KusChatMessage.asSplitMessage(
    id: String,
    body: String?,
    imageLink: String? = null,
    sentByUser: KusUser? = this.sentByUser,
    attachment: KusChatAttachment? = null,
) = KusSplitChatMessage(id, body, createdAt, direction, conversationId, template, imageLink, attachment, sentByUser)
