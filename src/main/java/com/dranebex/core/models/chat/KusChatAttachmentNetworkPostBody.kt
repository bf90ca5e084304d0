package com.dranebex.core.models.chat

/**
 * The body that creates an attachment before its file is uploaded.
 */
data class KusChatAttachmentNetworkPostBody(
    val name: String,
    val contentLength: Long,
    val contentType: String,
)
