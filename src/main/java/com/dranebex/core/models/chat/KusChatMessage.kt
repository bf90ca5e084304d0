package com.dranebex.core.models.chat

/**
 * A message of a conversation. [createdAt] is in milliseconds since the epoch; [template] is set
 * on an assistant's quick replies, deflections and lists. The repository fills [conversationId],
 * [sentByUser] and [attachments]; the real-time service [pubnubTimetoken].
 */
data class KusChatMessage(
    var id: String = "",
    val body: String? = null,
    val createdAt: Long = 0,
    val direction: KusChatMessageDirection? = null,
    val directionType: String? = null,
    val sentById: String? = null,
    val attachmentIds: List<String>? = null,
    val template: KusMessageTemplate? = null,
    var conversationId: String? = null,
    var sentByUser: KusUser? = null,
    var attachments: List<KusChatAttachment>? = null,
    var pubnubTimetoken: Long? = null,
    var rawJson: Any? = null,
)
