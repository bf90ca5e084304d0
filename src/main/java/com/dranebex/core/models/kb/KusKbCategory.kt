package com.dranebex.core.models.kb

/**
 * A knowledge base category. [categoryPositions] orders its subcategories by id and [positions]
 * its articles by articleId; the document adapter fills [subcategories] and [articles] from the
 * included entries that are published (and, for categories, neither disabled nor deleted).
 */
data class KusKbCategory(
    var id: String = "",
    val title: String? = null,
    val description: String? = null,
    val categoryPositions: List<String> = emptyList(),
    val positions: List<String>? = null,
    val disabled: Boolean? = null,
    val deleted: Boolean? = null,
    val published: Boolean? = null,
    var subcategories: List<KusKbCategory>? = null,
    var articles: List<KusKbArticle>? = null,
    var rawJson: Any? = null,
)
