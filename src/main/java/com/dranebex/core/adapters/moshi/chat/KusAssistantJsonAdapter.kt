/*
 * Reads an assistant from a document with one data entry. The value is read once and parsed as the
 * base document. The entry's attributes are then read as the assistant, which takes the entry's id
 * and the raw document. Moshi supplies both delegate adapters as parameters.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

@Suppress("UNUSED")
internal class KusAssistantJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusAssistantAdapter: JsonAdapter<KusAssistant?>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>
    ): KusAssistant? {
        // Reading the value once lets it be parsed twice and also kept as rawJson.
        val jsonRaw = jsonReader.readJsonValue()
        val data = kusObjectBaseModelAdapter.fromJsonValue(jsonRaw)?.data
        // A missing entry or any other type is logged and gives null.
        return if (data != null && data.type == KusModelType.ASSISTANT) {
            kusAssistantAdapter.fromJsonValue(data.attributes)?.apply {
                id = data.id
                rawJson = jsonRaw
            }
        } else {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: assistant. Returned Document type is: ${data?.type}")
            null
        }
    }
}
