/*
 * Builds a KusChatMessage from a document with one data entry. The value is read once and parsed
 * as the base document. The delegate adapter then reads a chat_message entry's attributes.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

@Suppress("UNUSED")
internal class KusChatMessageJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage?>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>
    ): KusChatMessage? {
        // readJsonValue consumes the whole value, so the reader moves past it even when null is
        // returned.
        val jsonRaw = jsonReader.readJsonValue()
        val data = kusObjectBaseModelAdapter.fromJsonValue(jsonRaw)?.data
        // Any document not of chat message type returns null after logging the type received.
        return if (data != null && data.type == KusModelType.CHAT_MESSAGE) {
            // The id comes from the data entry, not the attributes. rawJson keeps the read maps
            // and lists, not text.
            kusChatMessageAdapter.fromJsonValue(data.attributes)?.apply {
                id = data.id
                rawJson = jsonRaw
            }
        } else {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: chat_message. Returned Document type is: ${data?.type}")
            null
        }
    }
}
