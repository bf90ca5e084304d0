/*
 * Moshi adapter that decodes a user from a JSON envelope. The data attributes become the user, and
 * the envelope id and raw JSON are copied onto it. A missing data object or any other type returns
 * null with an error log.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

@Suppress("UNUSED")
class KusUserJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusUserAdapter: JsonAdapter<KusUser>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusUser? {
        // Read once so the same tree serves both the envelope parse and rawJson.
        val jsonRaw = jsonReader.readJsonValue()
        val baseModel = kusObjectBaseModelAdapter.fromJsonValue(jsonRaw)
        var kusUser: KusUser? = null

        val data = baseModel?.data
        if (data != null && data.type == KusModelType.USER) {
            kusUser = kusUserAdapter.fromJsonValue(data.attributes)
            // The id lives on the envelope, not in the attributes, so it is set separately.
            kusUser?.id = data.id
            kusUser?.rawJson = jsonRaw
        } else {
            kusUser = null
            KusLog.kusLogError(
                "Error in conversion of Model object. Expected Document type is: user. Returned Document type is: ${data?.type}")
        }
        return kusUser
    }
}
