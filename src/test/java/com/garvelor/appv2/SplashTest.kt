/*
 * Robolectric tests that launch SplashActivity and check which activity it starts next. The choice
 * depends on Firebase anonymous sign-in, the app_controls/settings document, the user's stored
 * session and document, and the device's ANDROID_ID. Each test seeds that state through the
 * AppTest helpers, then reads the started intent through route.
 */
package com.garvelor.appv2

import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.widget.TextView
import com.garvelor.appv2.utils.UserSessionManager
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashTest : AppTest() {

    /**
     * Signs in anonymously and idles so the Firebase user exists before the splash is launched.
     * Without this call the splash routes to VerificationActivity, as the first test checks.
     */
    private fun withFirebaseUser() {
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
    }

    /**
     * The splash starts its next activity only after asynchronous reads and a delay, so this waits
     * until one has been started. It returns the splash together with that intent; the !! fails
     * the test if nothing was started.
     */
    private fun route(): Pair<SplashActivity, Intent> {
        val splash = launch<SplashActivity>()
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return splash to nextStarted(splash)!!
    }

    /**
     * Gives the simple class name of the intent's target, so "com.garvelor.appv2.MainActivity"
     * becomes "MainActivity".
     */
    private fun Intent.target() = component!!.className.substringAfterLast('.')

    @Test
    fun withoutFirebaseUserGoesToVerification() {
        // There is no route() here: without a Firebase user the next activity is already started
        // when launch returns, so no waiting is needed.
        assertEquals("VerificationActivity", nextStarted(launch<SplashActivity>())!!.target())
    }

    @Test
    fun showsVersionAndSendsOutdatedAppToUpdate() {
        withFirebaseUser()
        // latest_version_code 2 is above the current code 1 asserted below, so the splash takes
        // the update path and passes both codes and the link as extras.
        put("app_controls/settings", mapOf("app_version_name" to "2.5", "latest_version_code" to 2L, "apk_download_link" to "https://h/app.apk"))
        val (splash, next) = route()
        assertEquals("2.5", splash.findViewById<TextView>(R.id.text_version_number).text.toString())
        assertEquals("AppUpdateActivity", next.target())
        assertEquals(2, next.getIntExtra("latest_version_code", 0))
        assertEquals(1, next.getIntExtra("current_version_code", 0))
        assertEquals("https://h/app.apk", next.getStringExtra("download_link"))
    }

    @Test
    fun noSessionOrBlockedUserGoesToLogin() {
        withFirebaseUser()
        put("app_controls/settings", mapOf("app_version_name" to "1.0", "latest_version_code" to 1L, "apk_download_link" to "https://h/app.apk"))
        assertEquals("LoginActivity", route().second.target())
        // The second pass uses a signed-in user whose document is blocked. It also lands on login,
        // and the stored session is cleared, so getUserId gives null.
        signIn("u1", mapOf("blocked" to true))
        assertEquals("LoginActivity", route().second.target())
        assertNull(UserSessionManager.getUserId(context))
    }

    @Test
    fun loggedInUserGoesHomeAfterTenSeconds() {
        withFirebaseUser()
        signIn("u1")
        val start = SystemClock.uptimeMillis()
        assertEquals("MainActivity", route().second.target())
        // route() has to sit through the splash delay, so at least 9,000 ms of uptime must pass
        // between launch and the started intent.
        assertTrue(SystemClock.uptimeMillis() - start >= 9_000)
    }

    @Test
    fun trustedDeviceRestoresLoginOnlyOnThatDevice() {
        withFirebaseUser()
        signIn("u1", mapOf("isUserLogin" to false, "trustedDeviceId" to "dev1"))
        // ANDROID_ID dev2 differs from the user's trustedDeviceId dev1, so the login is not
        // restored and isUserLogin stays false.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "dev2")
        assertEquals("LoginActivity", route().second.target())
        assertEquals(false, doc("users/u1")!!["isUserLogin"])
        // With the matching ID the splash restores the login: isUserLogin becomes true, the
        // session holds u1, and it goes to MainActivity.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        assertEquals("MainActivity", route().second.target())
        assertEquals(true, doc("users/u1")!!["isUserLogin"])
        assertEquals("u1", UserSessionManager.getUserId(context))
    }
}
