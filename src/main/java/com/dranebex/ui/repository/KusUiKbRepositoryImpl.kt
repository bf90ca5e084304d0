/*
 * Remembers which deflected articles the customer opened, and reports a deflection's article ids
 * with the opened subset, both in the given order.
 */
package com.dranebex.ui.repository

import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.kb.KusKbArticle
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The knowledge-base state, kept in memory.
 */
internal class KusUiKbRepositoryImpl : KusUiKbRepository {
    /**
     * A repeated open adds nothing, and the set may be read while it is added to.
     */
    private val openedArticleIds = CopyOnWriteArraySet<String>()

    override fun addKbDeflectArticle(article: KusKbArticle) {
        article.articleId?.let { openedArticleIds += it }
    }

    override fun getKbLastDeflectionData(articles: List<KusKbArticle>?): KusKbLastDeflectionData {
        val ids = articles.orEmpty().mapNotNull { it.articleId }
        // Example: ids [x, null, y] with y opened give ids [x, y] and opened [y].
        return KusKbLastDeflectionData(ids, ids.filter { it in openedArticleIds })
    }
}
