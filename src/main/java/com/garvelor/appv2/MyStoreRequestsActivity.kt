/*
 * Loads, once in onCreate, every store_requests document whose userId matches the session user. It
 * sorts them by timestamp in memory, newest first, and binds title, price and status per row
 * through RowAdapter. Without a session user id no query runs and the list stays empty.
 */
package com.garvelor.appv2

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.adapters.RowAdapter
import com.garvelor.appv2.utils.UserSessionManager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

/**
 * "My Orders": the user's `store_requests`, newest first.
 */
class MyStoreRequestsActivity : BaseActivity() {

    private lateinit var rvStoreRequests: RecyclerView
    private lateinit var tvNoRequests: TextView
    private val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_store_requests)

        rvStoreRequests = findViewById(R.id.rv_store_requests)
        tvNoRequests = findViewById(R.id.tv_no_requests)
        rvStoreRequests.layoutManager = LinearLayoutManager(this)

        val userId = UserSessionManager.getUserId(this) ?: return
        db.collection("store_requests")
            .whereEqualTo("userId", userId)
            .get()
            .addOnSuccessListener { snapshot ->
                // Sorted here, so the query needs no composite index.
                val requests = snapshot.documents.sortedByDescending { it.get("timestamp") as? Timestamp }
                // In the sort just above, a missing or non-Timestamp timestamp becomes null, which
                // sorts below every value, so those requests come last. A failed query only logs
                // and leaves this visibility untouched.
                tvNoRequests.visibility = if (requests.isEmpty()) View.VISIBLE else View.GONE
                rvStoreRequests.adapter = RowAdapter(R.layout.item_store_request, requests) { row, doc, _ ->
                    row.findViewById<TextView>(R.id.tv_item_title).text = doc.getString("itemTitle")
                    // A missing price shows 0. A missing title or status leaves its text blank.
                    row.findViewById<TextView>(R.id.tv_item_price).text = "${doc.getLong("price") ?: 0L}"
                    row.findViewById<TextView>(R.id.tv_status).text = doc.getString("status")
                }
            }
            .addOnFailureListener { e -> Log.e("MyStoreRequestsActivity", "Failed to load orders", e) }
    }
}
