/*
 * Exercises joining an upcoming match of game card c1 through its dialogs: the profile prompt, the
 * low-balance prompt, the slot picker and the team form. Every test signs in u1, seeds match m1
 * with the MatchScreens.match defaults (SOLO, 4 players, fee 30) plus overrides, then taps JOIN on
 * the first row. Assertions read the latest dialog's views, the last toast and the documents the
 * join writes: the user's depositBalance and participant documents under slotsPath. The fee cases
 * pin down how the charge follows from entryFee, matchType, slotMode and entryFeeMultiplier.
 */
package com.garvelor.appv2

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class JoinMatchTest : MatchScreens() {

    /**
     * Profile fields that let a join skip the profile dialog.
     */
    private val ready = mapOf("inGameName" to "Ace", "inGameUid" to "555")
    private val slotsPath = "game_cards/c1/upcoming_matches/m1/participants"

    private fun joinFirstMatch(): RecyclerView = upcoming().also { click(it.at<Button>(0, R.id.join_button)) }

    /**
     * Slot numbers are 1-based while picker rows are 0-based, so slot 2 taps row 1; each number is
     * a separate tap, so picking a selected slot again toggles it off.
     */
    private fun pick(vararg slots: Int) = slots.forEach { click(dialogView<RecyclerView>(R.id.rv_slots).row(it - 1)) }

    /**
     * With a parent the field is looked up inside it, since teammate rows reuse the same ids;
     * otherwise it comes from the latest dialog.
     */
    private fun type(id: Int, text: String, parent: ViewGroup? = null) =
        (parent?.findViewById(id) ?: dialogView<EditText>(id)).setText(text)

    private fun balance() = doc("users/u1")!!["depositBalance"]

    @Test
    fun incompleteProfileAsksForIgnAndUidThenLowBalanceShowsAmountNeeded() {
        signIn("u1", mapOf("depositBalance" to 10L))
        match("m1")
        joinFirstMatch()
        // Saving with both fields empty shows the IGN error; once both are typed the profile is
        // written and the flow goes on to the balance check.
        click(dialogView(R.id.btn_save_profile))
        assertEquals("Please enter your In-Game Name", dialogText(R.id.tv_profile_error))
        type(R.id.et_ign, "Ace")
        type(R.id.et_game_uid, "555")
        click(dialogView(R.id.btn_save_profile))
        assertEquals("Ace" to "555", doc("users/u1")!!.let { it["inGameName"] to it["inGameUid"] })
        // A balance of 10 against the default entry fee of 30 leaves a shortfall of 30 - 10 = 20.
        assertTrue(dialogText(R.id.tv_low_balance_message).startsWith("You need 20 more Diamonds"))
        click(dialogView(R.id.btn_add_now))
        val next = nextStarted(screen)!!
        assertEquals(WalletActivity::class.java.name, next.component!!.className)
        // The wallet learns through FROM_MATCH_JOIN that it was opened from a match join.
        assertTrue(next.getBooleanExtra("FROM_MATCH_JOIN", false))
    }

    @Test
    fun soloJoinTakesTheFeeWritesTheSlotAndMarksTheReferral() {
        signIn("u1", ready + mapOf("depositBalance" to 50L, "referredBy" to "R7"))
        put("users/r1", mapOf("name" to "Referrer", "myReferCode" to "R7"))
        put("users/r1/myReferrals/u1", mapOf("hasPaidMatchJoined" to false))
        match("m1")
        val rv = joinFirstMatch()
        assertEquals("Select 1 Slot(s) for M1", dialogText(R.id.tv_slot_dialog_title))
        pick(2)
        click(dialogView(R.id.btn_submit_joining))
        assertEquals("Joined slot 2! Entry fee deducted.", lastToast())
        // The fee of 30 taken from 50 leaves 20.
        assertEquals(20L, balance())
        val p = doc("$slotsPath/2")!!
        // A solo entry stores the user id as both userId and accountNumber, uses team name SOLO
        // and marks the player as leader.
        assertEquals(listOf("Ace", "555", "u1", "u1", "SOLO", 2L, true),
            listOf(p["ign"], p["gameUid"], p["userId"], p["accountNumber"], p["teamName"], p["slotNumber"], p["isLeader"]))
        // u1 was referred with code R7, which belongs to r1, so the first paid join flips r1's
        // referral record and sets firstPaidMatchDone on u1.
        assertEquals(true, doc("users/r1/myReferrals/u1")!!["hasPaidMatchJoined"])
        assertEquals(true, doc("users/u1")!!["firstPaidMatchDone"])
        // After joining, the card's button turns into room details.
        assertEquals("ROOM DETAILS", rv.at<Button>(0, R.id.join_button).text)
    }

    @Test
    fun takenSlotsAreRefusedAndOnlySlotsNeededCanBePicked() {
        signIn("u1", ready + mapOf("depositBalance" to 50L))
        match("m1")
        player("m1", 1, mapOf("userId" to "u9"))
        joinFirstMatch()
        // Slot 1 is held by u9, so 3 of the 4 slots remain.
        assertEquals("(3 slots available)", dialogText(R.id.tv_available_slots_info))
        pick(1)
        assertEquals("Slot 1 is already taken.", lastToast())
        // Slot 2 is accepted and slot 3 refused because a SOLO join needs one slot; tapping 2
        // twice then removes and re-adds it, disabling and re-enabling submit.
        pick(2, 3)
        assertEquals("You can select only 1 slot(s).", lastToast())
        assertEquals("Selected 1/1 slots", dialogText(R.id.tv_slot_error_message))
        pick(2)
        assertFalse(dialogView<Button>(R.id.btn_submit_joining).isEnabled)
        pick(2)
        assertTrue(dialogView<Button>(R.id.btn_submit_joining).isEnabled)

        // Another user takes slot 2 between selection and submit; the join must fail without
        // charging and leave u8's document in place.
        player("m1", 2, mapOf("userId" to "u8"))
        click(dialogView(R.id.btn_submit_joining))
        assertEquals("Failed: Slot 2 was just taken. Please choose another.", dialogText(R.id.tv_slot_error_message))
        assertEquals(50L, balance())
        assertEquals("u8", doc("$slotsPath/2")!!["userId"])
    }

    @Test
    fun teamJoinWritesOneSlotPerMemberAndTakesTheTeamFee() {
        signIn("u1", ready + mapOf("depositBalance" to 100L))
        // DUO needs 2 slots per join and charges entryFee per slot: 100 - 2 × 20 = 60.
        match("m1", mapOf("matchType" to "DUO", "entryFee" to 20L, "totalPlayers" to 6L))
        joinFirstMatch()
        assertEquals("Select 2 Slot(s) for M1", dialogText(R.id.tv_slot_dialog_title))
        // Picked as 3 then 1; the success toast lists them sorted as 1, 3, and the lower slot
        // holds the leader.
        pick(3, 1)
        click(dialogView(R.id.btn_submit_joining))
        assertEquals("Ace", dialogText(R.id.et_leader_ign))
        val mates = dialogView<ViewGroup>(R.id.layout_teammates)
        // The leader row is prefilled with the profile IGN, leaving one teammate row for the
        // second DUO player.
        assertEquals(1, mates.childCount)
        click(dialogView(R.id.btn_submit_team))
        assertEquals("Please enter a Team Name.", dialogText(R.id.tv_team_error))

        type(R.id.et_team_name, "Wolves")
        type(R.id.et_teammate_ign, "Bob", mates)
        type(R.id.et_teammate_uid, "777", mates)
        click(dialogView(R.id.btn_submit_team))
        assertEquals("Team 'Wolves' joined successfully! Slots: 1, 3", lastToast())
        assertEquals(60L, balance())
        val leader = doc("$slotsPath/1")!!
        val mate = doc("$slotsPath/3")!!
        assertEquals(listOf("Ace", "u1", "Wolves", true), listOf(leader["ign"], leader["userId"], leader["teamName"], leader["isLeader"]))
        // The teammate document records the leader's user id and isLeader false, next to its own
        // ign and gameUid.
        assertEquals(listOf("Bob", "777", "u1", "Wolves", false),
            listOf(mate["ign"], mate["gameUid"], mate["leaderUserId"], mate["teamName"], mate["isLeader"]))
    }

    @Test
    fun perTeamSquadNeedsOneSlotKeepsEveryTeammateAndPaysEntryFeeTimesMultiplier() {
        signIn("u1", ready + mapOf("depositBalance" to 35L))
        // PER_TEAM mode takes one slot for the whole squad and charges entryFee ×
        // entryFeeMultiplier = 10 × 3 = 30, leaving 35 - 30 = 5.
        match("m1", mapOf("matchType" to "SQUAD", "slotMode" to "PER_TEAM", "entryFee" to 10L, "entryFeeMultiplier" to 3L))
        joinFirstMatch()
        assertEquals("Select 1 Slot(s) for M1", dialogText(R.id.tv_slot_dialog_title))
        pick(4)
        click(dialogView(R.id.btn_submit_joining))
        val mates = dialogView<ViewGroup>(R.id.layout_teammates)
        assertEquals(3, mates.childCount)
        type(R.id.et_team_name, "Pack")
        (0 until 3).map { mates.getChildAt(it) as ViewGroup }.forEachIndexed { i, mate ->
            type(R.id.et_teammate_ign, "P${i + 2}", mate)
            type(R.id.et_teammate_uid, "${i + 2}", mate)
        }
        click(dialogView(R.id.btn_submit_team))
        assertEquals(5L, balance())
        val team = doc("$slotsPath/4")!!
        assertEquals("Pack", team["teamName"])
        // Teammates are stored inside the single slot document as a list, in the order they were
        // typed.
        assertEquals(listOf("P2", "P3", "P4"), (team["teammates"] as List<*>).map { (it as Map<*, *>)["ign"] })
    }

    @Test
    fun perTeamDuoWithoutMultiplierPaysTheFeeOfEachPlayer() {
        signIn("u1", ready + mapOf("depositBalance" to 45L))
        // Without a multiplier a PER_TEAM DUO pays entryFee for each of its 2 players: 45 - 2 × 20
        // = 5.
        match("m1", mapOf("matchType" to "DUO", "slotMode" to "PER_TEAM", "entryFee" to 20L))
        joinFirstMatch()
        pick(2)
        click(dialogView(R.id.btn_submit_joining))
        val mate = dialogView<ViewGroup>(R.id.layout_teammates)
        type(R.id.et_team_name, "Pair")
        type(R.id.et_teammate_ign, "Bob", mate)
        type(R.id.et_teammate_uid, "777", mate)
        click(dialogView(R.id.btn_submit_team))
        assertEquals(5L, balance())
    }
}
