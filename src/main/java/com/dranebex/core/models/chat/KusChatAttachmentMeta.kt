package com.dranebex.core.models.chat

/**
 * The meta of a created attachment's document: where and with which form fields to upload it.
 */
data class KusChatAttachmentMeta(val meta: KusAttachmentMeta) {
    /**
     * The meta block.
     */
    data class KusAttachmentMeta(val upload: KusAttachmentUpload)

    /**
     * The upload target [url] and the form [fields] to post with the file.
     */
    data class KusAttachmentUpload(val url: String, val fields: Map<String, String> = emptyMap())
}
