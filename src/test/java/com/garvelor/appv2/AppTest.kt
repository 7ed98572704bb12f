package com.garvelor.appv2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.garvelor.appv2.utils.UserSessionManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Shared set-up of the app's tests: a clean stand-in state, data put in through the stand-in's own calls. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    @Before
    fun cleanState() {
        FirebaseFirestore.resetForTests()
        FirebaseAuth.resetForTests()
        UserSessionManager.clearSession(context)
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, moving its clock on in steps, until [done] holds (background threads get real time). */
    protected fun idleUntil(maxMillis: Long = 15_000, done: () -> Boolean) {
        var waited = 0L
        while (!done()) {
            check(waited < maxMillis) { "condition not reached in $maxMillis ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            waited += 100
        }
    }

    /** Writes a document through the Firestore stand-in, as the app would. */
    protected fun put(path: String, data: Map<String, Any?>) {
        db.document(path).set(data)
        idle()
    }

    /** A user document at users/[uid] and a saved session for it. */
    protected fun signIn(uid: String, data: Map<String, Any?> = emptyMap()) {
        put("users/$uid", mapOf("name" to "Test User", "mobile" to uid, "isUserLogin" to true) + data)
        UserSessionManager.saveUserSession(context, uid, uid, data["name"] as? String ?: "Test User")
    }

    protected fun doc(path: String): Map<String, Any>? {
        var result: Map<String, Any>? = null
        db.document(path).get().addOnSuccessListener { result = it.data }
        idle()
        return result
    }

    protected inline fun <reified T : Activity> launch(intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(T::class.java, intent).setup().get()
        idle()
        return activity
    }

    protected fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    protected fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
