/*
 * Shows a fixed list of RankedPlayerResult, one row each with rank, player name, kills and
 * winnings. The rank shown comes from each item, not from the row position, so the displayed ranks
 * depend only on the data the caller passes.
 */
package com.garvelor.appv2.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.R
import com.garvelor.appv2.models.RankedPlayerResult

class FullResultAdapter(
    private val results: List<RankedPlayerResult>
) : RecyclerView.Adapter<FullResultAdapter.FullResultViewHolder>() {

    class FullResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRank: TextView = itemView.findViewById(R.id.tv_rank)
        val tvPlayerName: TextView = itemView.findViewById(R.id.tv_player_name)
        val tvKills: TextView = itemView.findViewById(R.id.tv_kills)
        val tvWinnings: TextView = itemView.findViewById(R.id.tv_winnings)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FullResultViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_full_result, parent, false)
        return FullResultViewHolder(view)
    }

    override fun onBindViewHolder(holder: FullResultViewHolder, position: Int) {
        val ranked = results[position]
        // A rank of 3 shows as "#3".
        holder.tvRank.text = "#${ranked.rank}"
        holder.tvPlayerName.text = ranked.result.playerName
        // Ten kills show as "10 Kills".
        holder.tvKills.text = "${ranked.result.kills} Kills"
        // The winnings follow a fixed symbol prefix, with no space between them.
        holder.tvWinnings.text = "\uD83D\uDC8E${ranked.result.winnings}"
    }

    override fun getItemCount(): Int = results.size
}
