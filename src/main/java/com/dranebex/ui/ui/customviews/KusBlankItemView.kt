package com.dranebex.ui.ui.customviews

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.adapters.KusItemView

/**
 * A blank row of a list, for space at its ends.
 */
class KusBlankItem

/**
 * Shows a [KusBlankItem] as 8dp of empty space.
 */
class KusBlankItemView : KusItemView<KusBlankItem, RecyclerView.ViewHolder>(KusBlankItem::class.java) {
    /**
     * Creates an empty 8dp row.
     */
    override fun createViewHolder(parent: ViewGroup, inflater: LayoutInflater): RecyclerView.ViewHolder {
        // Density turns dp into pixels: 8dp is 8 px at density 1.0 and 24 px at density 3.0. toInt
        // truncates any fraction.
        val height = (8 * parent.resources.displayMetrics.density).toInt()
        val view = View(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        }
        // ViewHolder is abstract, so an empty anonymous subclass holds the spacer.
        return object : RecyclerView.ViewHolder(view) {}
    }

    /**
     * Nothing to show.
     */
    override fun bind(model: KusBlankItem, viewHolder: RecyclerView.ViewHolder) = Unit
}
