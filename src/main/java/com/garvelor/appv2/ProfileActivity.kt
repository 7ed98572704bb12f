/*
 * Shows the session user's name, mobile and referrals, and reloads them on every onResume. A
 * referral row's claim runs a transaction that re-reads the referral and refuses it if it is
 * already claimed or if the referred user has not joined a paid match. Otherwise the same
 * transaction adds rewardCoins to depositBalance and marks the referral claimed, and success
 * reloads the list. The file also defines setupBottomNavigation, the tab routing these tab screens
 * call. userId is read once in onCreate and is null without a session, in which case onResume
 * loads nothing.
 */
package com.garvelor.appv2

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.utils.UserSessionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Tab screen: the user's name and mobile, a way to edit the profile, and the user's referrals,
 * whose rewards are claimed into the deposit balance.
 */
class ProfileActivity : BaseActivity() {

    private lateinit var tvName: TextView
    private lateinit var tvMobile: TextView
    private lateinit var rvReferrals: RecyclerView
    private val db = FirebaseFirestore.getInstance()
    /**
     * Null when no session is stored. onResume checks it before any load.
     */
    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        tvName = findViewById(R.id.tv_name)
        tvMobile = findViewById(R.id.tv_mobile)
        rvReferrals = findViewById(R.id.rv_referrals)
        rvReferrals.layoutManager = LinearLayoutManager(this)

        findViewById<Button>(R.id.btn_edit_profile).setOnClickListener {
            startActivity(Intent(this, EditProfileActivity::class.java))
        }
        setupBottomNavigation(findViewById(R.id.bottom_navigation), R.id.nav_profile)

        userId = UserSessionManager.getUserId(this)
    }

    override fun onResume() {
        super.onResume()
        // Loaded on every resume, so a name changed in EditProfileActivity shows on return.
        val id = userId ?: return
        db.collection("users").document(id).get()
            .addOnSuccessListener { doc ->
                tvName.text = doc.getString("name") ?: "User"
                // Falls back to the user id, which is the mobile number when the session comes
                // from LoginActivity.
                tvMobile.text = doc.getString("mobile") ?: id
            }
            .addOnFailureListener { e -> Log.e(TAG, "Failed to load profile", e) }
        // Starts at the same time as the profile read, and neither waits for the other.
        loadReferrals(id)
    }

    private fun loadReferrals(id: String) {
        db.collection("users").document(id).collection("myReferrals").get()
            .addOnSuccessListener { snapshot ->
                val referrals = snapshot.documents.map { doc ->
                    doc.toObject(Referral::class.java)!!.copy(id = doc.id)
                }
                // Each referral's id is taken from its document id, because the stored fields
                // leave it at its default. claimReferral needs that id to address the document.
                rvReferrals.adapter = ReferralAdapter(referrals) { referral -> claimReferral(id, referral) }
            }
            .addOnFailureListener { e -> Log.e(TAG, "Failed to load referrals", e) }
    }

    private fun claimReferral(id: String, referral: Referral) {
        val userRef = db.collection("users").document(id)
        val referralRef = userRef.collection("myReferrals").document(referral.id)
        db.runTransaction { transaction ->
            // Read again inside the transaction, so a reward is never claimed twice.
            val snapshot = transaction.get(referralRef)
            // A thrown exception aborts the transaction without any writes and fails its task,
            // which leads to the failure toast.
            if (snapshot.getBoolean("isClaimed") == true) throw Exception("Reward already claimed.")
            if (snapshot.getBoolean("hasPaidMatchJoined") != true) throw Exception("Your friend has not joined a paid match yet.")
            // A missing rewardCoins gives a reward of 0, and the referral is still marked claimed.
            val reward = snapshot.getLong("rewardCoins") ?: 0L
            // The increment is applied on the server without reading the balance here. For
            // example, a depositBalance of 120 with a reward of 50 becomes 170.
            transaction.update(userRef, "depositBalance", FieldValue.increment(reward))
            transaction.update(referralRef, "isClaimed", true)
            // This value becomes the success listener's reward, which the toast shows.
            reward
        }.addOnSuccessListener { reward ->
            Toast.makeText(this, "Reward claimed: +$reward", Toast.LENGTH_SHORT).show()
            // Reloaded so the row reflects the new claimed state.
            loadReferrals(id)
        }.addOnFailureListener { e ->
            Toast.makeText(this, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val TAG = "ProfileActivity"
    }
}

/**
 * Routes the tab screens' bottom navigation as StoreActivity and WalletActivity do: the current
 * tab is selected before the listener is attached, and another tab replaces this screen.
 */
fun AppCompatActivity.setupBottomNavigation(bottomNavigation: BottomNavigationView, currentItemId: Int) {
    // The selection is set before the listener exists, so no navigation runs for the current tab.
    bottomNavigation.selectedItemId = currentItemId
    bottomNavigation.setOnItemSelectedListener { item ->
        val target = when (item.itemId) {
            R.id.nav_home -> MainActivity::class.java
            R.id.nav_store -> StoreActivity::class.java
            R.id.nav_leaderboard -> LeaderboardActivity::class.java
            R.id.nav_wallet -> WalletActivity::class.java
            R.id.nav_profile -> ProfileActivity::class.java
            else -> return@setOnItemSelectedListener false
        }
        // Tapping the current tab again returns true without restarting the screen.
        if (item.itemId != currentItemId) {
            startActivity(Intent(this, target))
            // Turns off the transition animation, so switching tabs looks like an in-place swap.
            overridePendingTransition(0, 0)
            // finish removes this screen, so tab screens do not pile up on the back stack.
            finish()
        }
        true
    }
}
