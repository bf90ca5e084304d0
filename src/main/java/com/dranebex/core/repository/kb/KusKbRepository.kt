package com.dranebex.core.repository.kb

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import java.util.Locale

/**
 * The knowledge base: categories and articles in a [Locale]'s language.
 */
interface KusKbRepository {
    /**
     * The root category, with its subcategories and articles.
     */
    suspend fun fetchRootCategory(locale: Locale): KusResult<KusKbCategory>

    /**
     * The category [categoryId], with its subcategories and articles.
     */
    suspend fun fetchCategoryById(categoryId: String, locale: Locale): KusResult<KusKbCategory>

    /**
     * The article [articleId].
     */
    suspend fun fetchArticleById(articleId: String, locale: Locale): KusResult<KusKbArticle>

    /**
     * The articles matching [searchTerm], page [page] (from 1) of [pageSize].
     */
    suspend fun searchArticles(
        searchTerm: String,
        page: Int,
        pageSize: Int,
        locale: Locale,
    ): KusResult<List<KusKbArticle>>
}
