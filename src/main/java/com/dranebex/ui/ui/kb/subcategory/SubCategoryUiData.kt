package com.dranebex.ui.ui.kb.subcategory

import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory

/**
 * What the category screen shows of a category: its [title], [description], [subcategories] and
 * [articles].
 */
internal data class SubCategoryUiData(
    val title: String?,
    val description: String?,
    val subcategories: List<KusKbCategory>?,
    val articles: List<KusKbArticle>?,
)
