/*
 * Moshi adapter that decodes a tracking token from a JSON envelope. It reads the JSON once, parses
 * the generic envelope and checks the data type. It decodes the attributes into the token and
 * fills in the envelope id, the raw JSON and the related customer id, which the attributes do not
 * hold.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

@Suppress(names = ["UNUSED"])
class KusTrackingTokenJsonAdapter
{
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusTrackingTokenAdapter: JsonAdapter<KusTrackingToken>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>) : KusTrackingToken? {

        // A single read gives a tree that can be parsed as the envelope and also kept as rawJson.
        val jsonRaw = jsonReader.readJsonValue()
        val baseModel = kusObjectBaseModelAdapter.fromJsonValue(jsonRaw);
        var trackingToken: KusTrackingToken? = null

        val data = baseModel?.data
        // A wrong type or missing data is not thrown; it yields null and an error log naming the
        // type received.
        if(data != null && data.type == KusModelType.TRACKING_TOKEN) {
            trackingToken = kusTrackingTokenAdapter.fromJsonValue(data.attributes)
            trackingToken?.id = data.id
            trackingToken?.rawJson = jsonRaw
            // Stays null when the token has no customer relationship.
            trackingToken?.customerId = data.relationships?.customer?.data?.id
        } else {
            trackingToken = null
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: tracking_token. Returned Document type is: ${data?.type}")
        }

        return trackingToken
    }
}
