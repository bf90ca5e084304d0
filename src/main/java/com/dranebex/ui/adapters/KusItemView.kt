package com.dranebex.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One kind of row of a [KusAdapter]: the rows whose item is a [modelClass], their view holder and
 * how an item is shown in it.
 * @param modelClass The class of the items this view shows.
 */
abstract class KusItemView<M : Any, VH : RecyclerView.ViewHolder>(val modelClass: Class<M>) {
    /**
     * Creates a view holder for a row in [parent].
     */
    abstract fun createViewHolder(parent: ViewGroup, inflater: LayoutInflater): VH

    /**
     * Shows [model] in [viewHolder].
     */
    abstract fun bind(model: M, viewHolder: VH)

    /**
     * Whether [oldItem] and [newItem] are the same row; by default when they are equal.
     */
    open fun areItemsTheSame(oldItem: M, newItem: M): Boolean = oldItem == newItem

    /**
     * Whether the row shows the same content; by default when the items are equal.
     */
    open fun areContentsTheSame(oldItem: M, newItem: M): Boolean = oldItem == newItem
}
