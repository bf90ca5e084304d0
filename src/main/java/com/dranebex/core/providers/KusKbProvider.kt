package com.dranebex.core.providers

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.repository.kb.KusKbRepository
import java.util.Locale

/**
 * The knowledge base half of the core that the UI calls. Every call answers a [KusResult];
 * failures are logged and returned, never thrown.
 */
class KusKbProvider internal constructor(private val kbRepository: KusKbRepository) {
    /**
     * The root category, with its subcategories and articles, in [locale]'s language.
     */
    suspend fun fetchRootCategory(locale: Locale): KusResult<KusKbCategory> =
        kbRepository.fetchRootCategory(locale)

    /**
     * The category [categoryId], with its subcategories and articles, in [locale]'s language.
     */
    suspend fun fetchCategoryById(categoryId: String, locale: Locale): KusResult<KusKbCategory> =
        kbRepository.fetchCategoryById(categoryId, locale)

    /**
     * The article [articleId] in [locale]'s language.
     */
    suspend fun fetchArticleById(articleId: String, locale: Locale): KusResult<KusKbArticle> =
        kbRepository.fetchArticleById(articleId, locale)

    /**
     * The articles matching [searchTerm], page [page] (from 1) of [pageSize], in [locale]'s
     * language.
     */
    suspend fun searchArticles(
        searchTerm: String,
        page: Int,
        pageSize: Int,
        locale: Locale,
    ): KusResult<List<KusKbArticle>> = kbRepository.searchArticles(searchTerm, page, pageSize, locale)
}
