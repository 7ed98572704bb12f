/*
 * Lists the user's transactions, one row each, showing the method, an optional description, time,
 * amount and status straight from the Transaction fields. updateData swaps the list and redraws
 * every row.
 */
package com.garvelor.appv2.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.R
import com.garvelor.appv2.models.Transaction
import java.text.SimpleDateFormat
import java.util.Locale

class TransactionHistoryAdapter(
    private var transactions: List<Transaction>
) : RecyclerView.Adapter<TransactionHistoryAdapter.TransactionViewHolder>() {

    /**
     * The pattern is day-month-year with a 12-hour clock and an AM/PM marker, in the device's
     * locale.
     */
    private val dateTimeFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault())

    class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvMethod: TextView = itemView.findViewById(R.id.tv_transaction_method)
        val tvDescription: TextView = itemView.findViewById(R.id.tv_transaction_description)
        val tvDate: TextView = itemView.findViewById(R.id.tv_transaction_date)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_transaction_amount)
        val tvStatus: TextView = itemView.findViewById(R.id.tv_transaction_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction_history, parent, false)
        return TransactionViewHolder(view)
    }

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        val transaction = transactions[position]
        holder.tvMethod.text = transaction.method
        // Only conversions and shares carry a description.
        holder.tvDescription.text = transaction.description
        // Visibility is set on every bind, not only when hiding, because a recycled row may have
        // been hidden for an earlier item.
        holder.tvDescription.visibility = if (transaction.description.isEmpty()) View.GONE else View.VISIBLE
        // A missing timestamp blanks the date rather than leaving a recycled row's old text in
        // place.
        holder.tvDate.text = transaction.timestamp?.let { dateTimeFormat.format(it.toDate()) } ?: ""
        // The amount is printed as is after a fixed prefix character, with no grouping. An amount
        // of 250 shows as that character followed by 250.
        holder.tvAmount.text = "\uD83D\uDC8E${transaction.amount}"
        holder.tvStatus.text = transaction.status
    }

    override fun getItemCount(): Int = transactions.size

    fun updateData(newTransactions: List<Transaction>) {
        transactions = newTransactions
        notifyDataSetChanged()
    }
}
