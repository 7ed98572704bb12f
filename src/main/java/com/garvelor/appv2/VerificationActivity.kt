/*
 * Starts an anonymous Firebase sign-in as soon as the screen is created. On success it opens
 * SplashActivity and finishes. On failure it shows the error and a retry button that runs the same
 * sign-in again.
 */
package com.garvelor.appv2

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

/**
 * Splash sends a device without a Firebase user here: it signs in anonymously and goes back to
 * Splash, which then runs its checks with a user.
 */
class VerificationActivity : AppCompatActivity() {

    private lateinit var tvStatus: TextView
    private lateinit var btnRetry: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        tvStatus = findViewById(R.id.tv_status)
        btnRetry = findViewById(R.id.btn_retry)
        btnRetry.setOnClickListener { signIn() }

        signIn()
    }

    private fun signIn() {
        // Retry is hidden while a request runs, so this screen has only one sign-in in flight at a
        // time.
        btnRetry.visibility = View.GONE
        tvStatus.text = "Verifying..."
        FirebaseAuth.getInstance().signInAnonymously()
            .addOnSuccessListener {
                startActivity(Intent(this, SplashActivity::class.java))
                // finish keeps back navigation from Splash from returning to this screen.
                finish()
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Anonymous sign-in failed", e)
                tvStatus.text = "Verification failed: ${e.message}"
                btnRetry.visibility = View.VISIBLE
            }
    }

    companion object {
        private const val TAG = "VerificationActivity"
    }
}
