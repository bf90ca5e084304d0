package com.dranebex.core.models.chat

/**
 * The body that posts a customer message, with the ids of its uploaded attachments.
 */
data class KusChatMessageNetworkPostBody(
    val conversationId: String,
    val body: String?,
    val payload: String?,
    val attachmentIds: List<String>?,
)
