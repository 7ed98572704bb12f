/*
 * Covers the profile, edit-profile, referral and leaderboard screens of the signed-in user. Each
 * test signs in u1 with the fields it needs, taps buttons through the Activity helpers, which idle
 * after each click, and checks toasts and the user document. rows lays a RecyclerView out once and
 * returns every row's view, for lists short enough to fit at 1080 by 1920.
 */
package com.garvelor.appv2

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.utils.UserSessionManager
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileTest : AppTest() {

    /**
     * Short helpers on any Activity: read a text, type a text, and click then idle so asynchronous
     * writes land before the assertions.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        // Every adapter position must have a laid-out view holder, or the !! fails.
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun editProfileLoadsTheFieldsRefusesAnEmptyOneAndSavesThem() {
        signIn("u1", mapOf("name" to "Ali", "inGameName" to "AliX", "inGameUid" to "123", "password" to "secret1"))
        val e = launch<EditProfileActivity>()
        val fields = listOf(R.id.et_full_name, R.id.et_in_game_name, R.id.et_in_game_uid, R.id.et_password)
        assertEquals(listOf("Ali", "AliX", "123", "secret1"), fields.map { e.text(it) })
        // Two spaces count as empty, so the save is refused and inGameUid keeps 123.
        e.type(R.id.et_in_game_uid, "  "); e.click(R.id.btn_save_changes)
        assertEquals("All fields required.", lastToast())
        assertEquals("123", doc("users/u1")!!["inGameUid"])
        // Three fields change while the password field stays as loaded.
        e.type(R.id.et_full_name, "Ali Khan"); e.type(R.id.et_in_game_name, "Ace"); e.type(R.id.et_in_game_uid, "987"); e.click(R.id.btn_save_changes)
        assertEquals("Profile updated!", lastToast())
        assertEquals(listOf("Ali Khan", "Ace", "987"), listOf("name", "inGameName", "inGameUid").map { doc("users/u1")!![it] })
    }

    @Test
    fun aNewPasswordOfSixOrMoreIsWrittenAndLogsOutToLogin() {
        signIn("u1", mapOf("password" to "secret1"))
        val e = launch<EditProfileActivity>()
        // Empty, unchanged and 5-character passwords are each refused with their own toast, and
        // none of them reaches the stored password.
        for ((pw, toast) in listOf("" to "Password cannot be empty.", "secret1" to "No changes made.", "abc12" to "Password must be at least 6 characters.")) {
            e.type(R.id.et_password, pw); e.click(R.id.btn_update_password)
            assertEquals(toast, lastToast())
        }
        assertEquals("secret1", doc("users/u1")!!["password"])
        // newpass has 7 characters, so it is written; the screen then marks the user logged out,
        // clears the session, starts login and finishes.
        e.type(R.id.et_password, "newpass"); e.click(R.id.btn_update_password)
        assertEquals(listOf("newpass", false), listOf("password", "isUserLogin").map { doc("users/u1")!![it] })
        assertEquals(LoginActivity::class.java.name, nextStarted(e)!!.component!!.className)
        assertEquals(null, UserSessionManager.getUserId(context))
        assertEquals(true, e.isFinishing)
    }

    @Test
    fun profileOpensEditProfileAndAReferralRewardIsClaimedOnce() {
        signIn("u1", mapOf("name" to "Ali", "mobile" to "+923001234567", "depositBalance" to 10L))
        // Bilal's referral has joined a paid match and is unclaimed, so its reward can be claimed;
        // Zain's has not and must wait.
        put("users/u1/myReferrals/r1", mapOf("referredUserName" to "Bilal", "rewardCoins" to 50L, "hasPaidMatchJoined" to true, "isClaimed" to false))
        put("users/u1/myReferrals/r2", mapOf("referredUserName" to "Zain", "rewardCoins" to 40L, "hasPaidMatchJoined" to false, "isClaimed" to false))
        val p = launch<ProfileActivity>()
        assertEquals("Ali" to "+923001234567", p.text(R.id.tv_name) to p.text(R.id.tv_mobile))
        p.click(R.id.btn_edit_profile)
        assertEquals(EditProfileActivity::class.java.name, nextStarted(p)!!.component!!.className)

        val buttons = rows(p.findViewById(R.id.rv_referrals)).associate {
            it.findViewById<TextView>(R.id.text_referred_user_name).text.toString() to it.findViewById<Button>(R.id.button_claim_reward)
        }
        assertEquals("WAITING FOR MATCH" to false, buttons.getValue("Zain").let { it.text to it.isEnabled })
        // The button is kept so the same view can be tapped again after the list rebinds.
        val claim = buttons.getValue("Bilal")
        claim.performClick(); idle()
        assertEquals("Reward claimed: +50", lastToast())
        // Claiming adds rewardCoins to depositBalance: 10 + 50 = 60.
        assertEquals(60L, doc("users/u1")!!["depositBalance"])
        // Rows are read again because the claim rebinds the list; the claimed row hides its button
        // and shows the claimed text.
        val bilal = rows(p.findViewById(R.id.rv_referrals)).single { it.findViewById<TextView>(R.id.text_referred_user_name).text == "Bilal" }
        assertEquals("REWARD CLAIMED" to View.GONE, bilal.findViewById<TextView>(R.id.text_claimed_status).text to bilal.findViewById<View>(R.id.button_claim_reward).visibility)

        // A second tap on the kept button is refused and the balance stays 60, so a reward pays
        // out once.
        claim.performClick(); idle()
        assertEquals("Failed: Reward already claimed.", lastToast())
        assertEquals(60L, doc("users/u1")!!["depositBalance"])
    }

    @Test
    fun leaderboardListsUsersByWinningBalanceHighestFirst() {
        // Seeded out of order; the leaderboard must sort by winningBalance from highest to lowest
        // and number ranks from 1.
        for ((name, coins) in listOf("Ali" to 50L, "Bilal" to 300L, "Zain" to 120L)) put("users/$name", mapOf("name" to name, "winningBalance" to coins))
        val rows = rows(launch<LeaderboardActivity>().findViewById(R.id.rv_leaderboard))
        assertEquals(listOf("#1 Bilal 300", "#2 Zain 120", "#3 Ali 50"), rows.map { r ->
            listOf(R.id.tv_rank, R.id.tv_name, R.id.tv_winning_balance).joinToString(" ") { r.findViewById<TextView>(it).text }
        })
    }
}
