/*
 * Decides which screen follows the splash: it shows a looping background video and a loading
 * animation, then routes the user to VerificationActivity, AppUpdateActivity, LoginActivity or
 * MainActivity. onCreate sends users without a Firebase Auth user straight to verification;
 * otherwise checkAppControls reads one settings document, may force an update, then hands off to
 * checkUserLogin. checkUserLogin checks the stored session against the user's Firestore document:
 * blocked status, login flag and trusted device. Each exit path calls proceedTo, which keeps the
 * splash up for a minimum time measured from the start of the control check and then finishes the
 * activity.
 */
package com.garvelor.appv2

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.garvelor.appv2.utils.UserSessionManager
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.onesignal.OneSignal
import com.onesignal.user.subscriptions.IPushSubscriptionObserver
import com.onesignal.user.subscriptions.PushSubscriptionChangedState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class SplashActivity : AppCompatActivity() {

    /**
     * Every lateinit field is assigned in onCreate before any other method reads it, so
     * setContentView and the Firebase setup must stay ahead of those reads.
     */
    private lateinit var videoView: VideoView
    private lateinit var versionTextView: TextView
    lateinit var versionNumberTextView: TextView
    private lateinit var lottieLoading: LottieAnimationView
    lateinit var firestore: FirebaseFirestore
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen immersive
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        setContentView(R.layout.activity_splash)
        // Firebase must be initialized before Firebase.firestore and FirebaseAuth.getInstance are
        // called on the next lines.
        FirebaseApp.initializeApp(this)

        // Init Firebase
        firestore = Firebase.firestore
        auth = FirebaseAuth.getInstance()

        // Init UI elements
        videoView = findViewById(R.id.video_background)
        versionTextView = findViewById(R.id.text_version_label)
        versionNumberTextView = findViewById(R.id.text_version_number)
        lottieLoading = findViewById(R.id.lottie_loading)

        // Set initial version text color to something that shows on any background
        try {
            // Failures here are only logged, so a style problem never stops the routing that
            // follows.
            versionNumberTextView.setTextColor(Color.WHITE)
            versionNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        } catch (e: Exception) {
            Log.w(TAG, "Could not set version number text style", e)
        }

        // Start loading animation and video
        lottieLoading.playAnimation()
        setupVideoBackground()

        // Initialize AdManager
        AdManager.initialize(this) { success ->
            Log.d(TAG, "AdManager initialized: $success")
        }

        // Check user login status
        if (auth.currentUser == null) {
            Log.d(TAG, "Firebase Auth user is null → VerificationActivity")
            startActivity(Intent(this, VerificationActivity::class.java))
            finish()
        } else {
            checkAppControls()
        }
    }

    override fun onPause() {
        super.onPause()
        videoView.pause()
    }

    override fun onResume() {
        super.onResume()
        // The system bars can come back after a swipe or after leaving the app, so they are hidden
        // again on every resume, and the video paused in onPause restarts.
        applyFullScreen()

        if (!videoView.isPlaying) {
            videoView.start()
        }
    }

    private fun applyFullScreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun setupVideoBackground() {
        try {
            // The raw resource id is addressed through an android.resource URI built from the
            // package name.
            val videoUri = "android.resource://$packageName/${R.raw.splash_video}".toUri()
            videoView.setVideoURI(videoUri)
            // Looping can only be set on the MediaPlayer once it is prepared; VideoView starts
            // playback after preparation completes.
            videoView.setOnPreparedListener { mp -> mp.isLooping = true; }
            videoView.start()
        } catch (e: Exception) {
            Log.e(TAG, "Video playback error: ${e.message}")
        }
    }

    private fun checkAppControls() {
        // lifecycleScope cancels this work if the activity is destroyed, and its code runs on the
        // main dispatcher unless switched.
        lifecycleScope.launch {
            // Used as the start of the minimum splash window, so time spent on network reads
            // counts toward it.
            val startTime = System.currentTimeMillis()

            Log.d(TAG, "STARTING CONTROL CHECKS")

            try {
                // Reads a single document for multiple control values.
                val settingsSnapshot = withTimeoutOrNull(NETWORK_TIMEOUT_MS) {
                    withContext(Dispatchers.IO) {
                        firestore.document(SETTINGS_DOC_PATH).get().await()
                    }
                }

                if (settingsSnapshot == null) {
                    Log.e(TAG, "❌ Firestore Settings check timed out. Proceeding to User Login Check (Fail-Safe).")
                    checkUserLogin(startTime)
                    return@launch
                }

                // --- PROCESS SETTINGS (Version Check Only) ---
                if (settingsSnapshot.exists()) {
                    // A null data map becomes empty, so every lookup below falls back to its
                    // default.
                    val settingsData = settingsSnapshot.data ?: emptyMap()
                    val currentVersionName = settingsData["app_version_name"] as? String ?: "N/A"

                    // --- SAFELY GET LONG VALUE FOR VERSION CODE ---
                    val serverLatestVersionCode = (settingsData["latest_version_code"] as? Long)?.toInt() ?: 0

                    val apkLink = settingsData["apk_download_link"] as? String ?: ""

                    // The displayed version comes from the server's app_version_name, not from the
                    // installed package.
                    withContext(Dispatchers.Main) {
                        // Update the version number text view on the main thread
                        versionNumberTextView.text = currentVersionName
                    }

                    // App Version Control check
                    try {
                        // Both a positive code and a non-empty link are needed; for example, code
                        // 42 with an empty link skips the check.
                        if (serverLatestVersionCode > 0 && apkLink.isNotEmpty()) {
                            val packageInfo = packageManager.getPackageInfo(packageName, 0)

                            // longVersionCode exists only from API 28; earlier versions use the
                            // deprecated int field.
                            val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                // API 28+: Use the modern long code, converted to Int
                                packageInfo.longVersionCode.toInt()
                            } else {
                                // Older APIs: Use the legacy getter
                                @Suppress("DEPRECATION")
                                packageInfo.versionCode
                            }

                            Log.d(TAG, "Version check: current=$currentCode, latest=$serverLatestVersionCode")

                            // For example, installed 41 and server 42 opens the update screen; 42
                            // or 43 continues.
                            if (currentCode < serverLatestVersionCode) {
                                Log.w(TAG, "App is outdated! Navigating to AppUpdateActivity.")
                                withContext(Dispatchers.Main) {
                                    val intent = Intent(this@SplashActivity, AppUpdateActivity::class.java).apply {
                                        putExtra("latest_version_code", serverLatestVersionCode)
                                        putExtra("current_version_code", currentCode)
                                        putExtra("download_link", apkLink)
                                    }
                                    startActivity(intent)
                                    finish() // Close splash
                                }
                                // Leaving here keeps checkUserLogin from starting a second
                                // navigation after the update screen.
                                return@launch // Stop all further processing
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Version code check failed: ${e.message}", e)
                    }
                } else {
                    Log.w(TAG, "⚠️ Firestore Settings doc not found. Proceeding to User Login Check (Fail-Safe).")
                    checkUserLogin(startTime)
                    return@launch
                }

                Log.d(TAG, "All control checks passed. Proceeding to user authentication check.")
                checkUserLogin(startTime)

            } catch (e: Exception) {
                Log.e(TAG, "Error in checkAppControls (Firestore section): ${e.message}", e)
                // Proceed to next step to prevent being stuck on network failure
                checkUserLogin(startTime)
            }
        }
    }

    // --- Session-Based Authentication Check (Persistent Login) ---
    private suspend fun checkUserLogin(startTime: Long) {
        Log.d(TAG, "Starting User Login Check (Session Based).")

        // Check for a saved session
        val userId = UserSessionManager.getUserId(this)

        // A missing saved session sends the user to login without any network call.
        if (userId == null) {
            // CONDITION 1: No session found
            Log.d(TAG, "Condition 1: No session found → LoginActivity")
            proceedTo(LoginActivity::class.java, startTime)
            return
        }

        Log.d(TAG, "Session found (UID: $userId). Checking Firestore doc.")

        try {
            // Checking the user Firestore document
            val userDoc = withTimeoutOrNull(NETWORK_TIMEOUT_MS) {
                withContext(Dispatchers.IO) {
                    firestore.collection("users")
                        .document(userId)
                        .get()
                        .await()
                }
            }

            // A timeout or a missing document clears the stored session. An exception thrown by
            // the read goes to the catch below, which sends the user to login but leaves the
            // session in place.
            if (userDoc == null || !userDoc.exists()) {
                // CONDITION 2: Check failed or document doesn't exist
                Log.e(TAG, "Condition 2: User doc check failed (${if (userDoc == null) "Timeout/Error" else "Doc not found"}) for user: $userId. → LoginActivity")
                // Clear the session to force fresh login if user doc is gone or network failed
                UserSessionManager.clearSession(this)
                proceedTo(LoginActivity::class.java, startTime)
                return
            }

            // CONDITION 2b & 3: Read login status and proceed
            val isUserLogin = userDoc.getBoolean("isUserLogin") ?: false
            val isBlocked = userDoc.getBoolean("blocked") ?: false

            // Blocked is checked first, so a blocked user goes to login even when isUserLogin is
            // true.
            if (isBlocked) {
                Log.w(TAG, "User is blocked. Clearing session.")
                UserSessionManager.clearSession(this)
                proceedTo(LoginActivity::class.java, startTime)
                return
            }

            // A missing isUserLogin field counts as false.
            if (isUserLogin) {
                // User is fully logged in! (Basic login check passed)
                Log.d(TAG, "Condition 3: User login verified (isUserLogin:true) → MainActivity")
                saveOneSignalSubscriptionId(userId)
                proceedTo(MainActivity::class.java, startTime)
            } else {
                // User not logged in yet (isUserLogin is false)
                // Auto-restore session for trusted devices
                val trustedDeviceId = userDoc.getString("trustedDeviceId") ?: ""
                // A null ANDROID_ID becomes empty, which never matches because the stored trusted
                // id must be non-empty.
                val currentDeviceId = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
                ) ?: ""

                if (trustedDeviceId.isNotEmpty() && trustedDeviceId == currentDeviceId) {
                    Log.d(TAG, "Trusted device detected. Auto-restoring login session.")
                    // Update Firestore isUserLogin flag
                    withContext(Dispatchers.IO) {
                        firestore.collection("users")
                            .document(userId)
                            .update(
                                "isUserLogin", true,
                                "lastLoginTime", Timestamp.now()
                            )
                            .await()
                    }
                    // Refresh local session
                    val name = userDoc.getString("name") ?: "User"
                    // With no stored mobile number, the user id is saved in its place.
                    val mobile = UserSessionManager.getUserMobile(this) ?: userId
                    UserSessionManager.saveUserSession(this, userId, mobile, name)
                    saveOneSignalSubscriptionId(userId)
                    proceedTo(MainActivity::class.java, startTime)
                } else {
                    Log.d(TAG, "Condition 2b: User login status is false. → LoginActivity")
                    proceedTo(LoginActivity::class.java, startTime)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking user login status: ${e.message}")
            proceedTo(LoginActivity::class.java, startTime)
        }
    }

    /**
     * Writes the push subscription id to users/{userId}.oneSignalId without waiting for the
     * result, so navigation is never held up by it. When the id is not yet available, an observer
     * writes each later non-empty id it receives. Errors are only logged.
     */
    private fun saveOneSignalSubscriptionId(userId: String) {
        try {
            val currentId = OneSignal.getUser().pushSubscription.id
            if (!currentId.isNullOrEmpty()) {
                Log.d(TAG, "OneSignal subscription ID found: $currentId. Saving to Firestore.")
                firestore.collection("users")
                    .document(userId)
                    .update("oneSignalId", currentId)
                    .addOnSuccessListener {
                        Log.d(TAG, "✅ OneSignal ID saved successfully.")
                    }.addOnFailureListener { e ->
                        Log.e(TAG, "❌ Failed to save OneSignal ID: ${e.message}")
                    }
            } else {
                Log.d(TAG, "OneSignal subscription ID not ready yet. Adding observer.")
                OneSignal.getUser().pushSubscription.addObserver(object : IPushSubscriptionObserver {
                    override fun onPushSubscriptionChange(state: PushSubscriptionChangedState) {
                        val newId = state.current.id
                        if (!newId.isNullOrEmpty()) {
                            Log.d(TAG, "OneSignal subscription ID received via observer: $newId")
                            firestore.collection("users")
                                .document(userId)
                                .update("oneSignalId", newId)
                                .addOnSuccessListener {
                                    Log.d(TAG, "✅ OneSignal ID saved via observer.")
                                }.addOnFailureListener { e ->
                                    Log.e(TAG, "❌ Failed to save OneSignal ID via observer: ${e.message}")
                                }
                        }
                    }
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error saving OneSignal subscription ID: ${e.message}")
        }
    }

    // Enforced minimum 10 seconds splash logic
    private suspend fun proceedTo(destination: Class<*>, startTime: Long) {
        // Example: a check that began 3500 ms ago waits another 6500 ms; after 12000 ms the
        // remaining delay is negative and no wait happens.
        val endTime = System.currentTimeMillis()
        val elapsedTime = endTime - startTime
        val remainingDelay = MINIMUM_SPLASH_TIME_MS - elapsedTime

        Log.d(TAG, "Proceeding to ${destination.simpleName}. Elapsed: $elapsedTime ms, Remaining delay: $remainingDelay ms")

        // Wait for the minimum splash time
        if (remainingDelay > 0) {
            delay(remainingDelay)
        }

        // Go to target screen on Main thread
        withContext(Dispatchers.Main) {
            // The animation and video are stopped before the next activity starts, and finish
            // removes the splash from the back stack.
            lottieLoading.pauseAnimation()
            videoView.stopPlayback()
            startActivity(Intent(this@SplashActivity, destination))
            finish()
        }
    }

    // --- Utility to show custom dialog ---
    private fun showCustomDialog(
        title: String,
        message: String,
        buttonText: String,
        lottieResId: Int,
        onConfirm: () -> Unit,
    ) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the call returns
        // without doing anything.
        if (isFinishing || isDestroyed) return // Prevent dialog on dead activity

        val dialog = Dialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog_layout, null)
        dialog.setContentView(view)

        val titleTextView: TextView = view.findViewById(R.id.dialog_title)
        val messageTextView: TextView = view.findViewById(R.id.dialog_message)
        val confirmButton: Button = view.findViewById(R.id.dialog_button)
        val lottieIcon: LottieAnimationView = view.findViewById(R.id.lottie_icon)

        titleTextView.text = title
        messageTextView.text = message
        confirmButton.text = buttonText
        lottieIcon.setAnimation(lottieResId)
        lottieIcon.playAnimation()

        // The dialog is dismissed before onConfirm runs, so the callback may navigate away or
        // finish the activity.
        confirmButton.setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }

        // With cancel disabled, back presses and outside touches cannot close the dialog; only the
        // button can.
        dialog.setCancelable(false)
        dialog.show()
    }

    companion object {
        /**
         * Measured from the start of checkAppControls, not from onCreate.
         */
        private const val MINIMUM_SPLASH_TIME_MS: Long = 10000L
        /**
         * Each read has its own limit, so the settings read and the user read can together take up
         * to 16000 ms, longer than the minimum.
         */
        private const val NETWORK_TIMEOUT_MS: Long = 8000L // Timeout for all network calls
        private const val SETTINGS_DOC_PATH = "app_controls/settings"
        private const val TAG = "SplashActivity"
    }
}
