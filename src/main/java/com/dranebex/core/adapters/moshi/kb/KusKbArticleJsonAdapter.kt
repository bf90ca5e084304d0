/*
 * Converts knowledge-base article JSON, with data holding either an array or a single object, into
 * KusKbArticle values for Moshi. Entries of type KB_ARTICLE have their attributes decoded by the
 * plain article adapter and then receive the envelope id and the raw payload. Other types are
 * skipped in lists and logged and rejected for single objects.
 */
package com.dranebex.core.adapters.moshi.kb

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusKbArticleJsonAdapter {

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusKbArticleAdapter: JsonAdapter<KusKbArticle>,
        kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel>
    ): List<KusKbArticle>? {
        // The payload is read once into a value tree and reused through fromJsonValue, so no
        // peeked copy is needed; rawJson here receives that tree rather than serialized text, and
        // every article gets the whole array.
        val rawJsonString = jsonReader.readJsonValue()
        return when (val model = kusArrayBaseModelAdapter.fromJsonValue(rawJsonString)?.data) {
            null -> {
                KusLog.kusLogError("Error in conversion of List of KusKbArticle")
                null
            }
            else -> {
                // A null data array yields null; wrong-type entries and entries whose conversion
                // throws become null and are removed by filterNotNull.
                model.map { kusModel ->
                    if (kusModel.type != KusModelType.KB_ARTICLE) null
                    else {
                        try {
                            kusKbArticleAdapter.fromJsonValue(kusModel.attributes)?.apply {
                                id = kusModel.id
                                this.rawJson = rawJsonString
                            }
                        } catch (exception: Exception) {
                            KusLog.kusLogError(
                                "Error in conversion of kb article object ${exception.stackTraceToString()}"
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
        kusKbArticleAdapter: JsonAdapter<KusKbArticle>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusKbArticle? {
        val rawJsonString = jsonReader.peekJson().readJsonValue().let {
            jsonObjectAdapter.toJson(it)
        }

        return when (val model = kusObjectBaseModelAdapter.fromJson(jsonReader)?.data) {
            // Without a data envelope, the payload is parsed directly as a flat article.
            null -> kusKbArticleAdapter.fromJson(rawJsonString)
            else ->
                if (model.type != KusModelType.KB_ARTICLE) {
                    KusLog.kusLogError(
                        "Error in conversion of KusKbArticle object. " +
                            "Expected Document type is: article. " +
                            "Returned Document type is: ${model.type}"
                    )
                    null
                } else kusKbArticleAdapter.fromJsonValue(model.attributes)?.apply {
                    id = model.id
                    this.rawJson = rawJsonString
                }
        }
    }
}
