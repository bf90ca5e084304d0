/*
 * Moshi adapter that decodes an identified customer from a JSON envelope. It reads the JSON once,
 * parses the generic envelope and decodes the data attributes with the delegate adapter. It then
 * copies the envelope id, the raw JSON and the related customer id onto the model, because the
 * attributes alone do not carry them.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

@Suppress(names = ["UNUSED"])
class KusIdentityJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(jsonReader: JsonReader,
                 kusIdentifiedCustomerAdapter: JsonAdapter<KusIdentifiedCustomer?>,
                 kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>): KusIdentifiedCustomer? {
        // The raw tree is kept so it can be both parsed and stored unchanged in rawJson.
        val jsonRaw = jsonReader.readJsonValue()
        val baseModel = kusObjectBaseModelAdapter.fromJsonValue(jsonRaw)
        var identity: KusIdentifiedCustomer? = null;

        val data = baseModel?.data
        // Only an identity-typed document is accepted; anything else, or no data, returns null and
        // logs the type that arrived.
        if (data != null && data.type == KusModelType.IDENTITY) {
            identity = kusIdentifiedCustomerAdapter.fromJsonValue(data.attributes)
            identity?.id = data.id
            identity?.rawJson = jsonRaw
            // Null when the document has no customer relationship.
            identity?.customerId = data.relationships?.customer?.data?.id
        } else {
            identity = null
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: tracking_identity. Returned Document type is: ${data?.type}")
        }
        return identity
    }
}
