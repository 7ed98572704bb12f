/*
 * newInstance stores the category in the fragment's arguments. onViewCreated queries store_items
 * for that category and binds a title, a price and a buy button per row. Buying runs a transaction
 * on the session user's document: it reads winningBalance, rejects a price above it, and writes
 * the reduced balance together with a new Pending store_requests document. MyStoreRequestsActivity
 * later lists those requests. Callbacks check isAdded before using the context, because the
 * fragment may be detached when Firestore answers.
 */
package com.garvelor.appv2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.adapters.RowAdapter
import com.garvelor.appv2.utils.UserSessionManager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

/**
 * One store page: the `store_items` of one category, each bought with the winning balance.
 */
class StoreItemsFragment : Fragment() {

    private val db = FirebaseFirestore.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_store_items, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rvStoreItems = view.findViewById<RecyclerView>(R.id.rv_store_items)
        rvStoreItems.layoutManager = LinearLayoutManager(requireContext())

        // requireArguments throws if the fragment was created without arguments.
        db.collection("store_items")
            .whereEqualTo("category", requireArguments().getString(ARG_CATEGORY))
            .get()
            .addOnSuccessListener { snapshot ->
                if (!isAdded) return@addOnSuccessListener
                rvStoreItems.adapter = RowAdapter(R.layout.item_store_item, snapshot.documents) { row, doc, _ ->
                    val title = doc.getString("title") ?: ""
                    val price = doc.getLong("price") ?: 0L
                    row.findViewById<TextView>(R.id.tv_item_title).text = title
                    row.findViewById<TextView>(R.id.tv_item_price).text = "$price"
                    // The request is built from the title and price captured here, not from a
                    // fresh read of the store item.
                    row.findViewById<Button>(R.id.btn_buy).setOnClickListener { buyItem(title, price) }
                }
            }
            .addOnFailureListener { e -> Log.e(TAG, "Failed to load store items", e) }
    }

    private fun buyItem(title: String, price: Long) {
        // Without a session, the tap does nothing.
        val userId = UserSessionManager.getUserId(requireContext()) ?: return
        val userRef = db.collection("users").document(userId)
        db.runTransaction { transaction ->
            val winningBalance = transaction.get(userRef).getLong("winningBalance") ?: 0L
            // A price equal to the balance passes: 100 against 100 leaves 0. A price of 101
            // against 100 throws, and nothing is written.
            if (price > winningBalance) throw Exception("Insufficient balance.")
            // Writes an absolute value computed from the read, which is why the read has to happen
            // inside the transaction.
            transaction.update(userRef, "winningBalance", winningBalance - price)
            val requestData = hashMapOf(
                "userId" to userId,
                "itemTitle" to title,
                "price" to price,
                "status" to "Pending",
                "timestamp" to Timestamp.now()
            )
            // document() with no argument generates a new id, so every purchase adds a separate
            // request.
            transaction.set(db.collection("store_requests").document(), requestData)
        }.addOnSuccessListener {
            if (!isAdded) return@addOnSuccessListener
            Toast.makeText(requireContext(), "Order placed: $title", Toast.LENGTH_SHORT).show()
        }.addOnFailureListener { e ->
            if (!isAdded) return@addOnFailureListener
            Toast.makeText(requireContext(), "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val TAG = "StoreItemsFragment"
        private const val ARG_CATEGORY = "category"

        fun newInstance(category: String): StoreItemsFragment {
            val fragment = StoreItemsFragment()
            // Kept in the arguments bundle so the category survives when the fragment is
            // recreated.
            fragment.arguments = Bundle().apply { putString(ARG_CATEGORY, category) }
            return fragment
        }
    }
}
