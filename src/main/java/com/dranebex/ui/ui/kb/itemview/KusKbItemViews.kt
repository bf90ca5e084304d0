package com.dranebex.ui.ui.kb.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView

/**
 * Told when a category row is tapped.
 */
interface KbCategoryItemListener {
    /**
     * The row of [category] was tapped.
     */
    fun onClick(category: KusKbCategory)
}

/**
 * Told when an article row is tapped.
 */
interface KbArticleItemListener {
    /**
     * The row of [article] was tapped.
     */
    fun onClick(article: KusKbArticle)
}

/**
 * The description of a category, shown as the first row of its list.
 */
data class KusKbCategoryDescription(val description: String)

/**
 * A knowledge base row: one text line (kus_item_kb).
 */
class KusKbRowViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

/**
 * All three item views share this row. kus_item_kb's root must be a TextView or the cast throws.
 * attachToRoot is false because the RecyclerView adds the row itself.
 */
private fun row(parent: ViewGroup, inflater: LayoutInflater) =
    KusKbRowViewHolder(inflater.inflate(R.layout.kus_item_kb, parent, false) as TextView)

/**
 * Shows a category by its title; a tap tells [listener].
 */
class KusKbCategoryItemView(private val listener: KbCategoryItemListener) :
    KusItemView<KusKbCategory, KusKbRowViewHolder>(KusKbCategory::class.java) {
    override fun createViewHolder(parent: ViewGroup, inflater: LayoutInflater) = row(parent, inflater)

    override fun bind(model: KusKbCategory, viewHolder: KusKbRowViewHolder) {
        viewHolder.text.text = model.title
        // The listener is set again on each bind, so a recycled row reports the category it shows
        // now.
        viewHolder.text.setOnClickListener { listener.onClick(model) }
    }
}

/**
 * Shows an article by its title; a tap tells [listener].
 */
class KusKbArticleItemView(private val listener: KbArticleItemListener) :
    KusItemView<KusKbArticle, KusKbRowViewHolder>(KusKbArticle::class.java) {
    override fun createViewHolder(parent: ViewGroup, inflater: LayoutInflater) = row(parent, inflater)

    override fun bind(model: KusKbArticle, viewHolder: KusKbRowViewHolder) {
        viewHolder.text.text = model.title
        // It is rebound each time, so a recycled row reports its current article.
        viewHolder.text.setOnClickListener { listener.onClick(model) }
    }
}

/**
 * Shows a [KusKbCategoryDescription] as a plain row.
 */
class KusKbCategoryDescriptionItemView :
    KusItemView<KusKbCategoryDescription, KusKbRowViewHolder>(KusKbCategoryDescription::class.java) {
    override fun createViewHolder(parent: ViewGroup, inflater: LayoutInflater) = row(parent, inflater)

    override fun bind(model: KusKbCategoryDescription, viewHolder: KusKbRowViewHolder) {
        viewHolder.text.text = model.description
    }
}
