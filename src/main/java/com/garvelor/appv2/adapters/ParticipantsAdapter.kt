/*
 * Shows a mixed list in one RecyclerView: each Team item gets a row with its name and members, and
 * every other item gets a single-player row with a slot number and in-game name. getItemViewType
 * picks the layout from the item's class, and onCreateViewHolder inflates the holder for that
 * layout. onBindViewHolder fills the holder only after checking both the holder and the item
 * types. updateData swaps the whole list at once.
 */
package com.garvelor.appv2.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.R
import com.garvelor.appv2.models.Participant
import com.garvelor.appv2.models.Team

/**
 * Lists a match's participants: each item is a Team (its name and members) or a single
 * Participant.
 */
class ParticipantsAdapter(
    private var items: List<Any>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class TeamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTeamName: TextView = itemView.findViewById(R.id.tv_team_name)
        val tvTeamMembers: TextView = itemView.findViewById(R.id.tv_team_members)
    }

    class SoloViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSlotNumber: TextView = itemView.findViewById(R.id.tv_slot_number)
        val tvPlayerIgn: TextView = itemView.findViewById(R.id.tv_player_ign)
    }

    /**
     * Only Team is tested here, so any item that is not a Team, Participant or otherwise, is given
     * the solo layout.
     */
    override fun getItemViewType(position: Int): Int = if (items[position] is Team) TYPE_TEAM else TYPE_SOLO

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_TEAM) {
            TeamViewHolder(inflater.inflate(R.layout.item_participant_team, parent, false))
        } else {
            SoloViewHolder(inflater.inflate(R.layout.item_participant_solo, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is TeamViewHolder && item is Team) {
            holder.tvTeamName.text = item.name
            // One line per member, for example "#3  PlayerOne".
            holder.tvTeamMembers.text = item.members.joinToString("\n") { "#${it.slotNumber}  ${it.ign}" }
        } else if (holder is SoloViewHolder && item is Participant) {
            holder.tvSlotNumber.text = "#${item.slotNumber}"
            holder.tvPlayerIgn.text = item.ign
        }
    }

    override fun getItemCount(): Int = items.size

    fun updateData(newItems: List<Any>) {
        // The adapter keeps the list it is handed, not a copy. notifyDataSetChanged then rebinds
        // every visible row, since no per-item change is worked out.
        items = newItems
        notifyDataSetChanged()
    }

    companion object {
        private const val TYPE_TEAM = 0
        private const val TYPE_SOLO = 1
    }
}
