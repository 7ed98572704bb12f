/*
 * Normalises the typed mobile with ForgotPasswordDialog.formatMobile and fetches users/{mobile}. A
 * missing document, a password mismatch or a blocked flag ends in a toast. When all checks pass,
 * it writes the login flag, the time and this device's ANDROID_ID to the user document. Only after
 * that write succeeds does it save the session, open MainActivity and finish. The login button is
 * disabled while requests run and is enabled again on every failure path.
 */
package com.garvelor.appv2

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.garvelor.appv2.utils.UserSessionManager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Logs in with a mobile number and password against `users/{mobile}`, the document id being
 * the user id the session keeps.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etMobile: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etMobile = findViewById(R.id.et_mobile)
        etPassword = findViewById(R.id.et_password)
        btnLogin = findViewById(R.id.btn_login)

        btnLogin.setOnClickListener { loginUser() }
        findViewById<TextView>(R.id.tv_forgot_password).setOnClickListener { ForgotPasswordDialog.show(this) }
    }

    private fun loginUser() {
        val mobileInput = etMobile.text.toString().trim()
        val password = etPassword.text.toString().trim()
        // Both fields are trimmed first, so input made only of spaces counts as empty.
        if (mobileInput.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter mobile number and password.", Toast.LENGTH_SHORT).show()
            return
        }

        // The document is looked up by this formatted value, not by the raw input.
        val mobile = ForgotPasswordDialog.formatMobile(mobileInput)

        // Disabled so a second tap cannot start a parallel login.
        btnLogin.isEnabled = false
        val userRef = db.collection("users").document(mobile)
        userRef.get()
            .addOnSuccessListener { doc ->
                val message = when {
                    // The checks run in this order, so a blocked account with a wrong password
                    // reports "Incorrect password." rather than the block.
                    !doc.exists() -> "No account found with this mobile number."
                    doc.getString("password") != password -> "Incorrect password."
                    doc.getBoolean("blocked") == true -> "Your account has been blocked."
                    else -> null
                }
                // A null message means every check passed.
                if (message != null) {
                    btnLogin.isEnabled = true
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    return@addOnSuccessListener
                }

                // Splash compares this id to restore the session on this device later.
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                // update, unlike set, fails if the document no longer exists, and that failure
                // goes to showError.
                userRef.update(
                    "isUserLogin", true,
                    "lastLoginTime", Timestamp.now(),
                    "trustedDeviceId", deviceId
                )
                    .addOnSuccessListener {
                        // doc.id equals mobile here, because the document was fetched by that id.
                        // Both are stored in the session.
                        UserSessionManager.saveUserSession(this, doc.id, mobile, doc.getString("name") ?: "User")
                        startActivity(Intent(this, MainActivity::class.java))
                        // finish removes the login screen from the back stack, so going back from
                        // MainActivity does not return here.
                        finish()
                    }
                    .addOnFailureListener { e -> showError(e) }
            }
            .addOnFailureListener { e -> showError(e) }
    }

    /**
     * Used by both the read failure and the update failure. It enables the button again so the
     * user can retry.
     */
    private fun showError(e: Exception) {
        Log.e(TAG, "Login failed", e)
        btnLogin.isEnabled = true
        Toast.makeText(this, "Login failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val TAG = "LoginActivity"
    }
}
