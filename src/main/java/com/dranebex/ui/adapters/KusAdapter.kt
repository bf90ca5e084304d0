package com.dranebex.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.utils.log.KusLog

/**
 * The list adapter of every screen: each item is shown by the first [KusItemView] whose model
 * class it is an instance of. An item no view shows is logged and left as an empty row.
 */
class KusAdapter private constructor(
    private val itemViews: List<KusItemView<Any, RecyclerView.ViewHolder>>
) : ListAdapter<Any, RecyclerView.ViewHolder>(KusDiffCallback(itemViews)) {

    /**
     * The index of the item view for the item at [position], or [NO_VIEW].
     */
    override fun getItemViewType(position: Int): Int = itemViews.viewTypeOf(getItem(position))

    /**
     * Creates the view holder of the item view [viewType].
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        itemViews.getOrNull(viewType)?.createViewHolder(parent, LayoutInflater.from(parent.context))
            ?: object : RecyclerView.ViewHolder(View(parent.context)) {}

    /**
     * Shows the item at [position] through its item view.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // For an item no view shows, holder.itemViewType is NO_VIEW. getOrNull then gives null,
        // and the row stays as the empty placeholder.
        itemViews.getOrNull(holder.itemViewType)?.bind(item, holder)
            ?: KusLog.kusLogError("No item view shows ${item.javaClass.name}")
    }

    private class KusDiffCallback(
        private val itemViews: List<KusItemView<Any, RecyclerView.ViewHolder>>
    ) : DiffUtil.ItemCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
            same(oldItem, newItem) { areItemsTheSame(oldItem, newItem) }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean =
            same(oldItem, newItem) { areContentsTheSame(oldItem, newItem) }

        private fun same(
            oldItem: Any,
            newItem: Any,
            check: KusItemView<Any, RecyclerView.ViewHolder>.() -> Boolean
        ): Boolean {
            val viewType = itemViews.viewTypeOf(oldItem)
            // Items of different views, or of no view, never count as the same row or content, so
            // DiffUtil replaces them instead of rebinding. The index is valid because viewTypeOf
            // found it.
            return viewType != NO_VIEW && viewType == itemViews.viewTypeOf(newItem) && itemViews[viewType].check()
        }
    }

    /**
     * The unchecked cast in createInstance holds because an item reaches a view only after that
     * view's modelClass.isInstance matched it.
     */
    companion object {
        /**
         * The view type of an item that no item view shows.
         */
        const val NO_VIEW = -1

        /**
         * Builds an adapter showing items through [itemViews], tried in order.
         */
        @Suppress("UNCHECKED_CAST")
        fun createInstance(vararg itemViews: KusItemView<*, *>): KusAdapter =
            KusAdapter(itemViews.map { it as KusItemView<Any, RecyclerView.ViewHolder> })

        /**
         * The first match wins. Example: with views for Any then String, a String is shown by the
         * Any view. List narrower classes first.
         */
        private fun List<KusItemView<Any, RecyclerView.ViewHolder>>.viewTypeOf(item: Any): Int =
            indexOfFirst { it.modelClass.isInstance(item) }
    }
}
