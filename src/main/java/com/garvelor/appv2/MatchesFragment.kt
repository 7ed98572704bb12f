/*
 * Shows one Firestore match collection for a game card (upcoming matches, ongoing matches or
 * results), and runs the paid join flow for upcoming matches. The collection path from the
 * arguments decides the adapter, the sort order, the model class used when parsing, and the
 * empty-state text. A live snapshot listener feeds parsed documents to the adapter and keeps the
 * spinner up for at least MIN_LOAD_DELAY. Joining goes profile check, then balance check, then
 * slot picking, then either the solo path or the team dialog, and ends in a Firestore transaction
 * that deducts the fee and creates one participant document per claimed slot. The listener, both
 * dialogs and the binding are released in onDestroyView, and every async callback first checks
 * isAdded.
 */
package com.garvelor.appv2

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.adapters.FullResultAdapter
import com.garvelor.appv2.adapters.MatchesAdapter
import com.garvelor.appv2.adapters.OngoingMatchesAdapter
import com.garvelor.appv2.adapters.ResultCardAdapter
import com.garvelor.appv2.adapters.SlotAdapter
import com.garvelor.appv2.databinding.DialogSlotSelectionBinding
import com.garvelor.appv2.databinding.DialogTeamJoiningBinding
import com.garvelor.appv2.databinding.FragmentMatchesBinding
import com.garvelor.appv2.models.OngoingMatch
import com.garvelor.appv2.models.RankedPlayerResult
import com.garvelor.appv2.models.ResultMatch
import com.garvelor.appv2.models.UpcomingMatch
import com.garvelor.appv2.utils.UserSessionManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Transaction
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Fragment built through newInstance so both arguments survive recreation. The binding, the
 * listener and both dialog references live only between onCreateView and onDestroyView.
 */
class MatchesFragment : Fragment() {

    /**
     * Shortest time in milliseconds that the loading spinner stays up after fetchMatches starts.
     * It is compared against loadStartTime.
     */
    private val MIN_LOAD_DELAY: Long = 2000
    /**
     * Set by fetchMatches just before the listener is attached. Each snapshot measures its elapsed
     * time from here, so snapshots arriving later than MIN_LOAD_DELAY after the start are shown at
     * once.
     */
    private var loadStartTime: Long = 0L

    /**
     * Non-null only between onCreateView and onDestroyView. Async callbacks use showLoading and
     * updateUI, which check this field, instead of reading binding directly.
     */
    private var _binding: FragmentMatchesBinding? = null
    /**
     * Throws if read after onDestroyView. Code that may run late must check isAdded or _binding
     * first.
     */
    private val binding get() = _binding!!

    /**
     * Firestore document id under game_cards. It is used as the parent of the match collection, of
     * the participant subcollections and of the room-details read.
     */
    private var gameCardId: String? = null
    /**
     * One of "upcoming_matches", "ongoing_matches" or "match_results". Any other value leaves the
     * list without an adapter, and every document parses to null.
     */
    private var matchCollectionPath: String? = null

    /**
     * Only the adapter that matches matchCollectionPath is created. The other two stay null, so
     * every use goes through a safe call.
     */
    private var matchesAdapter: MatchesAdapter? = null
    private var ongoingMatchesAdapter: OngoingMatchesAdapter? = null
    private var resultCardAdapter: ResultCardAdapter? = null
    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth

    // Kept so they can be dismissed in onDestroyView
    private var slotSelectionDialog: AlertDialog? = null
    private var teamInfoDialog: AlertDialog? = null

    /**
     * Registration of the live snapshot query. It is removed before a new one is attached and
     * again in onDestroyView, so no snapshot reaches a destroyed view.
     */
    private var matchListener: ListenerRegistration? = null

    private val dateTimeFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault())

    companion object {
        private const val ARG_GAME_CARD_ID = "GAME_CARD_ID"
        private const val ARG_MATCH_COLLECTION_PATH = "MATCH_COLLECTION_PATH"

        // Stores both values in the arguments Bundle, which the system restores when it recreates
        // the fragment. onCreate reads them back.
        @JvmStatic
        fun newInstance(gameCardId: String, matchCollectionPath: String): MatchesFragment {
            val fragment = MatchesFragment()
            val args = Bundle()
            args.putString(ARG_GAME_CARD_ID, gameCardId)
            args.putString(ARG_MATCH_COLLECTION_PATH, matchCollectionPath)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Reads the arguments before any view exists. If a key is missing its field stays null, and
     * fetchMatches then shows the invalid-data message.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            gameCardId = it.getString(ARG_GAME_CARD_ID)
            matchCollectionPath = it.getString(ARG_MATCH_COLLECTION_PATH)
        }
        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMatchesBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The adapter must be set before fetchMatches, because the snapshot callback hands items to
     * whichever adapter field setupRecyclerView filled. The banner is loaded only if the layout
     * has the container and an activity is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        fetchMatches()
        view.findViewById<FrameLayout>(R.id.banner_ad_container)?.let { adContainer ->
            activity?.let { activity ->
                AdManager.loadBannerAd(activity, adContainer)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Picks the adapter by collection path. An unknown path leaves the RecyclerView without an
     * adapter.
     */
    private fun setupRecyclerView() {
        binding.matchesRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        when (matchCollectionPath) {
            "upcoming_matches" -> setupUpcomingAdapter()
            "ongoing_matches" -> setupOngoingAdapter()
            "match_results" -> setupResultAdapter()
        }
    }

    /**
     * Attaches a realtime Firestore query whose callback can run many times: once for the first
     * load and again on every remote change. Each run parses the documents, pushes them to the
     * adapter, then finishes the display, delayed if needed.
     */
    private fun fetchMatches() {
        // Without both ids there is no query to build, so the empty view shows an error instead.
        if (gameCardId == null || matchCollectionPath == null) {
            updateUI(true, "Error: Invalid match data")
            return
        }

        // Reset state before attaching a new listener
        matchListener?.remove()
        // Any previous listener has just been removed, so only one registration is live. The clock
        // restarts for the minimum-spinner rule.
        loadStartTime = System.currentTimeMillis() // Note the time!

        // The list and the empty view are both hidden, so only the spinner shows until
        // finalizeContentDisplay runs.
        showLoading(true)
        binding.matchesRecyclerView.visibility = View.GONE
        binding.emptyView.visibility = View.GONE

        // Ongoing matches sort newest-created first, results sort by most recent lastUpdated, and
        // upcoming matches sort by matchTime ascending so the soonest is on top. Firestore orderBy
        // leaves out documents that lack the chosen field.
        val orderByField: String
        val sortDirection: Query.Direction

        if (matchCollectionPath == "ongoing_matches") {
            orderByField = "createdTime"
            sortDirection = Query.Direction.DESCENDING
        } else if (matchCollectionPath == "match_results") {
            orderByField = "lastUpdated"
            sortDirection = Query.Direction.DESCENDING
        } else {
            orderByField = "matchTime"
            sortDirection = if (matchCollectionPath == "upcoming_matches") Query.Direction.ASCENDING else Query.Direction.DESCENDING
        }

        // The callback runs on the main thread. It can fire after the view is gone, which is why
        // it checks isAdded before touching anything.
        matchListener = db.collection("game_cards").document(gameCardId!!)
            .collection(matchCollectionPath!!)
            .orderBy(orderByField, sortDirection)
            .addSnapshotListener { snapshot, error ->

                // Safety check: If fragment is gone or finishing, STOP.
                if (!isAdded) return@addSnapshotListener

                // A listener error ends this registration's updates. The spinner is dropped and
                // the empty view shows a network message.
                if (error != null) {
                    showLoading(false) // Turn off spinner if error
                    updateUI(true, "Failed to load matches in real-time. Check network.")
                    Log.e("MatchesFragment", "Error listening for matches", error)
                    return@addSnapshotListener
                }

                // A null snapshot gives an empty list. toObject can throw when a field's stored
                // type does not match the model, so each document is parsed inside its own try and
                // a bad one is logged and skipped without dropping the rest.
                val items = snapshot?.documents?.mapNotNull { doc ->
                    try {
                        // The Firestore document id is copied into the model's id, because later
                        // reads such as participants and room details address the match by it.
                        when (matchCollectionPath) {
                            "upcoming_matches" -> doc.toObject(UpcomingMatch::class.java)
                                ?.apply { id = doc.id }
                            "ongoing_matches" -> doc.toObject(OngoingMatch::class.java)
                                ?.apply { id = doc.id }
                            "match_results" -> doc.toObject(ResultMatch::class.java)
                                ?.apply { id = doc.id }
                            else -> null
                        }
                    } catch (e: Exception) {
                        Log.e("MatchesFragment", "Error parsing match: ${doc.id} in $matchCollectionPath", e)
                        null
                    }
                } ?: emptyList()

                // Hand the parsed list to the adapter for the current collection
                when (matchCollectionPath) {
                    "upcoming_matches" -> matchesAdapter?.updateMatches(items.filterIsInstance<UpcomingMatch>())
                    "ongoing_matches" -> ongoingMatchesAdapter?.updateMatches(items.filterIsInstance<OngoingMatch>())
                    "match_results" -> resultCardAdapter?.updateMatches(items.filterIsInstance<ResultMatch>())
                }

                // Example: a snapshot 500 ms after loadStartTime gives a delayNeeded of 2000 − 500
                // = 1500, so the display is posted 1500 ms later. A snapshot at 2600 ms gives −600
                // and is shown at once.
                val timeElapsed = System.currentTimeMillis() - loadStartTime
                val delayNeeded = MIN_LOAD_DELAY - timeElapsed

                // The adapter already holds the new items. Only the switch from spinner to list or
                // empty view waits.
                if (delayNeeded > 0) {
                    // If load was too fast, wait the remaining time so user reads the text
                    Handler(Looper.getMainLooper()).postDelayed({
                        finalizeContentDisplay(items.isEmpty())
                    }, delayNeeded)
                } else {
                    // If load was slow (> 2 seconds), show immediately
                    finalizeContentDisplay(items.isEmpty())
                }
            }
    }

    /**
     * Chooses between the list and the empty view. The choice rests on the count of parsed items,
     * so documents that failed to parse count as missing.
     */
    private fun finalizeContentDisplay(isEmpty: Boolean) {
        // Double check fragment attachment before updating UI
        if (!isAdded) return

        showLoading(false)
        if (isEmpty) {
            // The path with underscores turned into spaces, for example "upcoming_matches" becomes
            // "No upcoming matches found".
            updateUI(true, "No ${matchCollectionPath?.replace('_', ' ')} found \uD83D\uDC40")
        } else {
            updateUI(false)
        }
    }

    // --- Setup Adapters (Include all 3 lambdas: Entry, Details, Room Details) ---
    private fun setupUpcomingAdapter() {
        // The three callbacks are, in order: join (starts the profile and balance checks), details
        // (opens MatchInfoActivity with the match and game card id) and room details (opens the
        // bottom sheet).
        matchesAdapter = MatchesAdapter(
            requireContext(),
            emptyList(),
            gameCardId,
            { match -> checkBalanceAndShowSlotDialog(match) }, // Entry
            { match ->
                // MatchInfo
                val intent = Intent(requireContext(), MatchInfoActivity::class.java)
                // The whole match object is passed as an extra, so UpcomingMatch must be a type
                // the Intent can carry, such as Parcelable or Serializable.
                intent.putExtra("MATCH_DATA", match)
                intent.putExtra("GAME_CARD_ID", gameCardId)
                startActivity(intent)
            },
            { match ->
                // Room Details
                showRoomDetailsBottomSheet(match)
            }
        )
        binding.matchesRecyclerView.adapter = matchesAdapter
    }

    private fun setupOngoingAdapter() {
        // Ongoing cards get no click callbacks from this fragment.
        ongoingMatchesAdapter = OngoingMatchesAdapter(emptyList())
        binding.matchesRecyclerView.adapter = ongoingMatchesAdapter
    }

    private fun setupResultAdapter() {
        // Tapping a result card opens the full ranking sheet.
        resultCardAdapter = ResultCardAdapter(
            emptyList(),
            { match -> showFullResultBottomSheet(match) }
        )
        binding.matchesRecyclerView.adapter = resultCardAdapter
    }

    // -------------------------------------------------------------------------
    // Full result sheet (results are stored as a map keyed by rank)
    // -------------------------------------------------------------------------
    private fun showFullResultBottomSheet(match: ResultMatch) {
        // Builds a one-off bottom sheet that lists the ranking, with the rows made from the
        // results map.
        if (!isAdded) return

        val view = LayoutInflater.from(requireContext()).inflate(R.layout.bottom_sheet_full_result, null)
        val bottomSheetDialog = BottomSheetDialog(requireContext())
        bottomSheetDialog.setContentView(view)

        val rvFullResult = view.findViewById<RecyclerView>(R.id.rv_full_result_list)
        // Filled from the map entries. Entries whose key does not parse as an integer are logged
        // and left out.
        val resultList = mutableListOf<RankedPlayerResult>()

        // Iterate through the map entries: rank key -> player result entry
        match.results.forEach { (rankKey, playerResult) ->
            try {
                // The map key is a string like "1", "2", "3"
                val rank = rankKey.toInt()

                // Create your RankedPlayerResult object
                val rankedResult = RankedPlayerResult(rank, playerResult)
                resultList.add(rankedResult)
            } catch (e: NumberFormatException) {
                Log.e("MatchesFragment", "Invalid rank key in results map: $rankKey", e)
            }
        }

        // Sort the list numerically (rank 1, 2, 3...)
        val sortedList = resultList.sortedBy { it.rank }

        // Sorting by the parsed Int gives numeric order. Keys "1", "10", "2" come out as ranks 1,
        // 2, 10, not in string order.
        if (rvFullResult != null) {
            // Pass the sorted list to your adapter
            val adapter = FullResultAdapter(sortedList)
            rvFullResult.layoutManager = LinearLayoutManager(requireContext())
            rvFullResult.adapter = adapter
        } else {
            Log.e("MatchesFragment", "rv_full_result_list not found in layout!")
        }

        bottomSheetDialog.show()
    }

    // -------------------------------------------------------------------------
    // Check Profile -> Then Balance
    // -------------------------------------------------------------------------
    private fun checkBalanceAndShowSlotDialog(match: UpcomingMatch) {
        // First step of the join flow: confirm the stored profile has an in-game name and UID
        // before any balance or slot work.
        val context = requireContext()
        // The session's user id is used as the Firestore users document id throughout the join
        // flow. FirebaseAuth is not consulted here.
        val userId = UserSessionManager.getUserId(context)

        if (userId == null) {
            showToast("Please login first.")
            return
        }

        // The fragment's spinner covers the profile read. Both listeners hide it again, after
        // checking isAdded.
        showLoading(true)
        db.collection("users").document(userId).get()
            .addOnSuccessListener { userDoc ->
                if (!isAdded) return@addOnSuccessListener
                showLoading(false)

                if (!userDoc.exists()) {
                    showToast("Error: Could not find user profile.")
                    return@addOnSuccessListener
                }

                // Check if profile is complete
                val ign = userDoc.getString("inGameName")
                val uid = userDoc.getString("inGameUid")

                // An empty string counts as missing, the same as null. The dialog is pre-filled
                // with whichever value does exist.
                if (ign.isNullOrEmpty() || uid.isNullOrEmpty()) {
                    // Profile incomplete -> Show Popup
                    showCompleteProfileDialog(userId, ign, uid, match)
                } else {
                    // Profile OK -> Check Balance
                    proceedToBalanceCheck(userId, match, userDoc)
                }

            }
            .addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                showLoading(false)
                showToast("Error checking profile: ${e.message}")
                Log.e("ProfileCheck", "Error fetching user document", e)
            }
    }

    // Dialog to update IGN/UID if missing
    private fun showCompleteProfileDialog(
        userId: String,
        existingIgn: String?,
        existingUid: String?,
        match: UpcomingMatch
    ) {
        // Collects the in-game name and UID, writes them to the user document, then reads the
        // document again and resumes the balance check with the fresh copy.
        if (!isAdded) return
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_complete_profile, null)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val etIgn = view.findViewById<TextInputEditText>(R.id.et_ign)
        val etUid = view.findViewById<TextInputEditText>(R.id.et_game_uid)
        val btnSave = view.findViewById<MaterialButton>(R.id.btn_save_profile)
        val tvError = view.findViewById<TextView>(R.id.tv_profile_error)

        // Only non-null values are pre-filled. An empty string is the same as leaving the field
        // blank.
        if (existingIgn != null) etIgn.setText(existingIgn)
        if (existingUid != null) etUid.setText(existingUid)

        btnSave.setOnClickListener {
            val ign = etIgn.text.toString().trim()
            val uid = etUid.text.toString().trim()

            // The name is checked before the UID, so only the first missing field's message shows
            // at a time.
            if (ign.isEmpty()) {
                tvError.text = "Please enter your In-Game Name"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            if (uid.isEmpty()) {
                tvError.text = "Please enter your In-Game UID"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }

            // Save to Firestore
            btnSave.isEnabled = false
            // The button stays disabled while the write is pending, which prevents a second update
            // from a double tap. The failure listener restores it.
            btnSave.text = "Saving..."
            tvError.visibility = View.GONE

            val updates = hashMapOf<String, Any>(
                "inGameName" to ign,
                "inGameUid" to uid
            )

            // update() merges only these two fields and fails if the user document does not exist.
            db.collection("users").document(userId).update(updates)
                .addOnSuccessListener {
                    if (!isAdded) return@addOnSuccessListener
                    // The dialog closes before the re-read. If the re-read finds no document, the
                    // flow stops with no message.
                    dialog.dismiss()
                    showToast("Profile updated! \u2705")
                    // Refresh user doc to proceed
                    showLoading(true)
                    db.collection("users").document(userId).get()
                        .addOnSuccessListener { updatedDoc ->
                            if (!isAdded) return@addOnSuccessListener
                            showLoading(false)
                            if(updatedDoc.exists()) proceedToBalanceCheck(userId, match, updatedDoc)
                        }
                        .addOnFailureListener {
                            if (!isAdded) return@addOnFailureListener
                            showLoading(false)
                            showToast("Error: ${it.message}")
                        }
                }
                .addOnFailureListener {
                    if (!isAdded) return@addOnFailureListener
                    // Puts the button back into its clickable state with the fixed label "SAVE &
                    // CONTINUE", whatever the layout showed before.
                    btnSave.isEnabled = true
                    btnSave.text = "SAVE & CONTINUE"
                    tvError.text = "Failed to save: ${it.message}"
                    tvError.visibility = View.VISIBLE
                }
        }
        dialog.show()
    }

    // Players in one team of the match's type
    private fun teamSizeOf(match: UpcomingMatch) = when (match.matchType.uppercase()) {
        "SOLO" -> 1
        "DUO" -> 2
        "SQUAD" -> 4
        else -> 1
    }

    /**
     * teamSizeOf maps SOLO to 1, DUO to 2 and SQUAD to 4, without regard to case, and any other
     * type to 1. The fee uses entryFeeMultiplier when it is positive, otherwise the team size.
     */
    private fun proceedToBalanceCheck(userId: String, match: UpcomingMatch, userDoc: DocumentSnapshot){
        val teamSize = teamSizeOf(match)
        // In PER_TEAM mode a whole team occupies a single slot
        val slotsNeeded = if (match.slotMode == "PER_TEAM" && teamSize > 1) 1 else teamSize
        // Example: a SQUAD match with slotMode PER_TEAM, entryFee 20 and multiplier 0 gives
        // slotsNeeded 1, finalMultiplier 4 and requiredFee 80. The same match with multiplier 2
        // costs 40.
        val entryFeeMultiplier = match.entryFeeMultiplier
        val finalMultiplier = if (entryFeeMultiplier > 0) entryFeeMultiplier else teamSize
        val requiredFee = match.entryFee.toLong() * finalMultiplier
        // A missing balance counts as 0. This check only gates the dialog; the transaction reads
        // the balance again and checks it before deducting.
        val balance: Long = userDoc.getLong("depositBalance") ?: 0L

        if (balance >= requiredFee) {
            showSlotSelectionDialog(match, slotsNeeded)
        } else {
            // Example: requiredFee 80 against a balance of 50 reports 30 more needed.
            val amountNeeded = requiredFee - balance
            showLowBalanceDialog(amountNeeded)
        }
    }

    /**
     * Tells the user the shortfall and offers a shortcut to the wallet screen.
     */
    private fun showLowBalanceDialog(needed: Long) {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_low_balance, null)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvMessage = view.findViewById<TextView>(R.id.tv_low_balance_message)
        val btnAddNow = view.findViewById<MaterialButton>(R.id.btn_add_now)

        tvMessage.text = "You need $needed more Diamonds \uD83D\uDC8E\nto join this match. Deposit now!"

        // The wallet receives FROM_MATCH_JOIN = true. The dialog is dismissed after the activity
        // starts.
        btnAddNow.setOnClickListener {
            val intent = Intent(requireContext(), WalletActivity::class.java)
            intent.putExtra("FROM_MATCH_JOIN", true)
            startActivity(intent)
            dialog.dismiss()
        }
        dialog.show()
    }
    /**
     * Loads the slots already taken, lets the user pick exactly slotsNeeded free ones, then sends
     * a SOLO match to the solo join and any other type to the team dialog.
     */
    private fun showSlotSelectionDialog(match: UpcomingMatch, slotsNeeded: Int) {
        if (gameCardId == null) {
            showToast("Error: Game ID missing")
            return
        }
        // Replaced on each SlotAdapter callback, so it holds exactly what the adapter currently
        // has selected.
        val selectedSlots = mutableSetOf<Int>()
        val dialogBinding = DialogSlotSelectionBinding.inflate(LayoutInflater.from(requireContext()))

        // Kept in a field so the solo join steps can find its button and error text, and so
        // onDestroyView can dismiss it.
        slotSelectionDialog = AlertDialog.Builder(requireContext()).setView(dialogBinding.root).create()
        slotSelectionDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        slotSelectionDialog?.setCancelable(true)
        slotSelectionDialog?.setCanceledOnTouchOutside(true)

        // Refresh the adapter item if the dialog is dismissed while processing
        slotSelectionDialog?.setOnDismissListener {
            // The submit button reads "Processing..." only after a valid submit. Dismissing at
            // that point rebinds the match row so its own button state is redrawn.
            val btn = slotSelectionDialog?.findViewById<Button>(R.id.btn_submit_joining)
            if(btn?.text == "Processing...") {
                matchesAdapter?.let {
                    val pos = it.getMatchPosition(match.id)
                    it.notifyItemChanged(pos)
                }
            }
        }

        dialogBinding.tvSlotDialogTitle.text = "Select $slotsNeeded Slot(s) for ${match.title}"
        dialogBinding.tvAvailableSlotsInfo.text = "Loading available slots..."
        dialogBinding.pbLoadingSlots.visibility = View.VISIBLE
        dialogBinding.rvSlots.visibility = View.GONE

        // The label depends on slotsNeeded, so a PER_TEAM match of any type, which needs one slot,
        // starts with the solo label.
        val buttonText = if (slotsNeeded > 1) "Submit Team Slots" else "Submit Solo Joining"
        dialogBinding.btnSubmitJoining.text = buttonText
        // Submit stays disabled until the slot adapter reports a full selection.
        dialogBinding.btnSubmitJoining.isEnabled = false
        dialogBinding.tvSlotErrorMessage.visibility = View.VISIBLE
        dialogBinding.tvSlotErrorMessage.text = "Selected 0/$slotsNeeded slots"

        // Each participant document carries a slotNumber field. Documents without a numeric one
        // are ignored when counting taken slots.
        db.collection("game_cards").document(gameCardId!!).collection("upcoming_matches").document(match.id).collection("participants")
            .get()
            .addOnSuccessListener { participantSnapshot ->
                if (!isAdded) return@addOnSuccessListener
                // The set removes duplicates, so two documents with the same slotNumber count as
                // one taken slot.
                val joinedSlots = participantSnapshot.documents.mapNotNull { (it.get("slotNumber") as? Number)?.toInt() }.toSet()
                // Example: totalPlayers 48 with 46 slots taken leaves 2. A squad needing 4 slots
                // then gets the "only 2 slots left" message, and the picker is not shown.
                val availableCount = match.totalPlayers - joinedSlots.size
                dialogBinding.tvAvailableSlotsInfo.text = "(${availableCount.coerceAtLeast(0)} slots available)"
                dialogBinding.pbLoadingSlots.visibility = View.GONE

                // The first branch requires a positive capacity, so a capacity of zero or less
                // always falls through to the "not set" message instead of a negative count.
                if (availableCount < slotsNeeded && match.totalPlayers > 0) {
                    dialogBinding.tvSlotErrorMessage.text = "Sorry, only $availableCount slots left. (Need $slotsNeeded)"
                    dialogBinding.tvSlotErrorMessage.visibility = View.VISIBLE
                    dialogBinding.btnSubmitJoining.isEnabled = false
                } else if (match.totalPlayers <= 0) {
                    dialogBinding.tvSlotErrorMessage.text = "Match capacity not set."
                    dialogBinding.tvSlotErrorMessage.visibility = View.VISIBLE
                    dialogBinding.btnSubmitJoining.isEnabled = false
                } else {
                    // The adapter is given capacity, taken slots and the required count. Its
                    // callback passes the full current selection each time, and submit is enabled
                    // only at an exact match.
                    val slotAdapter = SlotAdapter(match.totalPlayers, joinedSlots, slotsNeeded) { selected ->
                        selectedSlots.clear()
                        selectedSlots.addAll(selected)
                        dialogBinding.btnSubmitJoining.isEnabled = selectedSlots.size == slotsNeeded
                        dialogBinding.tvSlotErrorMessage.text = "Selected ${selectedSlots.size}/$slotsNeeded slots"
                    }
                    // Slots are laid out five per row.
                    dialogBinding.rvSlots.layoutManager = GridLayoutManager(requireContext(), 5)
                    dialogBinding.rvSlots.adapter = slotAdapter
                    dialogBinding.rvSlots.visibility = View.VISIBLE
                    dialogBinding.btnSubmitJoining.isEnabled = false
                }
            }
            .addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                Log.e("SlotDialog", "Error fetching participants", e)
                dialogBinding.pbLoadingSlots.visibility = View.GONE
                dialogBinding.tvAvailableSlotsInfo.text = "Error loading slots."
                dialogBinding.tvSlotErrorMessage.text = "Could not load slot information."
                dialogBinding.tvSlotErrorMessage.visibility = View.VISIBLE
                dialogBinding.btnSubmitJoining.isEnabled = false
            }

        // The count is checked again on click, because the button state is only as current as the
        // last adapter callback.
        dialogBinding.btnSubmitJoining.setOnClickListener {
            if (selectedSlots.size != slotsNeeded) {
                dialogBinding.tvSlotErrorMessage.text = "Please select exactly $slotsNeeded slots."
                dialogBinding.tvSlotErrorMessage.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // The "Processing..." text is what the dismiss listener and the later steps look for.
            it.isEnabled = false
            (it as Button).text = "Processing..."
            dialogBinding.tvSlotErrorMessage.visibility = View.GONE

            // For a SOLO match exactly one slot is selected, so first() is that slot. For team
            // types the slots go in ascending order, which gives the lowest slot number to the
            // leader.
            if (match.matchType.uppercase() == "SOLO") {
                fetchUserDetailsAndJoin(match, selectedSlots.first())
            } else {
                // The slot dialog closes before the team dialog opens. Because its button now
                // reads "Processing...", its dismiss listener rebinds the row.
                slotSelectionDialog?.dismiss()
                showTeamInfoDialog(match, selectedSlots.toList().sorted())
            }
        }
        slotSelectionDialog?.show()
    }

    // -------------------------------------------------------------------------
    // Solo join: fetch the user's details, then join
    // -------------------------------------------------------------------------
    private fun fetchUserDetailsAndJoin(match: UpcomingMatch, slotNumber: Int) {
        // Reads the full profile, including mobile, and builds the participant document for a solo
        // entry before the join checks.
        val userId = UserSessionManager.getUserId(requireContext())
        if (userId == null) {
            onFailureJoin(message = "User not logged in.", match = match)
            return
        }
        // The views are looked up through the dialog field. If the dialog is gone they are null,
        // and onFailureJoin skips them.
        val button = slotSelectionDialog?.findViewById<Button>(R.id.btn_submit_joining)
        val errorTv = slotSelectionDialog?.findViewById<TextView>(R.id.tv_slot_error_message)
        errorTv?.text = "Fetching your details..."
        errorTv?.visibility = View.VISIBLE

        db.collection("users").document(userId).get()
            .addOnSuccessListener { doc ->
                if (!isAdded) return@addOnSuccessListener
                if (doc.exists()) {
                    val ign = doc.getString("inGameName")
                    val uid = doc.getString("inGameUid")
                    val mobile = doc.getString("mobile") // Fetch Mobile

                    // All three fields must be non-empty. Mobile is stored under accountNumber in
                    // the participant document.
                    if (!ign.isNullOrEmpty() && !uid.isNullOrEmpty() && !mobile.isNullOrEmpty()) {
                        // joinTime is a server timestamp sentinel that Firestore fills in when the
                        // write commits. A solo entry is marked as its own leader with team name
                        // "SOLO".
                        val userDetails = hashMapOf<String, Any?>(
                            "ign" to ign,
                            "gameUid" to uid,
                            "accountNumber" to mobile, // Mapped Mobile -> accountNumber
                            "slotNumber" to slotNumber,
                            "joinTime" to FieldValue.serverTimestamp(),
                            "userId" to userId,
                            "teamName" to "SOLO",
                            "isLeader" to true
                        )
                        joinMatchWithDetails(match, slotNumber, userDetails)
                    } else {
                        showToast("Profile incomplete (IGN, Game UID, Mobile missing). Update profile.")
                        onFailureJoin(button, errorTv, "Profile incomplete.", match = match)
                    }
                } else {
                    showToast("Error fetching profile data.")
                    onFailureJoin(button, errorTv, "Profile not found.", match = match)
                }
            }
            .addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                Log.e("FetchUserDetails", "Error fetching user", e)
                showToast("Error fetching details: ${e.message}")
                onFailureJoin(button, errorTv, "Failed to fetch details.", e, match)
            }
    }

    /**
     * Before the transaction, rejects a user who already has a participant document with their
     * userId in this match.
     */
    private fun joinMatchWithDetails(
        match: UpcomingMatch,
        slotNumber: Int,
        participantDetails: HashMap<String, Any?>
    ) {
        if (gameCardId == null) {
            onFailureJoin(message = "Error: Game ID missing", match = match)
            return
        }
        val button = slotSelectionDialog?.findViewById<Button>(R.id.btn_submit_joining)
        val errorTextView = slotSelectionDialog?.findViewById<TextView>(R.id.tv_slot_error_message)
        // The user id is read back from the details map, so the document written and the balance
        // charged belong to the same user.
        val joiningUserId = participantDetails["userId"] as? String
        if (joiningUserId == null) {
            onFailureJoin(button, errorTextView, "User ID Error", match = match)
            return
        }
        // A solo entry claims one slot and is charged entryFee once.
        val slotAmount = match.entryFee.toLong()
        val participantsCollectionRef =
            db.collection("game_cards").document(gameCardId!!).collection("upcoming_matches")
                .document(match.id).collection("participants")
        val userDocRef = db.collection("users").document(joiningUserId)

        // This runs as a separate query before the transaction starts, since a client transaction
        // reads single documents, not queries.
        participantsCollectionRef.whereEqualTo("userId", joiningUserId).limit(1).get()
            .addOnSuccessListener { existingPlayerCheck ->
                if (!isAdded) return@addOnSuccessListener
                if (!existingPlayerCheck.isEmpty) {
                    onFailureJoin(
                        button,
                        errorTextView,
                        "Failed: You have already joined this match.",
                        match = match
                    )
                } else {
                    runJoinTransaction(
                        participantsCollectionRef,
                        userDocRef,
                        slotNumber,
                        slotAmount,
                        participantDetails,
                        button,
                        errorTextView,
                        match
                    )
                }
            }.addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                onFailureJoin(button, errorTextView, "Failed to verify previous entry.", e, match)
            }
    }

    /**
     * Atomically checks the balance, checks the slot is still free, deducts the fee and writes the
     * participant document. Participant documents are keyed by slot number, so two users can never
     * hold the same slot document.
     */
    private fun runJoinTransaction(
        participantsCollectionRef: CollectionReference,
        userDocRef: DocumentReference,
        slotNumber: Int,
        slotAmount: Long,
        participantDetails: HashMap<String, Any?>,
        button: Button?,
        errorTextView: TextView?,
        match: UpcomingMatch
    ) {
        // Document id is the slot number as a string, for example slot 7 is participants/7.
        val slotDocRef = participantsCollectionRef.document(slotNumber.toString())

        // Deduct the entry fee and claim the slot atomically
        Firebase.firestore.runTransaction(Transaction.Function<Void> { transaction ->
            val userSnapshot = transaction.get(userDocRef)
            // Both reads happen before either write, as Firestore transactions require. Firestore
            // may rerun this function if the documents change before commit.
            val balance = userSnapshot.getLong("depositBalance") ?: 0L
            // Throwing aborts the transaction with nothing written. The message prefix is matched
            // in the failure listener below.
            if (balance < slotAmount) {
                throw FirebaseFirestoreException(
                    "Insufficient balance. Required: $slotAmount, available: $balance",
                    FirebaseFirestoreException.Code.ABORTED
                )
            }
            // A participant document at this id means another join claimed the slot after the slot
            // dialog loaded.
            if (transaction.get(slotDocRef).exists()) {
                throw FirebaseFirestoreException(
                    "Slot $slotNumber was just taken. Please choose another.",
                    FirebaseFirestoreException.Code.ABORTED
                )
            }
            // Writes the balance computed from the balance read inside this transaction, not the
            // one from the earlier profile read.
            transaction.update(userDocRef, "depositBalance", balance - slotAmount)
            transaction.set(slotDocRef, participantDetails)
            // The function's Void result is null. Success carries no value.
            null
        })
            .addOnSuccessListener {
                // Success closes the slot dialog and marks the match as joined in the list.
                if (!isAdded) return@addOnSuccessListener
                showToast("Joined slot $slotNumber! Entry fee deducted.")
                slotSelectionDialog?.dismiss()
                matchesAdapter?.updateJoinedStatus(match.id, true)
                // The ad and the referral hook run only for a paid entry, that is, when slotAmount
                // is above 0.
                if (slotAmount > 0 && isAdded) {
                    AdManager.showInterstitialAd(requireActivity())
                    triggerReferralOnPaidMatchJoin() // Hook referral here
                }

            }
            .addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                Log.e("JoinMatch", "Transaction failed", e)
                // The user-facing text is chosen by matching the messages thrown inside the
                // transaction. Any other error, such as a network failure, falls to the generic
                // text.
                val message = when {
                    e.message?.startsWith("Insufficient balance") == true -> "Failed: Not enough balance."
                    e.message?.contains("Slot ") == true && e.message?.contains("was just taken") == true -> "Failed: ${e.message}"
                    else -> "Failed to join: ${e.message ?: "Unknown error"}"
                }
                onFailureJoin(button, errorTextView, message, match = match)
            }
    }

    /**
     * Shared failure handler for the solo path. It shows a toast, restores the submit button and
     * error text when given, logs any exception, and rebinds the match row.
     */
    private fun onFailureJoin(button: Button? = null, errorTextView: TextView? = null, message: String = "Failed to join", e: Exception? = null, match: UpcomingMatch? = null) {
        if (!isAdded) return
        // The exception text is appended unless it repeats the message or the message already
        // carries "Failed:". Example: "Failed to fetch details." with exception text "timeout"
        // becomes "Failed to fetch details.: timeout".
        val logMessage = if (e != null && e.message != message && !message.contains("Failed:")) "$message: ${e.message}" else message
        showToast(logMessage)
        if (button != null) {
            button.isEnabled = true
            // Reset to original text based on match type
            val btnText = if(match?.matchType?.uppercase() == "DUO" || match?.matchType?.uppercase() == "SQUAD") "Submit Team Slots" else "Submit Solo Joining"
            // DUO and SQUAD get the team label and every other type gets the solo label.
            button.text = btnText
        }
        if (errorTextView != null) {
            errorTextView.text = message
            errorTextView.visibility = View.VISIBLE
        }
        if (e != null) {
            Log.e("JoinMatch", message, e)
        }

        // Ensure button resets for adapter too
        match?.let {
            // Rebinding the match row lets it redraw its own join button.
            matchesAdapter?.let { adapter ->
                adapter.notifyItemChanged(adapter.getMatchPosition(it.id))
            }
        }
    }

    // -------------------------------------------------------------------------
    // Team info dialog (pre-fills the leader's details)
    // -------------------------------------------------------------------------
    private fun showTeamInfoDialog(match: UpcomingMatch, selectedSlots: List<Int>) {
        // Collects the team name and each teammate's in-game name and UID, and pre-fills the
        // leader from their profile. Submitting passes the sorted slots and the teammate list on
        // to the duplicate check and the team transaction.
        if (!isAdded) return
        // The leader is the session user. Their profile fields are read again inside the team
        // transaction.
        val currentUserId = UserSessionManager.getUserId(requireContext())
        if (currentUserId == null) {
            showToast("User not logged in.")
            return
        }

        val dialogBinding =
            DialogTeamJoiningBinding.inflate(LayoutInflater.from(requireContext()))
        // Not cancelable, so back presses and outside taps do not close it. It closes on success,
        // or when onDestroyView dismisses it.
        teamInfoDialog = AlertDialog.Builder(requireContext()).setView(dialogBinding.root).create()
        teamInfoDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        teamInfoDialog?.setCancelable(false)

        // Refresh the adapter item if the dialog is dismissed while processing
        teamInfoDialog?.setOnDismissListener {
            // Same rule as the slot dialog: a dismiss while "Processing..." is shown rebinds the
            // match row.
            val btn = teamInfoDialog?.findViewById<Button>(R.id.btn_submit_team)
            if(btn?.text == "Processing...") {
                matchesAdapter?.let {
                    val pos = it.getMatchPosition(match.id)
                    it.notifyItemChanged(pos)
                }
            }
        }

        // A PER_TEAM team holds one slot, so the player count comes from the match type.
        val playerCount = teamSizeOf(match)
        // Example title: "Enter Your SQUAD Team Details (Slots: 3)" for a PER_TEAM squad that
        // holds one slot.
        dialogBinding.tvTeamDialogTitle.text =
            "Enter Your ${match.matchType.uppercase()} Team Details (Slots: ${
                selectedSlots.joinToString(", ")
            })"

        // Starts from an empty container, so the child count equals the teammate rows added below.
        dialogBinding.layoutTeammates.removeAllViews()

        // Show loading before fetching
        dialogBinding.pbTeamLoading.visibility = View.VISIBLE
        // The form and submit stay hidden until the leader's profile has loaded and passed its
        // checks.
        dialogBinding.layoutTeamDetails.visibility = View.GONE
        dialogBinding.btnSubmitTeam.isEnabled = false
        dialogBinding.tvTeamError.visibility = View.GONE

        // Fetch the leader's profile
        db.collection("users").document(currentUserId).get()
            .addOnSuccessListener { userDoc ->
                if (!isAdded) return@addOnSuccessListener
                // The leader needs in-game name, UID and mobile. A missing one is reported in the
                // dialog, and the form stays usable so the message can be read.
                if (userDoc.exists()) {
                    val leaderIgn = userDoc.getString("inGameName")
                    val leaderUid = userDoc.getString("inGameUid")
                    val leaderMobile = userDoc.getString("mobile")
                    if (leaderIgn.isNullOrEmpty() || leaderUid.isNullOrEmpty()) {
                        onFailureTeamJoin(
                            dialogBinding,
                            "Error: Your profile is incomplete. Please update your In-Game Name and UID first."
                        )
                        return@addOnSuccessListener
                    }
                    if (leaderMobile.isNullOrEmpty()) {
                        onFailureTeamJoin(
                            dialogBinding,
                            "Error: Your mobile number is missing. Please update your profile."
                        )
                        return@addOnSuccessListener
                    }

                    // Pre-fill the fields
                    dialogBinding.etLeaderIgn.setText(leaderIgn)
                    // These fields only display the profile values. On submit the leader's data
                    // comes from the user document read in the transaction.
                    dialogBinding.etLeaderUid.setText(leaderUid)

                    // Show the fields
                    dialogBinding.pbTeamLoading.visibility = View.GONE
                    // Enabled only here, after a valid profile load, so submit cannot run before
                    // the leader's details are known.
                    dialogBinding.layoutTeamDetails.visibility = View.VISIBLE
                    dialogBinding.btnSubmitTeam.isEnabled = true

                    // Add teammate fields
                    val inflater = LayoutInflater.from(requireContext())
                    // One input row per teammate, labelled from Player 2 up. A SQUAD gets rows for
                    // Players 2 to 4, and SOLO or an unknown type gets none.
                    for (i in 1 until playerCount) {
                        val teammateView = inflater.inflate(
                            R.layout.item_teammate_input,
                            dialogBinding.layoutTeammates,
                            false
                        )
                        val playerLabel = teammateView.findViewById<TextView>(R.id.tv_player_label)
                        playerLabel?.text = "Player ${i + 1}"
                        dialogBinding.layoutTeammates.addView(teammateView)
                    }

                } else {
                    onFailureTeamJoin(dialogBinding, "Error: Your profile not found.")
                }
            }
            .addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                onFailureTeamJoin(dialogBinding, "Error fetching your profile: ${e.message}")
            }

        // Submit Team Button Logic
        dialogBinding.btnSubmitTeam.setOnClickListener {
            // Validation stops at the first empty field and reports it with onFailureTeamJoin,
            // which shows the form again.
            val teamName = dialogBinding.etTeamName.text.toString().trim()
            if (teamName.isEmpty()) {
                onFailureTeamJoin(dialogBinding, "Please enter a Team Name.")
                return@setOnClickListener
            }

            // Built in the same order as the rows, so entry 0 is Player 2.
            val participantsList = mutableListOf<Map<String, String>>()
            for (i in 0 until dialogBinding.layoutTeammates.childCount) {
                val view = dialogBinding.layoutTeammates.getChildAt(i)
                val ign = view.findViewById<TextInputEditText>(R.id.et_teammate_ign)?.text?.toString()
                    ?.trim() ?: ""
                val uid =
                    view.findViewById<TextInputEditText>(R.id.et_teammate_uid)?.text?.toString()?.trim() ?: ""

                // The row index is offset by 2 because row 0 is labelled Player 2.
                if (ign.isEmpty()) {
                    onFailureTeamJoin(
                        dialogBinding,
                        "Please enter In-Game Name for Player ${i + 2}."
                    )
                    return@setOnClickListener
                }
                if (uid.isEmpty()) {
                    onFailureTeamJoin(
                        dialogBinding,
                        "Please enter Game UID for Player ${i + 2}."
                    )
                    return@setOnClickListener
                }
                participantsList.add(mapOf("ign" to ign, "gameUid" to uid))
            }

            // Hides the form and disables submit while the duplicate check and transaction run.
            onLoadingTeamJoin(dialogBinding, "Joining team...")
            joinTeamMatchDirectly(
                match,
                selectedSlots,
                teamName,
                participantsList,
                dialogBinding
            )
        }
        teamInfoDialog?.show()
    }

    /**
     * Works out the team fee, then rejects a leader who already has a participant document in this
     * match before running the team transaction.
     */
    private fun joinTeamMatchDirectly(
        match: UpcomingMatch,
        slots: List<Int>,
        teamName: String,
        teammateDetails: List<Map<String, String>>,
        dialogBinding: DialogTeamJoiningBinding
    ) {

        if (gameCardId == null) {
            onFailureTeamJoin(dialogBinding, "Error: Game ID missing.")
            return
        }
        val leaderUserId = UserSessionManager.getUserId(requireContext())
        if (leaderUserId == null) {
            onFailureTeamJoin(dialogBinding, "User not logged in.")
            return
        }
        // Only the leader's balance is read and charged, for the whole team.
        val userRef = db.collection("users").document(leaderUserId)
        // Example: a SQUAD has three teammate rows, so playerCount is 4 whether the team holds one
        // slot or four.
        val playerCount = teammateDetails.size + 1 // the leader and each teammate, whatever slots they hold
        val entryFeeMultiplier = match.entryFeeMultiplier
        // Example: a DUO with entryFee 25 and multiplier 0 costs 25 × 2 = 50. With multiplier 3 it
        // costs 75.
        val finalMultiplier = if (entryFeeMultiplier > 0) entryFeeMultiplier else playerCount
        val entryFeePerSlot = match.entryFee.toLong()
        val totalTeamFee = entryFeePerSlot * finalMultiplier
        val participantRef =
            db.collection("game_cards").document(gameCardId!!).collection("upcoming_matches")
                .document(match.id)
                .collection("participants")
        // Only the leader's participant document carries userId, since teammate documents store
        // leaderUserId instead.
        participantRef.whereEqualTo("userId", leaderUserId).limit(1).get()
            .addOnSuccessListener { existingPlayerCheck ->
                if (!isAdded) return@addOnSuccessListener
                // An existing entry by the leader stops the join before any money moves.
                if (!existingPlayerCheck.isEmpty) {
                    onFailureTeamJoin(
                        dialogBinding,
                        "Failed: You have already joined this match."
                    )
                } else {
                    runTeamJoinTransaction(
                        participantRef, userRef, leaderUserId, slots,
                        totalTeamFee, teamName, teammateDetails, dialogBinding, match
                    )
                }
            }.addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                onFailureTeamJoin(dialogBinding, "Error checking existing players: ${e.message}")
            }
    }

    /**
     * Atomically checks the leader's balance and every selected slot, then deducts the team fee
     * once and writes one participant document per slot.
     */
    private fun runTeamJoinTransaction(
        participantRef: CollectionReference,
        userRef: DocumentReference,
        leaderUserId: String,
        slots: List<Int>,
        totalTeamFee: Long,
        teamName: String,
        teammateDetails: List<Map<String, String>>,
        dialogBinding: DialogTeamJoiningBinding,
        match: UpcomingMatch
    ) {
        // Deduct the team fee and claim every selected slot atomically
        Firebase.firestore.runTransaction(Transaction.Function<Void> { transaction ->
            val leaderSnapshot = transaction.get(userRef)
            // Read inside the transaction, so the deduction is based on the balance at commit
            // time.
            val balance = leaderSnapshot.getLong("depositBalance") ?: 0L
            // Throwing aborts with no writes. The failure listener matches the "Insufficient
            // balance" prefix.
            if (balance < totalTeamFee) {
                throw FirebaseFirestoreException(
                    "Insufficient balance. Required: $totalTeamFee, available: $balance",
                    FirebaseFirestoreException.Code.ABORTED
                )
            }
            // Slot ids are the slot numbers as strings, the same scheme as the solo join.
            val slotRefs = slots.map { participantRef.document(it.toString()) }
            // Every slot is read before any write, because Firestore transactions reject reads
            // after writes. One taken slot aborts the whole team.
            slotRefs.forEachIndexed { index, slotRef ->
                if (transaction.get(slotRef).exists()) {
                    throw FirebaseFirestoreException(
                        "Slot ${slots[index]} was just taken. Please choose another.",
                        FirebaseFirestoreException.Code.ABORTED
                    )
                }
            }
            // A single deduction covers the whole team, whatever the number of slots.
            transaction.update(userRef, "depositBalance", balance - totalTeamFee)
            // Slots arrive sorted ascending, so the leader gets the lowest number. The teammate
            // for slot index i is teammateDetails[i − 1].
            slotRefs.forEachIndexed { index, slotRef ->
                // First slot holds the leader, the rest hold the teammates in order
                val memberData = if (index == 0) {
                    // The leader's name, UID and mobile come from the snapshot read in this
                    // transaction. teammates keeps the members with no slot of their own: for a
                    // PER_TEAM squad, drop(0) keeps all three, and for a four-slot squad, drop(3)
                    // keeps none.
                    hashMapOf<String, Any?>(
                        "ign" to leaderSnapshot.getString("inGameName"),
                        "gameUid" to leaderSnapshot.getString("inGameUid"),
                        "accountNumber" to leaderSnapshot.getString("mobile"),
                        "slotNumber" to slots[index],
                        "joinTime" to FieldValue.serverTimestamp(),
                        "userId" to leaderUserId,
                        "teamName" to teamName,
                        "isLeader" to true,
                        "teammates" to teammateDetails.drop(slots.size - 1) // those with no slot of their own (PER_TEAM)
                    )
                } else {
                    // With fewer teammates than remaining slots, getOrNull yields null and the
                    // slot is written with empty name and UID.
                    val teammate = teammateDetails.getOrNull(index - 1)
                    hashMapOf<String, Any?>(
                        "ign" to (teammate?.get("ign") ?: ""),
                        "gameUid" to (teammate?.get("gameUid") ?: ""),
                        "slotNumber" to slots[index],
                        "joinTime" to FieldValue.serverTimestamp(),
                        "leaderUserId" to leaderUserId,
                        "teamName" to teamName,
                        "isLeader" to false
                    )
                }
                // set() replaces the whole document at this slot id.
                transaction.set(slotRef, memberData)
            }
            // Null is the Void result. All queued writes commit together or not at all.
            null
        }).addOnSuccessListener {
            // Success closes the team dialog and marks the match as joined. The slot dialog is
            // already closed at this point.
            if (!isAdded) return@addOnSuccessListener
            showToast("Team '$teamName' joined successfully! Slots: ${slots.joinToString(", ")}")
            teamInfoDialog?.dismiss()
            matchesAdapter?.updateJoinedStatus(match.id, true)
            // The ad and the referral hook run only when a fee was actually charged.
            if (totalTeamFee > 0 && isAdded) {
                AdManager.showInterstitialAd(requireActivity())
                triggerReferralOnPaidMatchJoin() // Hook referral here
            }
        }.addOnFailureListener { e ->
            if (!isAdded) return@addOnFailureListener
            Log.e("TeamJoin", "Transaction failed", e)
            // Both expected abort messages are shown in full behind "Failed:". Other errors get a
            // generic prefix.
            val message = when {
                e.message?.startsWith("Insufficient balance") == true -> "Failed: ${e.message}"
                e.message?.contains("Slot ") == true && e.message?.contains("was just taken") == true -> "Failed: ${e.message}"
                else -> "Failed to join: ${e.message ?: "Unknown error"}"
            }
            onFailureTeamJoin(dialogBinding, message)
        }
    }

    // --- UI Helper Functions for Team Joining Dialog ---
    private fun onLoadingTeamJoin(dialogBinding: DialogTeamJoiningBinding, message: String) {
        // Uses black text, so the loading message reads differently from error messages.
        if (!isAdded) return
        dialogBinding.pbTeamLoading.visibility = View.VISIBLE
        dialogBinding.tvTeamError.text = message
        dialogBinding.tvTeamError.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.black
            )
        )
        dialogBinding.tvTeamError.visibility = View.VISIBLE
        dialogBinding.btnSubmitTeam.isEnabled = false
        dialogBinding.layoutTeamDetails.visibility =
            View.GONE // Hide form while loading/submitting
    }

    /**
     * Shows an error in the error colour. With the default keepLoading false it hides the spinner
     * and shows the form and submit button again, so the user can correct and retry.
     */
    private fun onFailureTeamJoin(
        dialogBinding: DialogTeamJoiningBinding,
        message: String,
        keepLoading: Boolean = false
    ) {
        if (!isAdded) return
        // keepLoading true leaves the spinner on, the form hidden and submit disabled.
        dialogBinding.pbTeamLoading.visibility = if (keepLoading) View.VISIBLE else View.GONE
        dialogBinding.tvTeamError.text = message
        dialogBinding.tvTeamError.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.design_default_color_error
            )
        )
        dialogBinding.tvTeamError.visibility = View.VISIBLE
        dialogBinding.btnSubmitTeam.isEnabled = !keepLoading
        dialogBinding.layoutTeamDetails.visibility =
            if (keepLoading) View.GONE else View.VISIBLE // Show form again on error
    }

    /**
     * Does nothing after the view is destroyed, so late Firestore callbacks can call it without
     * checking the binding.
     */
    private fun showLoading(isLoading: Boolean) {
        if (_binding == null) return
        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * isEmpty true shows the empty view with the message. false shows the list and sets the empty
     * text to "".
     */
    private fun updateUI(isEmpty: Boolean, message: String = "") {
        if (_binding == null) return
        binding.matchesRecyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
        binding.emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        binding.emptyText.text = message
    }

    /**
     * Uses the nullable context, so calling it after detach shows nothing instead of throwing.
     */
    private fun showToast(message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * After a paid join, marks the user's first paid match once and flags their entry in the
     * referrer's myReferrals subcollection. It touches no views.
     */
    private fun triggerReferralOnPaidMatchJoin() {
        // Must be called while attached, because requireContext throws otherwise. Both callers
        // check isAdded first.
        val userId = UserSessionManager.getUserId(requireContext()) ?: return

        db.collection("users").document(userId).get()
            .addOnSuccessListener { userDoc ->
                if (!userDoc.exists()) return@addOnSuccessListener

                // Stops for users already marked. A missing field counts as not done.
                val alreadyDone = userDoc.getBoolean("firstPaidMatchDone") ?: false
                if (alreadyDone) return@addOnSuccessListener

                // A missing or empty referredBy, or the literal "none", ends the hook with nothing
                // written.
                val referredByCode = userDoc.getString("referredBy") ?: "none"
                if (referredByCode == "none" || referredByCode.isEmpty()) return@addOnSuccessListener

                // This write is not awaited and its result is not checked. It is issued before the
                // referrer lookup starts.
                db.collection("users").document(userId)
                    .update("firstPaidMatchDone", true)

                // At most one user is taken as the referrer. No match ends the hook quietly.
                db.collection("users")
                    .whereEqualTo("myReferCode", referredByCode)
                    .limit(1)
                    .get()
                    .addOnSuccessListener { referrerSnap ->
                        if (referrerSnap.isEmpty) return@addOnSuccessListener
                        val referrerDoc = referrerSnap.documents.first()
                        // The referrer's document is addressed by their accountNumber field, or by
                        // the found document's id if that field is missing.
                        val referrerAccountNumber = referrerDoc.getString("accountNumber") ?: referrerDoc.id

                        // update() fails if the myReferrals entry for this user does not exist.
                        // The failure is only logged.
                        db.collection("users")
                            .document(referrerAccountNumber)
                            .collection("myReferrals")
                            .document(userId)
                            .update("hasPaidMatchJoined", true)
                            .addOnSuccessListener {
                                Log.d("Referral", "Referral trigger: hasPaidMatchJoined set for $userId")
                            }
                            .addOnFailureListener { e ->
                                Log.e("Referral", "Failed to update referral entry", e)
                            }
                    }
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the registration first stops snapshots that would otherwise reach a null
        // binding.
        matchListener?.remove()
        matchListener = null
        // Detaching the adapter stops its timers and pending banner loads; views are kept, not recycled.
        _binding?.matchesRecyclerView?.swapAdapter(null, false)
        // Dismissing here keeps the dialogs from outliving the view. Clearing the fields stops
        // later lookups through them from finding their views.
        slotSelectionDialog?.dismiss()
        slotSelectionDialog = null
        teamInfoDialog?.dismiss()
        teamInfoDialog = null
        // Cleared last, because the adapter swap above still reads the binding.
        _binding = null
    }

    /**
     * Opens a sheet that reads the match document again and shows its room id and password, with
     * copy buttons.
     */
    private fun showRoomDetailsBottomSheet(match: UpcomingMatch) {
        // Unlike the other checks this also rejects an empty id, which could not name a document.
        if (gameCardId.isNullOrEmpty()) {
            showToast("Error: Game ID not found")
            return
        }
        val inflater = LayoutInflater.from(requireContext())
        val dialogView = inflater.inflate(R.layout.dialog_room_details, null)
        val bottomSheetDialog = BottomSheetDialog(requireContext())
        bottomSheetDialog.setContentView(dialogView)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvMatchTitle)
        val tvRoomId = dialogView.findViewById<TextView>(R.id.tvRoomId)
        val tvRoomPass = dialogView.findViewById<TextView>(R.id.tvRoomPass)
        val btnCopyId = dialogView.findViewById<ImageView>(R.id.btnCopyRoomId)
        val btnCopyPass = dialogView.findViewById<ImageView>(R.id.btnCopyRoomPass)

        // The fetched values replace these placeholders when the read finishes, which may be after
        // the sheet is already shown.
        tvTitle.text = match.title
        tvRoomId.text = "Room ID: Fetching..."
        tvRoomPass.text = "Room Pass: Fetching..."
        // Copying stays off and dimmed until real values arrive.
        btnCopyId.isEnabled = false
        btnCopyPass.isEnabled = false
        btnCopyId.alpha = 0.5f
        btnCopyPass.alpha = 0.5f

        // A direct read, not the listed model, so values added after the list loaded are shown.
        db.collection("game_cards").document(gameCardId!!).collection("upcoming_matches")
            .document(match.id)
            .get()
            .addOnSuccessListener { doc ->
                if (!isAdded) return@addOnSuccessListener
                if (doc.exists()) {
                    val fetchedRoomId = doc.getString("roomId")
                    val fetchedRoomPass = doc.getString("roomPass")
                    // Both values must be present and non-empty, and an id stored as the text
                    // "null" is treated as missing. Otherwise the sheet shows "Coming soon" and
                    // copying stays disabled.
                    if (!fetchedRoomId.isNullOrEmpty() && !fetchedRoomPass.isNullOrEmpty() && fetchedRoomId != "null") {
                        tvRoomId.text = "Room ID: $fetchedRoomId"
                        tvRoomPass.text = "Room Pass: $fetchedRoomPass"
                        btnCopyId.isEnabled = true
                        btnCopyPass.isEnabled = true
                        btnCopyId.alpha = 1.0f
                        btnCopyPass.alpha = 1.0f

                        // The click handlers capture the fetched values, so they copy exactly what
                        // is displayed.
                        btnCopyId.setOnClickListener {
                            copyToClipboard("RoomID", fetchedRoomId)
                            showToast("Room ID Copied!")
                        }
                        btnCopyPass.setOnClickListener {
                            copyToClipboard("RoomPass", fetchedRoomPass)
                            showToast("Password Copied!")
                        }
                    } else {
                        tvRoomId.text = "Room ID: Coming soon"
                        tvRoomPass.text = "Room Pass: Coming soon"
                    }
                } else {
                    // A missing match document is shown as an error, unlike missing room fields,
                    // which show "Coming soon".
                    tvRoomId.text = "Room ID: Error"
                    tvRoomPass.text = "Room Pass: Error"
                    showToast("Error: Could not find match details.")
                }
            }
            .addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                tvRoomId.text = "Room ID: Error"
                tvRoomPass.text = "Room Pass: Error"
                showToast("Error: ${e.message}")
            }
        bottomSheetDialog.show()
    }


    /**
     * Puts plain text on the system clipboard under the given label. If there is no context or no
     * clipboard service, nothing happens.
     */
    private fun copyToClipboard(label: String, text: String) {
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard?.setPrimaryClip(clip)
    }
}
