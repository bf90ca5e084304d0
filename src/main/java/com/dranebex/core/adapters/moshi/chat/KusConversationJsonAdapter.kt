/*
 * Turns chat-session JSON into KusConversation values for Moshi, handling a document whose data is
 * an array or one whose data is a single object. Each method copies the payload through a peeked
 * reader and re-serializes it, lets a base-model adapter consume the real reader, and maps each
 * chat_session entry's attributes through the plain KusConversation adapter. Each result then
 * receives the id, merged-to id and brand id from the envelope, plus the raw payload text.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusConversationJsonAdapter {

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusConversationAdapter: JsonAdapter<KusConversation>,
        kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): List<KusConversation>? {
        // peekJson reads a copy, so the reader can still be consumed below; in a list, every
        // conversation gets this whole array payload as rawJson.
        val rawJsonString = jsonReader.peekJson().readJsonValue().let {
            jsonObjectAdapter.toJson(it)
        }

        // A missing or null data array logs and yields null, not an empty list.
        return when (val model = kusArrayBaseModelAdapter.fromJson(jsonReader)?.data) {
            null -> {
                KusLog.kusLogError("Error in conversion of List<KusConversation>")
                null
            }
            else -> {
                // Entries that are not CHAT_SESSION, and entries whose conversion throws, become
                // null and are removed by filterNotNull, so one bad entry does not fail the list.
                model.map { kusModel ->
                    if (kusModel.type != KusModelType.CHAT_SESSION) null
                    else {
                        try {
                            kusConversationAdapter.fromJsonValue(kusModel.attributes)?.apply {
                                id = kusModel.id
                                mergedTo = kusModel.relationships?.mergedTo?.data?.id
                                brandId = kusModel.relationships?.brand?.data?.id
                                this.rawJson = rawJsonString
                            }
                        } catch (exception: Exception) {
                            KusLog.kusLogError(
                                "Error in conversion of conversation object ${exception.stackTraceToString()}"
                            )
                            null
                        }
                    }
                }.filterNotNull()
            }
        }
    }

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusConversationAdapter: JsonAdapter<KusConversation>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusConversation? {
        val rawJsonString = jsonReader.peekJson().readJsonValue().let {
            jsonObjectAdapter.toJson(it)
        }

        // With no data envelope, the raw text is parsed as a flat conversation; exceptions here
        // are not caught, unlike in the list method.
        return when (val model = kusObjectBaseModelAdapter.fromJson(jsonReader)?.data) {
            null -> kusConversationAdapter.fromJson(rawJsonString)
            else ->
                if (model.type != KusModelType.CHAT_SESSION) {
                    KusLog.kusLogError(
                        "Error in conversion of Model object. Expected Document type is: " +
                            "chat_session. Returned Document type is: " +
                            model.type
                    )
                    null
                } else kusConversationAdapter.fromJsonValue(model.attributes)?.apply {
                    id = model.id
                    mergedTo = model.relationships?.mergedTo?.data?.id
                    brandId = model.relationships?.brand?.data?.id
                    this.rawJson = rawJsonString
                }
        }
    }
}
