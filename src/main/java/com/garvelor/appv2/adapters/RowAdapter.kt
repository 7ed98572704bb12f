package com.garvelor.appv2.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One row layout per item; [bind] fills the row's views from the item and its position.
 * Serves the notification, leaderboard, store item and store request lists.
 */
class RowAdapter<T>(
    private val layoutId: Int,
    private val items: List<T>,
    private val bind: (View, T, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        bind(holder.itemView, items[position], position)

    override fun getItemCount(): Int = items.size
}
