package com.dranebex.ui.repository

import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.kb.KusKbArticle

/**
 * The knowledge-base state the chat screen keeps: the articles it deflected to.
 */
internal interface KusUiKbRepository {
    /**
     * Notes that the customer opened the deflected [article].
     */
    fun addKbDeflectArticle(article: KusKbArticle)

    /**
     * The ids of the deflected [articles] and of those among them the customer opened.
     */
    fun getKbLastDeflectionData(articles: List<KusKbArticle>?): KusKbLastDeflectionData
}
