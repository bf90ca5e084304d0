package com.dranebex.core.models.chat

/**
 * The knowledge base articles an assistant offered ([articles]) and those the customer opened
 * ([articlesClicked]), by articleId, sent with the customer's answer.
 */
data class KusKbLastDeflectionData(
    val articles: List<String> = emptyList(),
    val articlesClicked: List<String> = emptyList(),
)
