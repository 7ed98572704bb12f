/*
 * Binds OngoingMatch entries to banner cards with a title, a "type | map" line and a formatted
 * start time. updateMatches swaps in a new list and redraws every row. One date format instance is
 * shared by all rows of an adapter.
 */
package com.garvelor.appv2.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garvelor.appv2.R
import com.garvelor.appv2.models.OngoingMatch
import java.text.SimpleDateFormat
import java.util.Locale

class OngoingMatchesAdapter(
    private var matches: List<OngoingMatch>
) : RecyclerView.Adapter<OngoingMatchesAdapter.OngoingViewHolder>() {

    /**
     * Day comes before month, with a 12-hour clock, so 14:30 shows as "02:30 PM". Month order is
     * fixed and does not follow the locale.
     */
    private val dateTimeFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault())

    class OngoingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBanner: ImageView = itemView.findViewById(R.id.iv_ongoing_banner)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_ongoing_title)
        val tvInfo: TextView = itemView.findViewById(R.id.tv_ongoing_info)
        val tvTime: TextView = itemView.findViewById(R.id.tv_ongoing_time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OngoingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ongoing_match, parent, false)
        return OngoingViewHolder(view)
    }

    override fun onBindViewHolder(holder: OngoingViewHolder, position: Int) {
        val match = matches[position]
        holder.tvTitle.text = match.title
        // A match type of "Solo" on map "X" shows as "Solo | X".
        holder.tvInfo.text = "${match.matchType} | ${match.map}"
        // A null matchTime shows "Date not set" instead of a time.
        holder.tvTime.text = match.matchTime?.let { dateTimeFormat.format(it.toDate()) } ?: "Date not set"
        Glide.with(holder.itemView.context)
            .load(match.bannerUrl)
            .placeholder(R.drawable.image_loading)
            .error(R.drawable.placeholder)
            .into(holder.ivBanner)
    }

    override fun getItemCount(): Int = matches.size

    fun updateMatches(newMatches: List<OngoingMatch>) {
        matches = newMatches
        // The whole list is refreshed, with no per-item diff.
        notifyDataSetChanged()
    }
}
