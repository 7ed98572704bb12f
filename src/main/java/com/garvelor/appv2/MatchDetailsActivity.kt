package com.garvelor.appv2

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.garvelor.appv2.databinding.ActivityMatchDetailsBinding

/**
 * Lists matches for one game card. The bottom navigation chooses which match collection of that
 * card is shown, and the toolbar title follows the selected tab.
 */
class MatchDetailsActivity : BaseActivity() {

    private lateinit var binding: ActivityMatchDetailsBinding
    private var gameCardId: String? = null
    private var gameCardTitle: String? = null // Store the game title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMatchDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Content is drawn edge to edge with the system bars hidden. A swipe brings the bars back
        // only for a short time.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        val windowInsetsController = WindowInsetsControllerCompat(window, binding.root)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Get the Game Card ID and Title from the Intent
        gameCardId = intent.getStringExtra("GAME_CARD_ID")
        gameCardTitle = intent.getStringExtra("GAME_CARD_TITLE") ?: "Game" // Default title

        // Without a card ID no tab can load anything, so the screen closes before the toolbar and
        // listener are set up.
        if (gameCardId == null) {
            Toast.makeText(this, "Error: Game Card ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Set initial toolbar text
        binding.toolbarTitle.text = "MATCHES"
        binding.toolbarSubtitle.text = gameCardTitle
        binding.toolbarSubtitle.visibility = View.VISIBLE // Ensure it's visible

        // This must be registered before the selection below, because that selection fires this
        // listener to load the first fragment.
        binding.bottomNavigation.setOnItemSelectedListener { menuItem ->
            // Use a helper variable to find the collection name
            var collectionName: String? = null
            // Set a default title for the toolbar
            var toolbarText = "MATCHES" // Default for bottom nav

            when (menuItem.itemId) {
                R.id.nav_upcoming -> {
                    collectionName = "upcoming_matches"
                    toolbarText = "UPCOMING MATCHES"
                }
                R.id.nav_ongoing -> {
                    collectionName = "ongoing_matches"
                    toolbarText = "ONGOING MATCHES"
                }
                R.id.nav_results -> {
                    collectionName = "match_results"
                    toolbarText = "MATCH RESULTS"
                }
            }

            // If we found a valid collection name, switch the fragment
            if (collectionName != null) {
                // gameCardId is non-null here because onCreate returns early when the extra is
                // missing.
                val selectedFragment = MatchesFragment.newInstance(gameCardId!!, collectionName)
                
                // Update toolbar text
                binding.toolbarTitle.text = toolbarText
                binding.toolbarSubtitle.text = gameCardTitle

                // Update the fragment
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, selectedFragment)
                    .commit()
            }

            // Return true to show the item as selected
            true
        }

        // Load the default fragment ONLY if this is a fresh start
        if (savedInstanceState == null) {
            // This is skipped on recreation, since the fragment manager restores the existing
            // fragment and reselecting would replace it again.
            binding.bottomNavigation.selectedItemId = R.id.nav_upcoming
        }

        AdManager.loadBannerAd(this, binding.bannerAdContainer)
    }
}
