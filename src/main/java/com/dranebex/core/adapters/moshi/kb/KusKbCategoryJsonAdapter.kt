/*
 * Builds a KusKbCategory from a document whose data is a category and whose included array holds
 * related categories and articles. The raw text is peeked before the base-model adapter consumes
 * the reader. The main category gets its id and that text, then its included entries are filtered,
 * indexed, and ordered by the category's own id lists.
 */
package com.dranebex.core.adapters.moshi.kb

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusKbCategoryJsonAdapter {

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusKbCategoryAdapter: JsonAdapter<KusKbCategory>,
        kusKbArticleAdapter: JsonAdapter<KusKbArticle>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusKbCategory? {
        val rawJsonString = jsonReader.peekJson().readJsonValue().let {
            jsonObjectAdapter.toJson(it)
        }

        // The whole envelope is kept, not only data, because included is read later.
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
        return when (val model = kusObjectBaseModel?.data) {
            // A payload with no data is parsed flat, and no subcategories or articles are built
            // from it.
            null -> kusKbCategoryAdapter.fromJson(rawJsonString)
            else ->
                if (model.type != KusModelType.KB_CATEGORY) {
                    KusLog.kusLogError(
                        "Error in conversion of KusKbCategory object. " +
                            "Expected Document type is: category. " +
                            "Returned Document type is: ${model.type}"
                    )
                    null
                } else kusKbCategoryAdapter.fromJsonValue(model.attributes)?.apply {
                    id = model.id
                    this.rawJson = rawJsonString
                    val subcategories = mutableListOf<KusKbCategory>()
                    val articles = mutableListOf<KusKbArticle>()
                    val nestedCategories = mutableMapOf<String?, KusKbCategory>()
                    val nestedArticles = mutableMapOf<String, KusKbArticle>()

                    // Categories need disabled and deleted false and published true, so a null
                    // flag excludes them; an entry with an already-used key replaces the earlier
                    // one.
                    kusObjectBaseModel.included?.forEach { includedKusModel ->
                        when (includedKusModel.type) {
                            KusModelType.KB_CATEGORY -> {
                                kusKbCategoryAdapter.fromJsonValue(includedKusModel.attributes)?.takeIf {
                                    it.disabled == false &&
                                        it.deleted == false &&
                                        it.published == true
                                }?.apply {
                                    id = includedKusModel.id
                                    // Inside this apply, id is the included category's own id, not
                                    // the outer one's.
                                    nestedCategories[id] = this
                                }
                            }
                            KusModelType.KB_ARTICLE -> {
                                kusKbArticleAdapter.fromJsonValue(includedKusModel.attributes)?.takeIf {
                                    it.published == true
                                }?.apply {
                                    id = includedKusModel.id
                                    // Articles are keyed by articleId rather than id, so positions
                                    // must hold articleId values; an article with no articleId is
                                    // dropped.
                                    articleId?.let { nestedArticles[it] = this }
                                }
                            }
                        }
                    }

                    // Order comes only from the position lists. For example, categoryPositions [b,
                    // a] with both included gives subcategories [b, a]. Unknown ids are skipped,
                    // unlisted items are left out, a repeated id adds its item twice, and a null
                    // positions list leaves articles empty.
                    categoryPositions.forEach { id ->
                        nestedCategories[id]?.let { subcategories.add(it) }
                    }

                    positions?.forEach { id ->
                        nestedArticles[id]?.let { articles.add(it) }
                    }

                    this.subcategories = subcategories
                    this.articles = articles
                }
        }
    }
}
