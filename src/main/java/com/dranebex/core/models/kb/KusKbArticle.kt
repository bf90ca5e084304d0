package com.dranebex.core.models.kb

/**
 * A knowledge base article. [id] is the document id; [articleId] is the article's own id, the one
 * a category's positions and the article screen name.
 */
data class KusKbArticle(
    var id: String = "",
    val articleId: String? = null,
    val knowledgeBaseId: String? = null,
    val title: String? = null,
    val body: String? = null,
    val published: Boolean? = null,
    var rawJson: Any? = null,
)
