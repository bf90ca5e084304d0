package com.dranebex.core.models.chat

/**
 * An attachment of a message. [link] is where it is served (or the local file of one just sent);
 * [rawJson] is the whole document as JSON text, whose meta tells where to upload the file.
 */
data class KusChatAttachment(
    var id: String = "",
    val name: String? = null,
    val contentType: String? = null,
    val contentLength: Long? = null,
    var link: String? = null,
    var rawJson: String? = null,
)
