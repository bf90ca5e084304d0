/*
 * Turns an attachment document into a KusChatAttachment. The value is read once and parsed as a
 * one-entry document. The entry's attributes become the attachment, and it takes the entry's id.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

@Suppress("UNUSED")
internal class KusChatAttachmentJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusChatAttachmentAdapter: JsonAdapter<KusChatAttachment?>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusChatAttachment? {
        // rawJson is kept as JSON text so the document's upload meta can be read from it later.
        val jsonRaw = jsonReader.readJsonValue()
        val data = kusObjectBaseModelAdapter.fromJsonValue(jsonRaw)?.data
        // Only an attachment entry is read; a missing entry or another type logs the received type
        // (null when absent) and gives null.
        return if (data != null && data.type == KusModelType.ATTACHMENT) {
            kusChatAttachmentAdapter.fromJsonValue(data.attributes)?.apply {
                id = data.id
                // jsonObjectAdapter writes the read maps and lists back out as a JSON string,
                // matching rawJson's String type where the other adapters here keep the raw value
                // itself.
                rawJson = jsonObjectAdapter.toJson(jsonRaw)
            }
        } else {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: attachment. Returned Document type is: ${data?.type}")
            null
        }
    }
}
