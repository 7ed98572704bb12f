/*
 * Draws a list of numbered slots and lets the user toggle a limited number of free ones. A row's
 * position maps to its slot number as position + 1, so position 0 is slot 1. The selection lives
 * in selectedSlots for the adapter's whole lifetime. Each accepted tap updates that set, rebinds
 * only the tapped row to recolour it and sends a copy of the set to the caller.
 */
package com.garvelor.appv2.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.R

/**
 * Slots 1..totalSlots. Slots in joinedSlots are taken and can't be picked; at most slotsNeeded
 * can be picked. Every change passes the picked slots to onSelectionChanged.
 */
class SlotAdapter(
    private val totalSlots: Int,
    private val joinedSlots: Set<Int>,
    private val slotsNeeded: Int,
    private val onSelectionChanged: (Set<Int>) -> Unit
) : RecyclerView.Adapter<SlotAdapter.SlotViewHolder>() {

    private val selectedSlots = mutableSetOf<Int>()

    class SlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSlot: TextView = itemView.findViewById(R.id.tv_slot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlotViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slot, parent, false)
        return SlotViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlotViewHolder, position: Int) {
        val slot = position + 1
        val isTaken = slot in joinedSlots
        val context = holder.itemView.context
        holder.tvSlot.text = slot.toString()
        // Taken is checked before selected, so a taken slot is always drawn with the disabled
        // colour and at half opacity.
        val colorResId = when {
            isTaken -> R.color.join_button_disabled
            slot in selectedSlots -> R.color.colorPrimary
            else -> R.color.light_black
        }
        holder.tvSlot.setBackgroundColor(ContextCompat.getColor(context, colorResId))
        holder.tvSlot.alpha = if (isTaken) 0.5f else 1.0f

        holder.itemView.setOnClickListener {
            when {
                isTaken -> {
                    Toast.makeText(context, "Slot $slot is already taken.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                slot in selectedSlots -> selectedSlots.remove(slot)
                // Deselecting is checked before the limit, so a full selection can still be
                // undone. For example, with slotsNeeded 2 and {3, 5} picked, tapping 7 only shows
                // the toast, while tapping 3 leaves {5}. With slotsNeeded 0, every tap on a free
                // slot shows the toast.
                selectedSlots.size >= slotsNeeded -> {
                    Toast.makeText(context, "You can select only $slotsNeeded slot(s).", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                else -> selectedSlots.add(slot)
            }
            notifyItemChanged(position)
            // toSet hands over a copy, so the caller cannot change the adapter's own set.
            onSelectionChanged(selectedSlots.toSet())
        }
    }

    override fun getItemCount(): Int = totalSlots
}
