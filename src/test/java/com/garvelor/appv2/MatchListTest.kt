/*
 * Tests the match lists behind a game card on MatchDetailsActivity and shares helpers with the
 * other match tests through MatchScreens. The fragment in fragment_container switches between the
 * upcoming, ongoing and results lists as the bottom navigation changes, and each shows its data
 * only after a 2 s load, so tests call wait2s before reading rows. The RecyclerView helpers settle
 * the list before reading a row, since a row never laid out has no view holder. screen holds the
 * card last opened by openCard and is what nextStarted is checked against.
 */
package com.garvelor.appv2

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date

/** Opens game card c1's match lists as a user does, on a screen tall enough for every row; shared by the match tests. */
@Config(qualifiers = "h5000dp")
abstract class MatchScreens : AppTest() {

    /**
     * Builds a Firebase Timestamp relative to the current clock; fromNow(7_200_000) is two hours
     * ahead.
     */
    protected fun fromNow(millis: Long) = Timestamp(Date(System.currentTimeMillis() + millis))

    /**
     * Defaults: the title is the id uppercased, status Upcoming, SOLO, 4 players, fee 30, two
     * hours ahead; keys in data replace these because the right-hand map wins in +.
     */
    protected fun match(id: String, data: Map<String, Any?> = emptyMap()) = put(
        "game_cards/c1/upcoming_matches/$id",
        mapOf("title" to id.uppercase(), "status" to "Upcoming", "matchType" to "SOLO", "totalPlayers" to 4L,
            "entryFee" to 30L, "matchTime" to fromNow(7_200_000)) + data
    )

    /**
     * The slot number is both the document id and the slotNumber field unless data overrides the
     * field.
     */
    protected fun player(match: String, slot: Long, data: Map<String, Any?>) =
        put("game_cards/c1/upcoming_matches/$match/participants/$slot", mapOf("slotNumber" to slot) + data)

    /**
     * Set only by openCard; reading it before that throws because it is lateinit.
     */
    protected lateinit var screen: MatchDetailsActivity

    protected fun cardIntent(): Intent =
        Intent(context, MatchDetailsActivity::class.java).putExtra("GAME_CARD_ID", "c1").putExtra("GAME_CARD_TITLE", "Lone Wolf")

    protected fun openCard(): MatchDetailsActivity = launch<MatchDetailsActivity>(cardIntent()).also { screen = it }

    protected fun wait2s() = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Looks the list up again in the current fragment, so it follows tab changes and recreation
     * instead of holding an old view.
     */
    protected fun MatchDetailsActivity.list(): RecyclerView =
        supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView().findViewById(R.id.matches_recycler_view)

    /** The upcoming list of c1 after its 2 s minimum load time, laid out. */
    protected fun upcoming(): RecyclerView = openCard().also { wait2s() }.list().settle()

    /**
     * Animations are switched off so changes apply at once; three rounds of idle, measure and
     * layout at 1080 by 10000 pixels let async loads and rebinding finish so every row gets bound.
     */
    protected fun RecyclerView.settle(): RecyclerView {
        itemAnimator = null
        repeat(3) {
            idle()
            measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 10000)
        }
        idle()
        return this
    }

    protected fun RecyclerView.row(row: Int): View = settle().findViewHolderForAdapterPosition(row)!!.itemView

    /**
     * Reads a child of a settled row by id, typed at the call site.
     */
    protected fun <T : View> RecyclerView.at(row: Int, id: Int): T = row(row).findViewById(id)

    /**
     * Collects the text of one view from every row in adapter order.
     */
    protected fun RecyclerView.texts(id: Int) = (0 until settle().adapter!!.itemCount).map { at<TextView>(it, id).text.toString() }

    protected fun click(view: View) {
        view.performClick()
        idle()
    }

    /**
     * Takes Robolectric's latest dialog, so a dialog opened later hides earlier ones from these
     * helpers.
     */
    protected fun <T : View> dialogView(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)

    protected fun dialogText(id: Int) = dialogView<TextView>(id).text.toString()
}

class MatchListTest : MatchScreens() {

    @Test
    fun eachTabListsItsCollectionAndAResultOpensRanksInNumberOrder() {
        val ongoing = "game_cards/c1/ongoing_matches"
        // Ongoing matches are expected newest createdTime first, and results newest lastUpdated
        // first.
        put("$ongoing/o1", mapOf("title" to "Older live", "createdTime" to Timestamp(Date(1_000))))
        put("$ongoing/o2", mapOf("title" to "Newer live", "createdTime" to Timestamp(Date(2_000))))
        val row = { name: String, kills: Long -> mapOf("playerName" to name, "kills" to kills, "winnings" to kills * 10) }
        put("game_cards/c1/match_results/r1", mapOf("title" to "Old final", "lastUpdated" to Timestamp(Date(1_000))))
        // Rank keys are strings, so text order would be 1, 10, 2; the full result must order them
        // as numbers: 1, 2, 10.
        put("game_cards/c1/match_results/r2", mapOf("title" to "New final", "lastUpdated" to Timestamp(Date(2_000)),
            "results" to mapOf("10" to row("Tenth", 1), "2" to row("Runner", 5), "1" to row("Champ", 9))))

        openCard()
        assertEquals("UPCOMING MATCHES", screen.findViewById<TextView>(R.id.toolbar_title).text)
        assertEquals("Lone Wolf", screen.findViewById<TextView>(R.id.toolbar_subtitle).text)
        wait2s()
        // c1 has no upcoming matches here, so the empty text shows once the load is over.
        assertEquals("No upcoming matches found \uD83D\uDC40", screen.findViewById<TextView>(R.id.empty_text).text)

        val nav = screen.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        nav.selectedItemId = R.id.nav_ongoing
        idle()
        assertEquals("ONGOING MATCHES", screen.findViewById<TextView>(R.id.toolbar_title).text)
        // The list stays hidden until the new tab's load time has passed.
        assertEquals(View.GONE, screen.list().visibility)
        wait2s()
        assertEquals(View.VISIBLE, screen.list().visibility)
        assertEquals(listOf("Newer live", "Older live"), screen.list().texts(R.id.tv_ongoing_title))

        nav.selectedItemId = R.id.nav_results
        wait2s()
        val results = screen.list()
        assertEquals(listOf("New final", "Old final"), results.texts(R.id.tv_result_title))
        assertEquals("Winner: Champ", results.at<TextView>(0, R.id.tv_result_winner).text)
        // r1 has no results map, so its winner line is hidden; r2's winner is the rank 1 player.
        assertEquals(View.GONE, results.at<TextView>(1, R.id.tv_result_winner).visibility)

        click(results.at<Button>(0, R.id.btn_view_result))
        val full = dialogView<RecyclerView>(R.id.rv_full_result_list)
        assertEquals(listOf("#1", "#2", "#10"), full.texts(R.id.tv_rank))
        assertEquals(listOf("Champ", "Runner", "Tenth"), full.texts(R.id.tv_player_name))
        assertEquals("9 Kills", full.at<TextView>(0, R.id.tv_kills).text)
    }

    @Test
    fun upcomingCardsCountDownShowJoinStatesPrizesAndRoomDetails() {
        signIn("u1")
        // Times: past one hour ago, full at the default two hours, mine three hours, open
        // 90_090_000 ms = 1 d 1 h 1 m 30 s; rows are expected in that time order.
        match("past", mapOf("matchTime" to fromNow(-3_600_000)))
        match("full", mapOf("totalPlayers" to 1L))
        match("mine", mapOf("matchTime" to fromNow(10_800_000)))
        match("open", mapOf("matchTime" to fromNow(90_090_000),
            "prizes" to mapOf("10th" to "5", "1st" to "100", "3rd" to "0", "2nd" to "50")))
        player("full", 1, mapOf("userId" to "u9", "teamName" to "SOLO"))
        player("mine", 2, mapOf("userId" to "u1", "teamName" to "SOLO"))

        val rv = upcoming()
        assertEquals(listOf("PAST", "FULL", "MINE", "OPEN"), rv.texts(R.id.match_title))
        // past is closed, full's single slot is held by u9, mine already holds u1 so it offers
        // room details, and open can be joined; only the last two buttons are enabled.
        assertEquals(listOf("CLOSED", "SLOTS FULL", "ROOM DETAILS", "JOIN"), rv.texts(R.id.join_button))
        assertEquals(listOf(false, false, true, true), (0..3).map { rv.at<Button>(it, R.id.join_button).isEnabled })
        assertEquals("Registration Closed", rv.at<TextView>(0, R.id.countdown_timer).text)
        // The 30 s part, less the 2 s wait and the run time, is expected to read between 20 and 39
        // seconds.
        assertTrue(rv.at<TextView>(3, R.id.countdown_timer).text.matches(Regex("01 d 01 h 01 m [23]\\d s")))
        assertEquals("1/4", rv.at<TextView>(2, R.id.slots_text).text)
        // mine has one of its 4 slots taken, giving 1/4 and 4 - 1 = 3 spots left.
        assertEquals("Only 3 spots left", rv.at<TextView>(2, R.id.slots_left_text).text)
        assertEquals("? / ?", rv.at<TextView>(3, R.id.slots_text).text)

        // The closed card's button answers with a toast.
        click(rv.at<Button>(0, R.id.join_button))
        assertEquals("Registration is closed.", lastToast())

        click(rv.at<View>(3, R.id.prize_pool_layout))
        val prizes = dialogView<LinearLayout>(R.id.prize_details_container)
        // Prizes are listed by numeric position, 1st, 2nd, 10th, and the 3rd entry with amount 0
        // is left out.
        assertEquals(listOf("1ST:100", "2ND:50", "10TH:5"), (0 until prizes.childCount).map {
            prizes.getChildAt(it).let { p -> "${p.findViewById<TextView>(R.id.prize_position).text}${p.findViewById<TextView>(R.id.prize_amount).text}" }
        })

        click(rv.at<Button>(2, R.id.join_button))
        // Before room details are set the dialog shows a placeholder; after the update the
        // reopened dialog reads the new roomId and roomPass, so the card tracks its match
        // document.
        assertEquals("Room ID: Coming soon", dialogText(R.id.tvRoomId))
        db.document("game_cards/c1/upcoming_matches/mine").update(mapOf("roomId" to "4321", "roomPass" to "wolf"))
        idle()
        click(rv.at<Button>(2, R.id.join_button))
        assertEquals("MINE", dialogText(R.id.tvMatchTitle))
        assertEquals("Room ID: 4321", dialogText(R.id.tvRoomId))
        assertEquals("Room Pass: wolf", dialogText(R.id.tvRoomPass))
    }

    @Test
    fun aRecreatedScreenListsItsMatchesAgain() {
        match("m1")
        // recreate tears the activity down and builds it again; the new instance, taken from
        // controller.get(), must load its list again after another 2 s.
        val controller = Robolectric.buildActivity(MatchDetailsActivity::class.java, cardIntent()).setup()
        wait2s()
        controller.recreate()
        wait2s()
        assertEquals(listOf("M1"), controller.get().list().texts(R.id.match_title))
    }

    @Test
    fun aMatchNoLongerUpcomingCannotBeJoinedBeforeItsTime() {
        signIn("u1")
        // Status Ongoing outweighs the future default time: the countdown reads live and joining
        // is closed.
        match("live", mapOf("status" to "Ongoing"))
        val rv = upcoming()
        assertEquals("Match is Live!", rv.at<TextView>(0, R.id.countdown_timer).text)
        assertEquals("CLOSED", rv.at<Button>(0, R.id.join_button).text)
        assertFalse(rv.at<Button>(0, R.id.join_button).isEnabled)
    }
}
