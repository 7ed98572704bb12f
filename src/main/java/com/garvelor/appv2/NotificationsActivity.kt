/*
 * Reads the session user's notifications subcollection once, ordered by timestamp on the server,
 * newest first. Each row gets a title, a message and a formatted time through RowAdapter, and the
 * empty-state text shows when the snapshot has no documents. The date format is created once per
 * onCreate and reused by every row's binder. Without a session user id nothing is loaded.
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
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The user's `users/{uid}/notifications` (title, message, timestamp), newest first.
 */
class NotificationsActivity : BaseActivity() {

    private lateinit var rvNotifications: RecyclerView
    private lateinit var tvNoNotifications: TextView
    private val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        rvNotifications = findViewById(R.id.rv_notifications)
        tvNoNotifications = findViewById(R.id.tv_no_notifications)
        rvNotifications.layoutManager = LinearLayoutManager(this)

        val userId = UserSessionManager.getUserId(this) ?: return
        // Uses a 12-hour clock with an AM/PM marker, so 14:07 shows as "02:07 PM". Month
        // abbreviations follow the device locale.
        val dateFormat = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
        // Firestore's orderBy leaves out documents that lack the field, so notifications without a
        // timestamp are not listed at all.
        db.collection("users").document(userId).collection("notifications")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                tvNoNotifications.visibility = if (snapshot.isEmpty) View.VISIBLE else View.GONE
                rvNotifications.adapter = RowAdapter(R.layout.item_notification, snapshot.documents) { row, doc, _ ->
                    row.findViewById<TextView>(R.id.tv_title).text = doc.getString("title")
                    row.findViewById<TextView>(R.id.tv_message).text = doc.getString("message")
                    // A missing or non-Timestamp value gives null, which leaves the time blank.
                    row.findViewById<TextView>(R.id.tv_time).text =
                        (doc.get("timestamp") as? Timestamp)?.toDate()?.let { dateFormat.format(it) }
                }
            }
            .addOnFailureListener { e -> Log.e(TAG, "Failed to load notifications", e) }
    }

    companion object {
        private const val TAG = "NotificationsActivity"
    }
}
