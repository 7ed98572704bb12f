package com.garvelor.appv2

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.garvelor.appv2.utils.UserSessionManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class EditProfileActivity : BaseActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var etFullName: EditText
    private lateinit var etInGameName: EditText
    private lateinit var etInGameUid: EditText
    private lateinit var btnSaveChanges: Button

    private lateinit var etPassword: EditText
    private lateinit var btnUpdatePassword: Button

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore

    private lateinit var loadingDialog: LoadingDialog
    private lateinit var userId: String

    private var originalPasswordDb = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        
        setContentView(R.layout.activity_edit_profile)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        loadingDialog = LoadingDialog(this)

        val currentUserId = UserSessionManager.getUserId(this)
        if (currentUserId == null) {
            Toast.makeText(this, "You are not logged in.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        userId = currentUserId

        initViews()
        loadCurrentProfileData()

        AdManager.loadBannerAd(this, findViewById<FrameLayout>(R.id.banner_ad_container)!!)
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        etFullName = findViewById(R.id.et_full_name)
        etInGameName = findViewById(R.id.et_in_game_name)
        etInGameUid = findViewById(R.id.et_in_game_uid)
        btnSaveChanges = findViewById(R.id.btn_save_changes)

        etPassword = findViewById(R.id.et_password)
        btnUpdatePassword = findViewById(R.id.btn_update_password)

        btnBack.setOnClickListener { finish() }
        btnSaveChanges.setOnClickListener { saveProfileChanges() }
        btnUpdatePassword.setOnClickListener { checkAndUpdatePassword() }
    }

    private fun loadCurrentProfileData() {
        loadingDialog.startLoading()
        db.collection("users").document(userId).get()
            .addOnSuccessListener { document ->
                loadingDialog.dismissDialog()
                if (document.exists()) {
                    val name = document.getString("name") ?: ""
                    originalPasswordDb = document.getString("password") ?: ""

                    etFullName.setText(name)
                    etInGameName.setText(document.getString("inGameName") ?: "")
                    etInGameUid.setText(document.getString("inGameUid") ?: "")

                    etPassword.setText(originalPasswordDb)
                }
            }
            .addOnFailureListener { e ->
                loadingDialog.dismissDialog()
                Toast.makeText(this, "Failed to load profile: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    private fun saveProfileChanges() {
        val fullName = etFullName.text.toString().trim()
        val inGameName = etInGameName.text.toString().trim()
        val inGameUid = etInGameUid.text.toString().trim()

        if (fullName.isEmpty() || inGameName.isEmpty() || inGameUid.isEmpty()) {
            Toast.makeText(this, "All fields required.", Toast.LENGTH_SHORT).show()
            return
        }

        loadingDialog.startLoading()
        val updates = mapOf(
            "name" to fullName,
            "inGameName" to inGameName,
            "inGameUid" to inGameUid
        )

        db.collection("users").document(userId).update(updates)
            .addOnSuccessListener {
                loadingDialog.dismissDialog()
                Toast.makeText(this, "Profile updated!", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { e ->
                loadingDialog.dismissDialog()
                Toast.makeText(this, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    private fun checkAndUpdatePassword() {
        val pwText = etPassword.text.toString().trim()
        if (pwText.isEmpty()) {
            Toast.makeText(this, "Password cannot be empty.", Toast.LENGTH_SHORT).show()
            return
        }
        if (pwText == originalPasswordDb) {
            Toast.makeText(this, "No changes made.", Toast.LENGTH_SHORT).show()
            return
        }
        if (pwText.length < 6) {
            Toast.makeText(this, "Password must be at least 6 characters.", Toast.LENGTH_SHORT).show()
            return
        }
        directPasswordUpdate(pwText)
    }

    private fun directPasswordUpdate(pw: String) {
        loadingDialog.startLoading()
        // Set isUserLogin to false to force logout on other devices
        db.collection("users").document(userId)
            .update(mapOf(
                "password" to pw,
                "isUserLogin" to false,
                "forceLogoutReason" to "Password was changed from another device"
            ))
            .addOnSuccessListener {
                loadingDialog.dismissDialog()
                Toast.makeText(this, "Password Changed. Logging out...", Toast.LENGTH_SHORT).show()
                performLogout()
            }
            .addOnFailureListener { e ->
                loadingDialog.dismissDialog()
                Toast.makeText(this, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    private fun performLogout() {
        UserSessionManager.clearSession(this)
        auth.signOut()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }
}
