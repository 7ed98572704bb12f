/*
 * Shows one card per finished match with its title, match time, first-place player and a button.
 * The button hands the bound match back to the caller through onViewResultClicked. Each
 * ResultMatch is read directly at bind time. updateMatches replaces the list and redraws every
 * card.
 */
package com.garvelor.appv2.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.R
import com.garvelor.appv2.models.ResultMatch
import java.text.SimpleDateFormat
import java.util.Locale

class ResultCardAdapter(
    private var matches: List<ResultMatch>,
    private val onViewResultClicked: (ResultMatch) -> Unit
) : RecyclerView.Adapter<ResultCardAdapter.ResultViewHolder>() {

    /**
     * The pattern is day-month-year with a 12-hour clock and an AM/PM marker, in the device's
     * locale. One formatter is reused for every card.
     */
    private val dateTimeFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault())

    class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tv_result_title)
        val tvTime: TextView = itemView.findViewById(R.id.tv_result_time)
        val tvWinner: TextView = itemView.findViewById(R.id.tv_result_winner)
        val btnViewResult: Button = itemView.findViewById(R.id.btn_view_result)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_result_card, parent, false)
        return ResultViewHolder(view)
    }

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val match = matches[position]
        holder.tvTitle.text = match.title
        // A match without matchTime shows the fixed text in place of a date.
        holder.tvTime.text = match.matchTime?.let { dateTimeFormat.format(it.toDate()) } ?: "Date not set"
        // The winner is the entry ranked "1"; the line is hidden when there is none.
        val winner = match.results["1"]
        holder.tvWinner.visibility = if (winner == null) View.GONE else View.VISIBLE
        holder.tvWinner.text = "Winner: ${winner?.playerName}"
        // The listener is set again on every bind, so a recycled card always reports the match
        // that is now bound to it.
        holder.btnViewResult.setOnClickListener { onViewResultClicked(match) }
    }

    override fun getItemCount(): Int = matches.size

    fun updateMatches(newMatches: List<ResultMatch>) {
        matches = newMatches
        notifyDataSetChanged()
    }
}
