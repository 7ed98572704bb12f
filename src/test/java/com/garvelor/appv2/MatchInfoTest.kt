/*
 * Checks MatchInfoActivity, which shows a match's rules and participants. The first test reaches
 * it as a user does, from the banner of the first upcoming card, and relaunches the intent that
 * tap started; the second opens it directly with an UpcomingMatch in MATCH_DATA. For team matches,
 * named teams come first, each with its members in slot order, followed by players without a team
 * as single rows.
 */
package com.garvelor.appv2

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.models.UpcomingMatch
import org.junit.Assert.assertEquals
import org.junit.Test

class MatchInfoTest : MatchScreens() {

    @Test
    fun cardOpensRulesWithLineBreaksAndTeamsBeforeSoloPlayers() {
        signIn("u1")
        // The Kotlin string holds a backslash followed by n, not a line break; the screen must
        // turn it into a real newline.
        match("m1", mapOf("matchType" to "DUO", "rules" to "No hacks\\nBe on time"))
        player("m1", 4, mapOf("ign" to "bo", "teamName" to "B"))
        player("m1", 3, mapOf("ign" to "al", "teamName" to "A"))
        // An empty teamName counts as no team just like SOLO, so zed and sam land among the single
        // rows.
        player("m1", 5, mapOf("ign" to "zed", "teamName" to ""))
        player("m1", 2, mapOf("ign" to "sam", "teamName" to "SOLO"))
        player("m1", 1, mapOf("ign" to "ann", "teamName" to "A"))

        click(upcoming().at(0, R.id.match_banner))
        val info = launch<MatchInfoActivity>(nextStarted(screen))
        assertEquals("No hacks\nBe on time", info.findViewById<TextView>(R.id.tv_match_rules).text)
        val rv = info.findViewById<RecyclerView>(R.id.rv_participants)
        assertEquals(listOf("A", "B"), (0..1).map { rv.at<TextView>(it, R.id.tv_team_name).text.toString() })
        // Team A holds slots 1 and 3, listed in slot order though seeded 3 then 1.
        assertEquals("#1  ann\n#3  al", rv.at<TextView>(0, R.id.tv_team_members).text)
        assertEquals(listOf("#2", "#5"), (2..3).map { rv.at<TextView>(it, R.id.tv_slot_number).text.toString() })
        assertEquals("zed", rv.at<TextView>(3, R.id.tv_player_ign).text)
    }

    @Test
    fun soloMatchListsPlayersBySlotAndEmptyMatchSaysSo() {
        val open = { m: UpcomingMatch ->
            launch<MatchInfoActivity>(Intent(context, MatchInfoActivity::class.java).putExtra("MATCH_DATA", m).putExtra("GAME_CARD_ID", "c1"))
        }
        player("m1", 2, mapOf("ign" to "sam", "teamName" to "X"))
        player("m1", 1, mapOf("ign" to "ann", "teamName" to "X"))
        // In a SOLO match the shared team name X is ignored and players list by slot: ann at 1,
        // sam at 2.
        val solo = open(UpcomingMatch(id = "m1", matchType = "SOLO", rules = "Play fair"))
        assertEquals(listOf("ann", "sam"), solo.findViewById<RecyclerView>(R.id.rv_participants).texts(R.id.tv_player_ign))

        // m2 has no rules and no participant documents, so both fallback texts show and the list
        // is hidden.
        val empty = open(UpcomingMatch(id = "m2", matchType = "DUO"))
        assertEquals("No rules available.", empty.findViewById<TextView>(R.id.tv_match_rules).text)
        assertEquals("No participants yet.", empty.findViewById<TextView>(R.id.tv_no_participants).text)
        assertEquals(View.GONE, empty.findViewById<RecyclerView>(R.id.rv_participants).visibility)
    }
}
