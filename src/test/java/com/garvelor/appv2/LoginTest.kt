/*
 * Covers phone login, the forgot-password dialog, the verification hand-off and the app update
 * link. login fills mobile and password on LoginActivity, taps login and idles; dialogClick does
 * the same on the latest dialog. Numbers are typed in the local 0-prefixed form while accounts are
 * stored under a +92 id, so every check also covers that conversion. Refused logins are expected
 * to leave no started activity and no stored session.
 */
package com.garvelor.appv2

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.garvelor.appv2.utils.UserSessionManager
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTest() {

    private fun LoginActivity.login(mobile: String, password: String) {
        findViewById<EditText>(R.id.et_mobile).setText(mobile)
        findViewById<EditText>(R.id.et_password).setText(password)
        findViewById<TextView>(R.id.btn_login).performClick()
        idle()
    }

    /**
     * Only the listed fields are set and the others keep their earlier text, which the second
     * reset step relies on.
     */
    private fun dialogClick(edits: Map<Int, String>, button: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        edits.forEach { (id, text) -> dialog.findViewById<EditText>(id).setText(text) }
        dialog.findViewById<TextView>(button).performClick()
        idle()
    }

    @Test
    fun verificationSignsInAndReturnsToSplash() {
        val verification = launch<VerificationActivity>()
        // Merely launching verification must yield a signed-in Firebase user and move on to the
        // splash screen.
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(SplashActivity::class.java.name, nextStarted(verification)!!.component!!.className)
    }

    @Test
    fun rightPasswordWithLocalNumberLogsIn() {
        put("users/+923001234567", mapOf("name" to "Ali", "password" to "pw1", "isUserLogin" to false))
        val login = launch<LoginActivity>()
        // 03001234567 loses its leading 0 and gains +92, matching document id +923001234567.
        login.login("03001234567", "pw1")
        assertEquals(MainActivity::class.java.name, nextStarted(login)!!.component!!.className)
        assertEquals("+923001234567", UserSessionManager.getUserId(context))
        assertEquals(true, doc("users/+923001234567")!!["isUserLogin"])
    }

    @Test
    fun wrongPasswordUnknownNumberOrBlockedRefused() {
        put("users/+923001234567", mapOf("password" to "pw1"))
        put("users/+923009999999", mapOf("password" to "pw1", "blocked" to true))
        val login = launch<LoginActivity>()
        // Three refusals in turn: a known number with a wrong password, a number with no document,
        // and the right password on a blocked account.
        login.login("03001234567", "pw2")
        assertEquals("Incorrect password.", lastToast())
        login.login("03007654321", "pw1")
        assertEquals("No account found with this mobile number.", lastToast())
        login.login("03009999999", "pw1")
        assertEquals("Your account has been blocked.", lastToast())
        assertNull(nextStarted(login))
        assertNull(UserSessionManager.getUserId(context))
    }

    @Test
    fun forgotPasswordFindsByLocalNumberAndResetsOnlyMatchingPasswords() {
        put("users/+923001234567", mapOf("password" to "old1"))
        launch<LoginActivity>().findViewById<TextView>(R.id.tv_forgot_password).performClick()
        idle()
        // The email_input field takes the mobile number; the unknown one is refused and the known
        // one moves on to the reset step.
        dialogClick(mapOf(R.id.email_input to "03007654321"), R.id.btn_send_otp)
        assertEquals("No account found with this mobile number.", lastToast())
        dialogClick(mapOf(R.id.email_input to "03001234567"), R.id.btn_send_otp)
        assertEquals("Account: +923001234567", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.reset_email_display).text.toString())
        // Mismatched passwords are refused and the stored one stays old1; only the confirm field
        // is retyped next, so new1 in the new field carries over and now matches.
        dialogClick(mapOf(R.id.new_password_input to "new1", R.id.confirm_password_input to "new2"), R.id.btn_reset_password)
        assertEquals("Passwords do not match.", lastToast())
        assertEquals("old1", doc("users/+923001234567")!!["password"])
        dialogClick(mapOf(R.id.confirm_password_input to "new1"), R.id.btn_reset_password)
        assertEquals("new1", doc("users/+923001234567")!!["password"])
    }

    @Test
    fun appUpdateOpensDownloadLink() {
        // The link comes from the download_link extra and the button opens it with ACTION_VIEW.
        val update = launch<AppUpdateActivity>(Intent(context, AppUpdateActivity::class.java).putExtra("download_link", "https://h/app.apk"))
        update.findViewById<TextView>(R.id.btn_update).performClick()
        val view = nextStarted(update)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://h/app.apk", view.dataString)
    }
}
