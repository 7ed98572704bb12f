/*
 * Runs the signed-in home screen. Users with no stored session are sent to login; everyone else
 * gets a three-column grid of game cards and an image slider filled from Firestore, a scrolling
 * notice, an unread-notification dot and ads. Firestore callbacks write into the shared
 * gameModesList and sliderItems lists, and each change is followed by notifyDataSetChanged on the
 * matching adapter. The OneSignal push id is saved to the user's document when one exists and
 * whenever it changes. onDestroy removes the snapshot listener, push observer and slider timer
 * that setup started, and logout clears every sign-in before opening login in a fresh task.
 */
package com.garvelor.appv2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.garvelor.appv2.adapters.GameModeAdapter
import com.garvelor.appv2.databinding.ActivityMainBinding
import com.garvelor.appv2.databinding.DialogLogoutBinding
import com.garvelor.appv2.models.GameMode
import com.garvelor.appv2.utils.UserSessionManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.onesignal.OneSignal
import com.onesignal.user.subscriptions.IPushSubscriptionObserver
import com.onesignal.user.subscriptions.PushSubscriptionChangedState

class MainActivity : BaseActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore
    /**
     * Comes from UserSessionManager rather than FirebaseAuth; null means no stored session, and
     * every users/{id} Firestore path below depends on it.
     */
    private var userId: String? = null
    private lateinit var gameModeAdapter: GameModeAdapter
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Backing list handed to GameModeAdapter; it is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private val gameModesList = ArrayList<GameMode>()
    private var notificationListener: ListenerRegistration? = null
    private var pushSubscriptionObserver: IPushSubscriptionObserver? = null

    private lateinit var sliderAdapter: ImageSliderAdapter
    private val sliderItems = ArrayList<SliderItem>()
    /**
     * Bound to the main looper so the slider runnable can move the ViewPager from the UI thread.
     */
    private val sliderHandler = Handler(Looper.getMainLooper())
    private var sliderRunnable: Runnable? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Log.d("MainActivity", "Notification permission granted.")
            } else {
                Toast.makeText(this, "Notifications permission denied. You might miss important updates.", Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // --- UI SETUP ---
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The bottom inset goes to the bottom navigation and the top inset to the top bar, while
        // the root takes only the side insets, so top and bottom are not padded twice. The insets
        // are returned unconsumed for child views.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.bottomNavigation.setPadding(0, 0, 0, systemBars.bottom)
            binding.topBar.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            binding.root.setPadding(systemBars.left, 0, systemBars.right, 0)
            windowInsets
        }
        
        // --- INITIALIZE FIREBASE & CHECK LOGIN ---
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        userId = UserSessionManager.getUserId(this)

        // Built before the session check so performSignOut can later sign the Google account out
        // through the same client.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        
        // Leaving here happens before any listener, observer or slider timer is created, so
        // onDestroy finds all of them null.
        if (userId == null) {
            goToLogin()
            return
        }

        // --- SETUP ONESIGNAL SUBSCRIPTION ---
        setupOneSignalSubscription()

        // --- SETUP SCREEN ---
        setupRecyclerView()
        setupImageSlider()
        loadGameCardsFromFirestore()
        loadAppSettings()
        listenForUnreadNotifications()
        askNotificationPermission()
        
        // --- ADS INTEGRATION ---
        AdManager.loadBannerAd(this, binding.bannerAdContainer)
        AdManager.loadInterstitialAd(this)

        binding.logoutButton.setOnClickListener { showLogoutDialog() }
        // Hiding the dot here is only temporary, since the next notifications snapshot that still
        // holds documents sets it visible again.
        binding.alertsButton.setOnClickListener {
            binding.notificationIndicator.visibility = View.GONE
            val intent = Intent(this, NotificationsActivity::class.java)
            startActivity(intent)
        }
        // A marquee TextView scrolls only while it is selected.
        binding.notificationText.isSelected = true

        // Returning true marks the tapped item as selected. Leaderboard finishes this screen,
        // while Store, Wallet and Profile keep it on the back stack. Wallet uses REORDER_TO_FRONT
        // to bring an existing instance forward, and overridePendingTransition(0, 0) removes the
        // switch animation.
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> true
                R.id.nav_store -> {
                    startActivity(Intent(this, StoreActivity::class.java))
                    overridePendingTransition(0, 0)
                    true
                }
                R.id.nav_leaderboard -> {
                    startActivity(Intent(this, LeaderboardActivity::class.java))
                    overridePendingTransition(0, 0)
                    finish()
                    true
                }
                R.id.nav_wallet -> {
                    val intent = Intent(this, WalletActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    true
                }
                R.id.nav_profile -> {
                    startActivity(Intent(this, ProfileActivity::class.java))
                    overridePendingTransition(0, 0)
                    true
                }
                else -> false
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        // Re-selects Home on return, because the navigation bar still shows the tab that was
        // tapped to leave.
        binding.bottomNavigation.selectedItemId = R.id.nav_home
    }

    /**
     * OneSignal ID ko local check karta hai aur database mein save karta hai.
     */
    private fun setupOneSignalSubscription() {
        // The observer below captures this non-null copy, so later saves keep using the id read at
        // setup.
        val currentId = userId ?: return
        
        try {
            // 1. Pehle check karein ki kya pehle se koi ID mojud hai toh usse turant save karein
            val existingId = OneSignal.user.pushSubscription.id
            // The observer reports only later changes, so an id that already exists has to be
            // saved right away.
            if (!existingId.isNullOrEmpty()) {
                Log.d("MainActivity", "Current OneSignal ID found: $existingId")
                saveOneSignalIdToFirestore(currentId, existingId)
            }

            // 2. Observer jo subscription change hone par (naya ID banne par) save karega
            pushSubscriptionObserver = object : IPushSubscriptionObserver {
                override fun onPushSubscriptionChange(state: PushSubscriptionChangedState) {
                    val oneSignalId = state.current.id
                    if (!oneSignalId.isNullOrEmpty()) {
                        Log.d("MainActivity", "New OneSignal ID detected via observer: $oneSignalId")
                        saveOneSignalIdToFirestore(currentId, oneSignalId)
                    }
                }
            }.also { OneSignal.user.pushSubscription.addObserver(it) }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error setting up OneSignal Observer: ${e.message}")
        }
    }

    /**
     * Merge writes only oneSignalId, keeping the user's other fields, and creates the document if
     * it is absent.
     */
    private fun saveOneSignalIdToFirestore(uid: String, oneSignalId: String) {
        db.collection("users").document(uid)
            .set(mapOf("oneSignalId" to oneSignalId), SetOptions.merge())
            .addOnSuccessListener {
                Log.d("MainActivity", "✅ OneSignal ID saved in Firestore successfully.")
            }
            .addOnFailureListener { e ->
                Log.e("MainActivity", "❌ Failed to save OneSignal ID in Firestore: ${e.message}")
            }
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                Log.d("MainActivity", "Notification permission already granted.")
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun listenForUnreadNotifications() {
        val currentUserId = userId ?: return
        val notificationsRef = db.collection("users").document(currentUserId).collection("notifications")
        // The query has no filter, so the dot shows whenever the notifications subcollection holds
        // at least one document, and hides on an empty or null snapshot.
        notificationListener = notificationsRef.addSnapshotListener { snapshots, e ->
            if (e != null) { Log.w("MainActivity", "Notification listen failed.", e); return@addSnapshotListener }
            if (snapshots != null && !snapshots.isEmpty) {
                binding.notificationIndicator.visibility = View.VISIBLE
            } else {
                binding.notificationIndicator.visibility = View.GONE
            }
        }
    }

    private fun showLogoutDialog() {
        val dialogBinding = DialogLogoutBinding.inflate(LayoutInflater.from(this))
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogBinding.root)
        val dialog = builder.create()
        // A transparent window background lets the custom layout's own background and shape show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogBinding.yesButton.setOnClickListener {
            dialog.dismiss()
            logoutUser()
        }

        dialogBinding.noButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun setupRecyclerView() {
        gameModeAdapter = GameModeAdapter(gameModesList)
        binding.gameModesRecyclerView.layoutManager = GridLayoutManager(this, 3)
        binding.gameModesRecyclerView.adapter = gameModeAdapter
    }

    private fun setupImageSlider() {
        sliderAdapter = ImageSliderAdapter(sliderItems)
        binding.imageSlider.adapter = sliderAdapter
    }

    private fun loadGameCardsFromFirestore() {
        val orderDocRef = db.collection("app_config").document("game_card_order")

        // A collection group query reads documents from every collection named game_cards,
        // wherever it sits.
        db.collectionGroup("game_cards").get()
            .addOnSuccessListener { documents ->
                if (documents.isEmpty) return@addOnSuccessListener
                // mapNotNull drops any document that converts to null.
                val fetchedCards = documents.mapNotNull { it.toObject(GameMode::class.java) }

                orderDocRef.get().addOnSuccessListener { orderDoc ->
                    val sortedCards = if (orderDoc.exists()) {
                        // Example: with ordered_ids [b, a] and fetched cards a, c, b, the keys are
                        // 1, MAX_VALUE and 0, giving b, a, c. sortedBy is stable, so unlisted
                        // cards keep their fetched order.
                        val orderedIds = orderDoc.get("ordered_ids") as? List<String>
                        if (orderedIds != null) {
                            // Cards missing from the order list go to the end
                            fetchedCards.sortedBy { orderedIds.indexOf(it.id).let { idx -> if (idx == -1) Int.MAX_VALUE else idx } }
                        } else fetchedCards
                    } else fetchedCards

                    gameModesList.clear()
                    gameModesList.addAll(sortedCards)
                    gameModeAdapter.notifyDataSetChanged()
                }.addOnFailureListener {
                    Log.e("MainActivity", "Error getting order, showing unsorted", it)
                    // If the order document cannot be read, the cards are still shown in fetched
                    // order rather than not at all.
                    gameModesList.clear()
                    gameModesList.addAll(fetchedCards)
                    gameModeAdapter.notifyDataSetChanged()
                }
            }
            .addOnFailureListener { exception -> Log.e("MainActivity", "Error getting game cards", exception) }
    }

    private fun loadAppSettings() {
        db.collection("app_controls").document("settings").get().addOnSuccessListener { document ->
            if (document != null && document.exists()) {
                // A missing field gives null, which leaves the notice text empty.
                val notificationText = document.getString("public_notification_text")
                binding.notificationText.text = notificationText
            }
        }

        // Sorting the keys as strings makes slider1, slider10, slider2 come out in that order.
        // Keys not starting with slider are ignored, and an entry without an imageUrl is dropped.
        // clickable defaults to false and webUrl to an empty string.
        db.collection("app_controls").document("image_sliders").get().addOnSuccessListener { document ->
            if (document != null && document.exists()) {
                // Cleared before refilling so that a repeated load does not duplicate slides.
                sliderItems.clear()
                val sliderData = document.data
                val sliderKeys = sliderData?.keys?.sorted()
                sliderKeys?.forEach { key ->
                    if (key.startsWith("slider")) {
                        val sliderMap = sliderData[key] as? Map<String, Any>
                        val imageUrl = sliderMap?.get("imageUrl") as? String
                        val isClickable = sliderMap?.get("clickable") as? Boolean ?: false
                        val webUrl = sliderMap?.get("webUrl") as? String ?: ""

                        if (!imageUrl.isNullOrEmpty()) {
                            sliderItems.add(SliderItem(imageUrl, isClickable, webUrl))
                        }
                    }
                }
                sliderAdapter.notifyDataSetChanged()
                // Auto-scrolling starts only with two or more slides.
                if (sliderItems.size > 1) setupAutoSlider()
            }
        }
    }

    private fun setupAutoSlider() {
        sliderRunnable = Runnable {
            // Wraps at the end: with 3 slides, moving from index 2 gives 3, which is reset to 0.
            var nextItem = binding.imageSlider.currentItem + 1
            if (nextItem >= sliderItems.size) nextItem = 0
            binding.imageSlider.setCurrentItem(nextItem, true)
            // Reposting itself every 3500 ms keeps the loop running until onDestroy removes the
            // callback.
            sliderHandler.postDelayed(sliderRunnable!!, 3500)
        }
        sliderHandler.postDelayed(sliderRunnable!!, 3500)
    }

    private fun logoutUser() {
        // Guards against acting after the activity has begun finishing.
        if (isFinishing) return
        val uid = userId
        if (uid != null) {
            // Sign-out runs on completion whether or not the isUserLogin update succeeded, so a
            // failed write never blocks logout.
            db.collection("users").document(uid).update("isUserLogin", false)
                .addOnCompleteListener { performSignOut() }
        } else performSignOut()
    }

    private fun performSignOut() {
        // The local session is cleared first, then Firebase, then Google. The toast and navigation
        // wait until the Google sign-out completes.
        UserSessionManager.clearSession(this)
        auth.signOut()
        mGoogleSignInClient.signOut().addOnCompleteListener {
            Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show()
            goToLogin()
        }
    }

    private fun goToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from login cannot return to
        // screens that belonged to the signed-in user.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener and the observer stops snapshots and new push ids from reaching
        // this screen after destroy.
        notificationListener?.remove()
        pushSubscriptionObserver?.let { OneSignal.user.pushSubscription.removeObserver(it) }
        if (sliderRunnable != null) sliderHandler.removeCallbacks(sliderRunnable!!)
    }
}
