/*
 * Moshi adapter that decodes a chat setting from a JSON envelope. The JSON is read once as a raw
 * value and parsed into the generic envelope. The data object's attributes are decoded into the
 * model with the delegate adapter. The id, the related knowledge base and brand ids, and the raw
 * JSON are then copied onto the result.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

@Suppress("UNUSED")
class KusChatSettingJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusChatSettingAdapter: JsonAdapter<KusChatSetting?>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>
    ): KusChatSetting? {
        // Reading the value once lets the same tree feed both the envelope parse and the rawJson
        // field, since the reader cannot be rewound.
        val jsonRaw = jsonReader.readJsonValue()
        val baseModel = kusObjectBaseModelAdapter.fromJsonValue(jsonRaw)
        var chatSetting: KusChatSetting? = null

        val data = baseModel?.data
        // A missing data object or any other type gives null plus an error log instead of an
        // exception.
        if (data != null && data.type == KusModelType.CHAT_SETTINGS) {
            chatSetting = kusChatSettingAdapter.fromJsonValue(data.attributes)
            chatSetting?.id = data.id
            // Each link in these chains is optional, so a missing relationship leaves the related
            // id null.
            chatSetting?.kbId = data.relationships?.kb?.data?.id
            chatSetting?.brandId = data.relationships?.brand?.data?.id
            chatSetting?.rawJson = jsonRaw
        } else {
            chatSetting = null
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: chat_settings. Returned Document type is: ${data?.type}")
        }
        return chatSetting
    }
}
