package com.dranebex.core.models.chat

/**
 * A file the customer attaches: its name, size and type, its local uri and its bytes.
 */
class KusUploadAttachment(
    val name: String,
    val contentLength: Long,
    val contentType: String,
    val localFileUri: String?,
    val fileBytes: ByteArray,
)
