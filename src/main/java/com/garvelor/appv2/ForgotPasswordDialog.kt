package com.garvelor.appv2

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

object ForgotPasswordDialog {

    private const val TAG = "ForgotPasswordDialog"

    /**
     * Show the Forgot Password dialog once a Firebase user is signed in.
     */
    fun show(activity: Activity) {
        ensureAuth(activity) {
            showFindAccountDialog(activity)
        }
    }

    private fun showFindAccountDialog(activity: Activity) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_forgot_password, null)
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val mobileNumberInput = dialogView.findViewById<EditText>(R.id.email_input)
        val btnFindAccount = dialogView.findViewById<MaterialButton>(R.id.btn_send_otp)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btn_cancel)

        // Update button text
        btnFindAccount.text = "Find Account"

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnFindAccount.setOnClickListener {
            val mobileInput = mobileNumberInput.text.toString().trim()
            if (mobileInput.isEmpty()) {
                Toast.makeText(activity, "Please enter your mobile number.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            btnFindAccount.isEnabled = false
            btnFindAccount.text = "Searching..."

            val formattedMobile = formatMobile(mobileInput)

            findUserByMobile(activity, formattedMobile, { userId ->
                // Successfully found user! No OTP needed.
                dialog.dismiss()
                showResetDialog(activity, userId, formattedMobile)
            }, {
                // Not found
                btnFindAccount.isEnabled = true
                btnFindAccount.text = "Find Account"
                Toast.makeText(activity, "No account found with this mobile number.", Toast.LENGTH_LONG).show()
            }, { err ->
                btnFindAccount.isEnabled = true
                btnFindAccount.text = "Find Account"
                Toast.makeText(activity, err, Toast.LENGTH_SHORT).show()
            })
        }

        dialog.show()
    }

    /** A local 03… number of 11 digits becomes +92…; anything else is kept as typed. LoginActivity uses it too. */
    fun formatMobile(mobileInput: String): String = if (mobileInput.startsWith("+")) {
        mobileInput
    } else if (mobileInput.startsWith("03") && mobileInput.length == 11) {
        "+92" + mobileInput.substring(1)
    } else {
        mobileInput
    }

    private fun showResetDialog(activity: Activity, userId: String, mobile: String) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_reset_password, null)
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val accountDisplay = dialogView.findViewById<TextView>(R.id.reset_email_display)
        val newPasswordInput = dialogView.findViewById<EditText>(R.id.new_password_input)
        val confirmPasswordInput = dialogView.findViewById<EditText>(R.id.confirm_password_input)
        val btnReset = dialogView.findViewById<MaterialButton>(R.id.btn_reset_password)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btn_cancel)

        // Hide the OTP section if the layout has one
        try {
            dialogView.findViewById<EditText>(R.id.otp_input)?.visibility = View.GONE
            dialogView.findViewById<TextView>(R.id.tv_countdown)?.visibility = View.GONE
            dialogView.findViewById<TextView>(R.id.btn_resend_otp)?.visibility = View.GONE
        } catch (e: Exception) {}

        accountDisplay.text = "Account: $mobile"

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnReset.setOnClickListener {
            val newPw = newPasswordInput.text.toString().trim()
            val confirmPw = confirmPasswordInput.text.toString().trim()

            if (newPw.isEmpty() || newPw.length < 4) {
                Toast.makeText(activity, "Password must be at least 4 characters.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (newPw != confirmPw) {
                Toast.makeText(activity, "Passwords do not match.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            btnReset.isEnabled = false
            btnReset.text = "Updating..."

            FirebaseFirestore.getInstance().collection("users").document(userId)
                .update("password", newPw)
                .addOnSuccessListener {
                    dialog.dismiss()
                    Toast.makeText(activity, "Password reset successfully!", Toast.LENGTH_LONG).show()
                }
                .addOnFailureListener { e ->
                    btnReset.isEnabled = true
                    btnReset.text = "Reset Password"
                    Toast.makeText(activity, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        }

        dialog.show()
    }

    private fun ensureAuth(activity: Activity, onReady: () -> Unit) {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            onReady()
            return
        }
        auth.signInAnonymously()
            .addOnSuccessListener { onReady() }
            .addOnFailureListener { e -> Toast.makeText(activity, "Failed: ${e.message}", Toast.LENGTH_SHORT).show() }
    }

    private fun findUserByMobile(activity: Activity, mobile: String, onFound: (String) -> Unit, onNotFound: () -> Unit, onError: (String) -> Unit) {
        FirebaseFirestore.getInstance().collection("users")
            .document(mobile)
            .get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    onFound(doc.id)
                } else {
                    onNotFound()
                }
            }
            .addOnFailureListener { onError("Failed to search account.") }
    }
}
