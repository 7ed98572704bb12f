/*
 * Queries users once in onCreate, ordered by winningBalance from highest to lowest and capped at
 * 50 documents, then gives the snapshot's documents to a RowAdapter whose binder fills each row.
 * The bottom navigation is routed through setupBottomNavigation with this tab as the current item.
 * A failed query is only logged, and the list stays empty.
 */
package com.garvelor.appv2

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.adapters.RowAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

/**
 * Tab screen: the users with the highest winningBalance, highest first.
 */
class LeaderboardActivity : BaseActivity() {

    private lateinit var rvLeaderboard: RecyclerView
    private val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)

        rvLeaderboard = findViewById(R.id.rv_leaderboard)
        rvLeaderboard.layoutManager = LinearLayoutManager(this)
        // nav_leaderboard is selected before the listener is attached, and tapping the current tab
        // does not restart the screen.
        setupBottomNavigation(findViewById<BottomNavigationView>(R.id.bottom_navigation), R.id.nav_leaderboard)

        db.collection("users")
            .orderBy("winningBalance", Query.Direction.DESCENDING)
            .limit(50)
            .get()
            .addOnSuccessListener { snapshot ->
                rvLeaderboard.adapter = RowAdapter(R.layout.item_leaderboard, snapshot.documents) { row, doc, position ->
                    row.findViewById<TextView>(R.id.tv_rank).text = "#${position + 1}"
                    // The rank comes from the row position, not from the document: position 0
                    // shows "#1" and position 49 shows "#50". A missing name shows "User".
                    row.findViewById<TextView>(R.id.tv_name).text = doc.getString("name") ?: "User"
                    // A missing balance shows 0.
                    row.findViewById<TextView>(R.id.tv_winning_balance).text = "${doc.getLong("winningBalance") ?: 0L}"
                }
            }
            .addOnFailureListener { e -> Log.e("LeaderboardActivity", "Failed to load leaderboard", e) }
    }
}
