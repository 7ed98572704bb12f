package com.garvelor.appv2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.R
import com.garvelor.appv2.models.DepositMethod

/**
 * Deposit methods in a row; a tap selects a method (highlighted) and reports it through
 * onMethodSelected.
 */
class DepositMethodAdapter(
    private val context: Context,
    private val methods: List<DepositMethod>,
    private val onMethodSelected: (DepositMethod) -> Unit
) : RecyclerView.Adapter<DepositMethodAdapter.DepositMethodViewHolder>() {

    private var selectedPosition = RecyclerView.NO_POSITION

    class DepositMethodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivMethodLogo: ImageView = itemView.findViewById(R.id.iv_method_logo)
        val tvMethodName: TextView = itemView.findViewById(R.id.tv_method_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DepositMethodViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_deposit_method, parent, false)
        return DepositMethodViewHolder(view)
    }

    override fun onBindViewHolder(holder: DepositMethodViewHolder, position: Int) {
        val method = methods[position]
        holder.tvMethodName.text = method.name
        // The logo is the drawable named after the method's id, as on the details card.
        val resourceId = context.resources.getIdentifier(method.id.lowercase(), "drawable", context.packageName)
        holder.ivMethodLogo.setImageResource(if (resourceId != 0) resourceId else R.drawable.applogo)
        val colorResId = if (position == selectedPosition) R.color.button_orange_active else R.color.button_gray_inactive
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, colorResId))

        holder.itemView.setOnClickListener {
            selectedPosition = position
            notifyDataSetChanged()
            onMethodSelected(method)
        }
    }

    override fun getItemCount(): Int = methods.size

    // Marks the first method selected without calling back (the caller shows its details).
    fun selectFirstItem() {
        selectedPosition = 0
        notifyDataSetChanged()
    }
}
