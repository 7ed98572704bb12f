/*
 * Store screen that pages through three tabs, shows the user's coin balance live from Firestore,
 * and links to the order list and the other main screens. onCreate hides the system bars, inflates
 * the binding and applies insets. It then reads the user id before wiring the pager, tabs,
 * buttons, balance listener, banner ad and bottom navigation. The Firestore registration is kept
 * in a field and removed in onDestroy. Moving to another main screen starts it with no transition
 * and finishes this one, so these screens replace each other instead of stacking.
 */
package com.garvelor.appv2

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.garvelor.appv2.adapters.StorePagerAdapter
import com.garvelor.appv2.databinding.ActivityStoreBinding
import com.garvelor.appv2.utils.UserSessionManager
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class StoreActivity : BaseActivity() {

    private lateinit var binding: ActivityStoreBinding
    private val db = FirebaseFirestore.getInstance()
    /**
     * Stays null until listenForBalance registers, and also stays null when there is no user id.
     */
    private var balanceListener: ListenerRegistration? = null
    private var userId: String? = null

    /**
     * Each title is picked by tab position, so the order must match the pages of
     * StorePagerAdapter.
     */
    private val tabTitles = listOf("Top Up", "Memberships", "FF Store")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Content is drawn behind the system bars, both bars are hidden, and a swipe brings them
        // back only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())

        binding = ActivityStoreBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Handle Insets (keep top edge-to-edge over status bar, but pad bottom for navigation bar)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top bar takes the top inset, so the rest of the layout stays edge to edge
            // while the top bar's contents clear the status bar area.
            binding.topBar.setPadding(insets.left, insets.top, insets.right, 0)
            // The bottom inset pads the root so the navigation and banner clear the navigation
            // bar. Returning the insets unconsumed leaves them visible to child views.
            binding.root.setPadding(insets.left, 0, insets.right, insets.bottom)
            windowInsets
        }

        // This must run before listenForBalance, which returns early on a null id.
        userId = UserSessionManager.getUserId(this)
        
        // The pager gets its adapter first, because TabLayoutMediator.attach throws if the
        // ViewPager2 has no adapter.
        setupViewPager()
        setupTabLayout()

        binding.btnBack.setOnClickListener { finish() }

        // My Orders button click listener
        binding.btnMyOrders.setOnClickListener {
            val intent = Intent(this, MyStoreRequestsActivity::class.java)
            startActivity(intent)
        }

        listenForBalance()
        
        // Load Bottom Banner
        AdManager.loadBannerAd(this, binding.bannerAdContainer)

        // Handle Navigation
        binding.bottomNavigation.selectedItemId = R.id.nav_store
        // The store item is selected before this listener is set, so that initial selection
        // triggers no navigation.
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    startActivity(Intent(this, MainActivity::class.java))
                    overridePendingTransition(0, 0)
                    finish()
                    true
                }
                R.id.nav_wallet -> {
                    startActivity(Intent(this, WalletActivity::class.java))
                    overridePendingTransition(0, 0)
                    finish()
                    true
                }
                R.id.nav_leaderboard -> {
                    startActivity(Intent(this, LeaderboardActivity::class.java))
                    overridePendingTransition(0, 0)
                    finish()
                    true
                }
                // Reselecting the current screen does nothing, but returning true keeps the item
                // shown as selected.
                R.id.nav_store -> true
                R.id.nav_profile -> {
                    startActivity(Intent(this, ProfileActivity::class.java))
                    overridePendingTransition(0, 0)
                    finish()
                    true
                }
                else -> false
            }
        }
    }

    private fun setupViewPager() {
        val adapter = StorePagerAdapter(this)
        binding.viewPager.adapter = adapter
        // Keeping two pages on each side alive means all three tabs stay created whichever one is
        // shown.
        binding.viewPager.offscreenPageLimit = 2
    }

    private fun setupTabLayout() {
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = tabTitles[position]
        }.attach()
    }

    private fun listenForBalance() {
        // With no user id, no listener is registered and the balance text keeps its inflated
        // value.
        val id = userId ?: return
        balanceListener = db.collection("users").document(id)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.e("StoreActivity", "Balance listen failed", e)
                    return@addSnapshotListener
                }
                // A missing document leaves the last shown balance unchanged, and errors are only
                // logged.
                if (snapshot != null && snapshot.exists()) {
                    // The displayed balance is the winningBalance field. If that field is absent,
                    // 0 is shown.
                    val coins = snapshot.getLong("winningBalance") ?: 0L
                    binding.tvCoinBalance.text = "$coins"
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the registration stops snapshot callbacks from writing to the binding after the
        // activity is gone.
        balanceListener?.remove()
    }
}
