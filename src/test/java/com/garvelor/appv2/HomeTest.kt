/*
 * Drives the home screen, the notification list and logout through Robolectric, checking what each
 * screen shows and which activity it starts next. Each test seeds the documents it needs with put,
 * launches a screen, then reads views or later documents back with doc. Home launches go through
 * launchHome, so the notification permission is granted before MainActivity starts. Several checks
 * change data after launch and expect the open screen to follow without a relaunch, so the screens
 * must keep listening while they are open.
 */
package com.garvelor.appv2

import android.Manifest
import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.garvelor.appv2.utils.UserSessionManager
import com.google.firebase.Timestamp
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    /**
     * Measures unconstrained and lays out at 1080 by 1920 pixels so the RecyclerView binds its
     * visible rows; findViewHolderForAdapterPosition gives null for a row that was never laid out,
     * which would fail the !! here.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(0, 0)
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun launchHome(): MainActivity {
        // Grants POST_NOTIFICATIONS on the shadow application before launch;
        // aClosedHomeNoLongerSavesPushIds repeats this grant by hand because it builds the
        // activity itself.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return launch()
    }

    @Test
    fun homeShowsOrderedCardsSliderNoticeAndDotAndOpensACard() {
        signIn("u1")
        // Three cards are seeded but the order lists only b and a, so the expected titles Duo,
        // Solo, Squad put the listed ids first in list order and the unlisted c after them.
        listOf("a" to "Solo", "b" to "Duo", "c" to "Squad").forEach { (id, title) -> put("game_cards/$id", mapOf("title" to title, "image" to "")) }
        put("app_config/game_card_order", mapOf("ordered_ids" to listOf("b", "a")))
        put("app_controls/settings", mapOf("public_notification_text" to "Finals tonight"))
        // Only the two slider maps count as images; the plain title entry does not, so the pager
        // adapter is expected to hold 2 items.
        put("app_controls/image_sliders", mapOf("slider1" to mapOf("imageUrl" to "https://h/1.png"), "slider2" to mapOf("imageUrl" to "https://h/2.png"), "title" to "x"))
        val home = launchHome()
        val cards = home.findViewById<RecyclerView>(R.id.game_modes_recycler_view)
        assertEquals(listOf("Duo", "Solo", "Squad"), (0..2).map { cards.row(it).findViewById<TextView>(R.id.tv_game_title).text.toString() })
        assertEquals(2, home.findViewById<ViewPager2>(R.id.image_slider).adapter!!.itemCount)
        assertEquals("Finals tonight", home.findViewById<TextView>(R.id.notification_text).text.toString())
        val dot = home.findViewById<View>(R.id.notification_indicator)
        assertEquals(View.GONE, dot.visibility)
        // The notification is added after launch, so the dot turning visible shows that the open
        // home screen reacts to new notifications.
        put("users/u1/notifications/n1", mapOf("title" to "Hi", "message" to "m"))
        assertEquals(View.VISIBLE, dot.visibility)
        cards.row(0).performClick()
        val open = nextStarted(home)!!
        assertEquals(MatchDetailsActivity::class.java.name, open.component!!.className)
        // Row 0 is card b after ordering, so its id and title travel as the extras of the started
        // screen.
        assertEquals("b", open.getStringExtra("GAME_CARD_ID"))
        assertEquals("Duo", open.getStringExtra("GAME_CARD_TITLE"))
    }

    @Test
    fun homeSavesPushSubscriptionId() {
        signIn("u1")
        launchHome()
        // The id the push SDK reports after launch must match the oneSignalId field written to
        // users/u1.
        val id = OneSignal.user.pushSubscription.id
        assertTrue(id.isNotEmpty())
        assertEquals(id, doc("users/u1")!!["oneSignalId"])
    }

    @Test
    fun aClosedHomeNoLongerSavesPushIds() {
        signIn("gone")
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The activity runs its whole lifecycle to destroy before the user document exists; the
        // subscription reset and idle that follow must leave oneSignalId unset, so the screen has
        // to stop observing push changes once closed.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        put("users/gone", mapOf("name" to "Gone"))
        OneSignal.user.pushSubscription.resetForTests()
        assertEquals("", OneSignal.user.pushSubscription.id)
        idle()
        assertNull(doc("users/gone")!!["oneSignalId"])
    }

    @Test
    fun logoutClearsSessionAndGoesToLogin() {
        signIn("u1")
        val home = launchHome()
        home.findViewById<View>(R.id.logout_button).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_button).performClick()
        // Logout finishes asynchronously, so this idles until the next activity is queued rather
        // than idling once.
        idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, nextStarted(home)!!.component!!.className)
        // Logging out writes isUserLogin false on the user document and clears the stored session
        // id.
        assertEquals(false, doc("users/u1")!!["isUserLogin"])
        assertNull(UserSessionManager.getUserId(context))
    }

    @Test
    fun notificationsListOrShowEmptyText() {
        signIn("u1")
        // With no notifications the empty text shows; a second launch after adding one hides it
        // and lists the entry.
        assertEquals(View.VISIBLE, launch<NotificationsActivity>().findViewById<View>(R.id.tv_no_notifications).visibility)
        put("users/u1/notifications/n1", mapOf("title" to "Won", "message" to "You won 50", "timestamp" to Timestamp.now()))
        val list = launch<NotificationsActivity>()
        assertEquals(View.GONE, list.findViewById<View>(R.id.tv_no_notifications).visibility)
        val row = list.findViewById<RecyclerView>(R.id.rv_notifications).row(0)
        assertEquals("Won", row.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("You won 50", row.findViewById<TextView>(R.id.tv_message).text.toString())
    }
}
