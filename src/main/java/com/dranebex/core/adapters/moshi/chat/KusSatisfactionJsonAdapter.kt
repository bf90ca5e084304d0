/*
 * Reads a satisfaction response from a one-entry document. The value is read once and parsed as
 * the base document. The attributes of a satisfaction_response entry are then read as
 * KusSatisfaction, which takes the entry's id.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

@Suppress("UNUSED")
internal class KusSatisfactionJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusSatisfactionAdapter: JsonAdapter<KusSatisfaction?>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>
    ): KusSatisfaction? {
        // The whole document is kept as rawJson: it is what gets published when the customer
        // rates.
        val jsonRaw = jsonReader.readJsonValue()
        val data = kusObjectBaseModelAdapter.fromJsonValue(jsonRaw)?.data
        // Any other entry type, or no entry, is logged with the type received and gives null
        // rather than throwing.
        return if (data != null && data.type == KusModelType.SATISFACTION_RESPONSE) {
            // If the attributes adapter returns null, apply is skipped and that null is returned
            // as is.
            kusSatisfactionAdapter.fromJsonValue(data.attributes)?.apply {
                id = data.id
                rawJson = jsonRaw
            }
        } else {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: satisfaction_response. Returned Document type is: ${data?.type}")
            null
        }
    }
}
