/*
 * Shows one match handed over in the intent: its banner image, its rules text and a list of
 * participants loaded from Firestore. onCreate reads the game card id and the match parcel, and
 * closes the screen if either is absent. Otherwise it sets up the toolbar, the banner and rules,
 * and the list, then starts the participant query, so the adapter already exists when the query's
 * callback fills it. Participants are read from the match's participants subcollection in slot
 * order. For any match type other than SOLO they are grouped into Team entries, followed by the
 * players without a team.
 */
package com.garvelor.appv2

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.garvelor.appv2.adapters.ParticipantsAdapter
import com.garvelor.appv2.databinding.ActivityMatchInfoBinding
import com.garvelor.appv2.models.Participant
import com.garvelor.appv2.models.Team
import com.garvelor.appv2.models.UpcomingMatch
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class MatchInfoActivity : BaseActivity() {

    private lateinit var binding: ActivityMatchInfoBinding
    private lateinit var db: FirebaseFirestore
    /**
     * Set once in onCreate; the later methods use match!! and rely on onCreate's null check having
     * passed.
     */
    private var match: UpcomingMatch? = null
    private var gameCardId: String? = null
    private lateinit var participantsAdapter: ParticipantsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMatchInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        db = FirebaseFirestore.getInstance()

        // --- Get data from Intent ---
        gameCardId = intent.getStringExtra("GAME_CARD_ID")
        
        // API 33 added the typed getParcelableExtra overload, so older versions fall back to the
        // deprecated untyped one.
        match = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("MATCH_DATA", UpcomingMatch::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("MATCH_DATA")
        }

        // Checking both values here is what lets setupUI, fetchParticipants and the query
        // callbacks dereference match and gameCardId with !! safely.
        if (match == null || gameCardId == null) {
            Log.e("MatchInfoActivity", "Error: Match data or Game Card ID missing.")
            Toast.makeText(this, "Error: Match data missing", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // --- Setup UI ---
        setupToolbar()
        setupUI()
        setupRecyclerView()

        // --- Load participants ---
        fetchParticipants()

        // --- Setup Ads ---
        AdManager.loadBannerAd(this, binding.bannerAdContainer)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = match?.title ?: "Match Details"
        // Routing the toolbar arrow through the back dispatcher makes it behave exactly like a
        // system back press.
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    private fun setupUI() {
        Glide.with(this)
            .load(match?.bannerUrl)
            .placeholder(R.drawable.lone_wolf_1)
            .error(R.drawable.battle_royale)
            .into(binding.ivMatchBannerDetail)

        // Replace literal \n (from Firestore string) with actual newline
        val formattedRules = match?.rules?.replace("\\n", "\n")

        // Both missing rules (null) and an empty string show the fallback text. A stored value
        // such as "Rule one\\nRule two" is shown on two lines.
        binding.tvMatchRules.text = if (formattedRules.isNullOrEmpty())
            "No rules available."
        else formattedRules
    }

    private fun setupRecyclerView() {
        // The list starts empty so the RecyclerView can be attached before the query returns;
        // fetchParticipants later fills it through updateData.
        participantsAdapter = ParticipantsAdapter(emptyList())
        binding.rvParticipants.layoutManager = LinearLayoutManager(this)
        binding.rvParticipants.adapter = participantsAdapter
    }

    private fun fetchParticipants() {
        // 1. Show a loading spinner
        binding.pbLoadingParticipants.visibility = View.VISIBLE
        // While loading, both the empty message and the list are hidden, so only the spinner
        // shows.
        binding.tvNoParticipants.visibility = View.GONE
        binding.rvParticipants.visibility = View.GONE

        // 2. Get the Match ID
        val matchId = match!!.id
        // An empty id cannot name a Firestore document, so the query is skipped and an error
        // message takes the list's place.
        if (matchId.isEmpty()) {
            binding.pbLoadingParticipants.visibility = View.GONE
            binding.tvNoParticipants.text = "Error: Invalid Match ID."
            binding.tvNoParticipants.visibility = View.VISIBLE
            Log.e("MatchInfoActivity", "Match ID is empty!")
            return
        }

        // 3. Query the participants of this match
        db.collection("game_cards")
            .document(gameCardId!!)
            .collection("upcoming_matches")
            .document(matchId)
            .collection("participants")
            .orderBy("slotNumber", Query.Direction.ASCENDING)
            .get()
            .addOnSuccessListener { documents ->
                // 4. Hide spinner, show content
                binding.pbLoadingParticipants.visibility = View.GONE

                // On an empty result the list stays hidden and only the message is shown.
                if (documents.isEmpty) {
                    binding.tvNoParticipants.visibility = View.VISIBLE
                    binding.tvNoParticipants.text = "No participants yet."
                    return@addOnSuccessListener
                }

                val participantList = mutableListOf<Participant>()
                // Manually map documents to avoid parsing crashes
                for (doc in documents.documents) {
                    // Each document is parsed in its own try block, so one malformed participant
                    // is logged and skipped instead of losing the whole list.
                    try {
                        val participant = doc.toObject(Participant::class.java)
                        if (participant != null) {
                            participantList.add(participant)
                        } else {
                            Log.w("MatchInfoActivity", "Failed to parse participant document: ${doc.id}")
                        }
                    } catch (e: Exception) {
                        Log.e("MatchInfoActivity", "Error parsing participant ${doc.id}", e)
                    }
                }


                // Now process the fetched list
                if (match!!.matchType.equals("SOLO", ignoreCase = true)) {
                    // --- SOLO MATCH LOGIC ---
                    // Just pass the list as-is.
                    participantsAdapter.updateData(participantList)

                } else {
                    // --- TEAM MATCH LOGIC ---
                    // 1. Split into participants with a team name vs. solo players
                    val (teamPlayers, soloPlayers) = participantList.partition {
                        // A participant counts as a team player only if its team name is non-empty
                        // and not "SOLO" in any case. For example, "Alpha" goes to teams, while
                        // null, "" or "solo" go to the solo list.
                        !it.teamName.isNullOrEmpty() && !it.teamName.equals("SOLO", ignoreCase = true)
                    }
                    // 2. Group the team players by their team name
                    val teams = teamPlayers.groupBy { it.teamName }
                        .map { Team(it.key, it.value) }
                    // 3. Combine the team objects with the solo player objects
                    val finalList = teams + soloPlayers

                    // groupBy keeps first-appearance order, so teams follow slot order, with solo
                    // players after them. For example, slot 1 Alpha, slot 2 solo and slot 3 Alpha
                    // give [Team(Alpha, [1, 3]), 2].
                    participantsAdapter.updateData(finalList)
                }

                // Make sure the RecyclerView is visible if it wasn't empty
                binding.rvParticipants.visibility = View.VISIBLE
            }
            .addOnFailureListener { exception ->
                // 5. Hide spinner, show error
                binding.pbLoadingParticipants.visibility = View.GONE
                // On failure the list stays hidden and the message slot shows the error, alongside
                // a log entry and a toast.
                binding.tvNoParticipants.text = "Error loading participants."
                binding.tvNoParticipants.visibility = View.VISIBLE
                Log.e("MatchInfoActivity", "Error fetching participants", exception)
                Toast.makeText(this, "Failed to load participants", Toast.LENGTH_SHORT).show()
            }
    }
}
