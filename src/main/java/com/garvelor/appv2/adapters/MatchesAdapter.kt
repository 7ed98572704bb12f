/*
 * Renders match cards in a RecyclerView and keeps each card's join button and slot counts in step
 * with Firestore. Each bind first fills the title, date, countdown and details. It then queries
 * the match's participants subcollection and rewrites the slots and button once the reply arrives,
 * but only if the holder still shows that match. The userJoinedStatus cache is filled by
 * fetchInitialJoinedStatus at construction and on updateMatches, and by updateJoinedStatus from
 * callers; each fill calls notifyItemChanged, which rebinds the card. Banner loads are delayed and
 * tracked per ImageView, and countdown timers are tracked per holder; both are cancelled on
 * recycle and on detach.
 */
package com.garvelor.appv2.adapters

import android.app.AlertDialog
import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garvelor.appv2.R
import com.garvelor.appv2.databinding.MatchItemBinding
import com.garvelor.appv2.models.UpcomingMatch
import com.garvelor.appv2.utils.UserSessionManager
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * When gameCardId is null or empty, no participant query runs and every card falls into the
 * non-fetch branch of onBindViewHolder.
 */
class MatchesAdapter(
    private val context: Context,
    private var matches: List<UpcomingMatch>,
    private val gameCardId: String?,
    private val onJoinClicked: (UpcomingMatch) -> Unit,
    private val onCardClicked: (UpcomingMatch) -> Unit,
    private val onRoomDetailsClicked: (UpcomingMatch) -> Unit
) : RecyclerView.Adapter<MatchesAdapter.MatchViewHolder>() {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Timers started by binds, keyed by match id; entries are only removed in
     * onDetachedFromRecyclerView, where all are cancelled at once.
     */
    private val timers = mutableMapOf<String, CountDownTimer>()
    /**
     * The pattern uses a 12-hour clock with an AM/PM marker, formatted in the device locale.
     */
    private val dateTimeFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault())
    /**
     * A missing key means "not yet known". Readers treat it as false, and a bind only queries
     * Firestore for matches whose key is missing.
     */
    private val userJoinedStatus = mutableMapOf<String, Boolean>()
    /**
     * Keyed by the banner view rather than by position, because a holder's binding is reused
     * across rebinds and the old pending load must be found and removed.
     */
    private val delayedLoadRunnables = mutableMapOf<ImageView, Runnable>()

    // ViewHolder class
    inner class MatchViewHolder(val binding: MatchItemBinding) : RecyclerView.ViewHolder(binding.root) {
        // Holds the timer from the latest bind so the next bind or a recycle can cancel it before
        // another starts.
        var countDownTimer: CountDownTimer? = null
    }

    /**
     * Property initializers above run before this block, so db, the cache and the matches list are
     * ready when the fetch starts.
     */
    init {
        fetchInitialJoinedStatus()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
        val binding = MatchItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MatchViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        // Guards against a position outside the current list, for example a bind arriving just
        // after updateMatches shrank it.
        if (position < 0 || position >= matches.size) return

        val match = matches[position]
        // May be null, in which case the per-bind join check is skipped and the cache decides the
        // button.
        val currentUserId = UserSessionManager.getUserId(context)
        val binding = holder.binding

        // Basic Match Info
        binding.matchTitle.text = match.title

        // Load Banner
        delayedLoadRunnables[binding.matchBanner]?.let { holder.itemView.removeCallbacks(it) }
        // Clears the previous bind's pending banner load so only the newest one can run on this
        // view.
        delayedLoadRunnables.remove(binding.matchBanner)
        // Shows the loading drawable at once so a recycled card never keeps the previous match's
        // banner during the delay.
        Glide.with(holder.itemView.context)
            .load(R.drawable.image_loading).into(binding.matchBanner)

        // Runs 1000 ms later and loads the real banner only if the holder still sits at the bound
        // position; otherwise the view keeps the loading image.
        val loadRunnable = Runnable {
            if (holder.adapterPosition == position) {
                Glide.with(holder.itemView.context)
                    .load(match.bannerUrl)
                    .placeholder(R.drawable.image_loading)
                    .error(R.drawable.placeholder)
                    .into(binding.matchBanner)
                delayedLoadRunnables.remove(binding.matchBanner)
            }
        }
        delayedLoadRunnables[binding.matchBanner] = loadRunnable
        holder.itemView.postDelayed(loadRunnable, 1000)

        // Timer Logic
        holder.countDownTimer?.cancel()
        val matchTime = match.matchTime
        var isTimeInFuture = false // Store if time allows join: ahead and still Upcoming

        if (matchTime != null) {
            val matchDate = matchTime.toDate()
            binding.matchDatetime.text = dateTimeFormat.format(matchDate)
            val currentTime = System.currentTimeMillis()
            val timeLeft = matchDate.time - currentTime
            // Both conditions must hold. A match 90 minutes ahead with status "upcoming" gives
            // true, while a future time with status "Ongoing" gives false.
            isTimeInFuture = timeLeft > 0 && match.status.equals("Upcoming", ignoreCase = true)

            if (isTimeInFuture) {
                binding.countdownTimer.visibility = View.VISIBLE
                // Counts down exactly the remaining time in one-second ticks, so onFinish fires at
                // the match start time.
                holder.countDownTimer = object : CountDownTimer(timeLeft, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // A holder no longer in the adapter reports NO_POSITION, so ticks stop
                        // writing into it.
                        if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                        // The total is split into fields. For example, 90061000 ms gives 1 day, 25
                        // % 24 = 1 hour, 1501 % 60 = 1 minute and 90061 % 60 = 1 second.
                        val days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished)
                        val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24
                        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
                        binding.countdownTimer.text = String.format(Locale.getDefault(), "%02d d %02d h %02d m %02d s", days, hours, minutes, seconds)
                    }
                    override fun onFinish() {
                        if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                        binding.countdownTimer.text = "Registration Closed"
                        // The button stays disabled unless the cache says the user joined, in
                        // which case it switches to room details.
                        val hasJoined = userJoinedStatus[match.id] ?: false
                        updateJoinButtonState(holder.binding, false, hasJoined, if(hasJoined)"ROOM DETAILS" else "CLOSED")
                    }
                }.start().also { timers[match.id] = it }
            } else {
                // Reached when the time has passed or the status is not Upcoming; the status text
                // takes precedence over the closed message.
                binding.countdownTimer.text = when {
                    match.status.equals("Ongoing", ignoreCase = true) -> "Match is Live!"
                    match.status.equals("Completed", ignoreCase = true) -> "Match Ended"
                    else -> "Registration Closed" // Covers timeLeft <= 0 and other non-Upcoming statuses
                }
                binding.countdownTimer.visibility = View.VISIBLE
            }
        } else {
            // isTimeInFuture stays false here, so join can never be enabled for a match without a
            // time.
            binding.matchDatetime.text = "Date not set"
            binding.countdownTimer.visibility = View.GONE
        }

        // Basic Match Details
        binding.prizePoolText.text = match.prizePool.toString()
        binding.perKillText.text = match.perKill.toString()
        binding.entryFeeText.text = match.entryFee.toString()
        binding.typeText.text = match.matchType
        binding.mapText.text = match.map

        // --- Initial UI State for Slots/Button (Before data fetch) ---
        binding.slotsLeftText.text = "Loading..."
        binding.slotsProgress.progress = 0
        // coerceAtLeast(1) keeps the progress max positive when totalPlayers is zero or negative.
        binding.slotsProgress.max = match.totalPlayers.coerceAtLeast(1) // Set initial max
        binding.slotsText.text = "" // Clear initially
        // The button stays disabled until the participant reply or the non-fetch branch sets its
        // real state.
        updateJoinButtonState(holder.binding, false, false, "Loading...") // Initial disabled/loading state

        // --- Fetch current participant count AND check join status ---
        if (!gameCardId.isNullOrEmpty() && match.id.isNotEmpty() && match.totalPlayers > 0) {
            val participantsRef = db.collection("game_cards").document(gameCardId)
                .collection("upcoming_matches").document(match.id)
                .collection("participants")

            // A late reply writes only into a holder that still shows this match.
            fun stillShown() = holder.adapterPosition == position && matches.getOrNull(position)?.id == match.id
            participantsRef.get()
                .addOnSuccessListener { participantsSnapshot ->
                    if (!stillShown()) return@addOnSuccessListener // Check if view still shows this match

                    // Counts every document in participants, one per entry.
                    val usersJoinedCount = participantsSnapshot.size()
                    // Can go negative if more participants exist than totalPlayers; the display
                    // clamps it with coerceAtLeast(0).
                    val spotsLeft = match.totalPlayers - usersJoinedCount
                    // Read at reply time, so a cache fill that landed during the query is used.
                    val hasCurrentUserJoined = userJoinedStatus[match.id] ?: false

                    // --- UPDATE SLOTS DISPLAY LOGIC ---
                    if (hasCurrentUserJoined) {
                        // Only users who have joined see the real count; others get the fixed text
                        // below.
                        binding.slotsProgress.progress = usersJoinedCount
                        binding.slotsText.text = "$usersJoinedCount/${match.totalPlayers}"
                        binding.slotsLeftText.text = "Only ${spotsLeft.coerceAtLeast(0)} spots left"
                    } else {
                        binding.slotsProgress.progress = 0
                        binding.slotsText.text = "? / ?"
                        // Set fixed text for non-joiners
                        binding.slotsLeftText.text = "\ud83d\udd25 FEW SLOTS LEFT"
                    }
                    // --- END UPDATE SLOTS DISPLAY LOGIC ---


                    // --- Update Button State ---
                    val canJoinNow = isTimeInFuture && usersJoinedCount < match.totalPlayers && !hasCurrentUserJoined

                    // The text follows a priority order. For example, a past match that is also
                    // full shows CLOSED, and a joined user always sees ROOM DETAILS.
                    updateJoinButtonState(
                        holder.binding,
                        canJoinNow, // Can join is only true if time is future, not joined, and slots left
                        hasCurrentUserJoined,
                        text = when {
                            hasCurrentUserJoined -> "ROOM DETAILS"
                            !isTimeInFuture -> "CLOSED" // Time check has priority
                            usersJoinedCount >= match.totalPlayers -> "SLOTS FULL"
                            else -> "JOIN"
                        }
                    )

                    // Check user status if not cached
                    if (currentUserId != null && !userJoinedStatus.containsKey(match.id)) {
                        // Runs only for an uncached match. The callback caches the result and
                        // redraws this card inline instead of calling notifyItemChanged.
                        checkIfUserJoined(currentUserId, gameCardId, match.id) { isJoined ->
                            if (stillShown()) {
                                userJoinedStatus[match.id] = isJoined

                                // --- Update UI AGAIN if user status was checked late ---
                                if (isJoined) {
                                    binding.slotsProgress.progress = usersJoinedCount
                                    binding.slotsText.text = "$usersJoinedCount/${match.totalPlayers}"
                                    binding.slotsLeftText.text = "Only ${spotsLeft.coerceAtLeast(0)} spots left"
                                } else {
                                    binding.slotsProgress.progress = 0
                                    binding.slotsText.text = "? / ?"
                                    binding.slotsLeftText.text = "\ud83d\udd25 FEW SLOTS LEFT"
                                }
                                // Same rule as canJoinNow, recomputed with the freshly queried
                                // join status.
                                val canJoinNowLate = isTimeInFuture && usersJoinedCount < match.totalPlayers && !isJoined
                                updateJoinButtonState(
                                    holder.binding,
                                    canJoinNowLate,
                                    isJoined,
                                    text = when {
                                        isJoined -> "ROOM DETAILS"
                                        !isTimeInFuture -> "CLOSED"
                                        usersJoinedCount >= match.totalPlayers -> "SLOTS FULL"
                                        else -> "JOIN"
                                    }
                                )
                            }
                        }
                    }
                }
                .addOnFailureListener { exception ->
                    if (stillShown()) {
                        // A failed count disables the button even for a joined user, since
                        // isJoined is passed as false.
                        binding.slotsLeftText.text = "Error loading spots"
                        binding.slotsText.text = "?"
                        updateJoinButtonState(holder.binding, false, false, "ERROR")
                    }
                    // Logged whether or not the holder still shows the match.
                    Log.e("MatchesAdapterSpots", "Failed to get count for ${match.id}", exception)
                }
        } else {
            // --- Handle cases where participants can't be fetched (no game card, no id or totalPlayers <= 0) ---
            val hasJoined = userJoinedStatus[match.id] ?: false
            // Without a query, the button can only show a closed-style state or room details for a
            // cached join.
            val buttonText = when {
                hasJoined -> "ROOM DETAILS" // Allow viewing details even if completed
                match.status.equals("Ongoing", ignoreCase = true) -> "LIVE"
                match.status.equals("Completed", ignoreCase = true) -> "ENDED"
                else -> "CLOSED" // Could be cancelled or other statuses
            }
            // isEnabledFlag is false, so the button is enabled only when the cache records a join.
            updateJoinButtonState(holder.binding, false, hasJoined, buttonText)

            // Update slots display based on joined status
            if (hasJoined) {
                // Showing final state for a match the user participated in
                binding.slotsProgress.progress = 0
                // A max of 1 with progress 0 draws an empty bar regardless of capacity.
                binding.slotsProgress.max = 1
                binding.slotsText.text = "-/-" // Indicate details unknown/not relevant now
                // Shows the capacity text only when totalPlayers is not positive; a missing game
                // card or id with positive capacity gets the error text.
                binding.slotsLeftText.text = if(match.totalPlayers <= 0) "Total Spots: N" else "Error loading spots"
            } else {
                // Showing state for non-participant of an ended/invalid match
                binding.slotsProgress.progress = 0
                binding.slotsProgress.max = 1
                binding.slotsText.text = "? / ?"
                binding.slotsLeftText.text = "\ud83d\udd25 FEW SLOTS LEFT" // Keep consistent message
            }
        }
        // --- End Fetch current participant count ---


        // Click Listeners
        binding.matchBanner.setOnClickListener {
            // Reads the list at the holder's current position rather than the match captured at
            // bind time, so a click after a list change uses the item now shown.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                val currentMatch = matches[holder.adapterPosition]
                onCardClicked(currentMatch)
            }
        }

        // Routing order: a joined user gets room details, an enabled button means join, and
        // anything else shows a toast.
        binding.joinButton.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                val currentMatch = matches[holder.adapterPosition]
                val currentUserJoined = userJoinedStatus[currentMatch.id] ?: false

                if (currentUserJoined) {
                    onRoomDetailsClicked(currentMatch)
                } else if (binding.joinButton.isEnabled) {
                    onJoinClicked(currentMatch)
                } else {
                    Toast.makeText(holder.itemView.context, when {
                        // isTimeInFuture is captured at bind time and is not changed by the
                        // timer's onFinish.
                        !isTimeInFuture -> "Registration is closed."
                        // Compares against the exact text set by updateJoinButtonState, so both
                        // strings must change together.
                        binding.joinButton.text == "SLOTS FULL" -> "Slots are full."
                        else -> "Cannot join at the moment."
                    }, Toast.LENGTH_SHORT).show()
                }
            }
        }

        binding.prizePoolLayout.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                // Prizes are taken from the current item at tap time, like the other listeners.
                showPrizeDetailsDialog(holder.itemView.context, matches[holder.adapterPosition].prizes)
            }
        }
    }

    // --- Helper Function to Update Join Button State ---
    // Takes enabled state, joined state, and text explicitly
    private fun updateJoinButtonState(binding: MatchItemBinding, isEnabledFlag: Boolean, isJoined: Boolean, text: String) {
        val context = binding.root.context
        // Enabled if explicitly true OR if already joined (to allow room details)
        binding.joinButton.isEnabled = isEnabledFlag || isJoined
        binding.joinButton.text = text
        // Adjust alpha based on the actual enabled state
        binding.joinButton.alpha = if (binding.joinButton.isEnabled) 1.0f else 0.5f

        // Color priority: joined first, then the explicit flag, then disabled. For example,
        // isJoined true with isEnabledFlag false gives the room-details color on an enabled
        // button.
        val colorResId = when {
            isJoined -> R.color.room_details_button     // Joined overrides enabled/disabled color
            isEnabledFlag -> R.color.join_button_enabled // Explicitly enabled
            else -> R.color.join_button_disabled       // Default to disabled otherwise
        }
        try {
            // Context.getColor throws if the resource id cannot be resolved; the catch then falls
            // back to light_black.
            binding.joinButton.setBackgroundColor(context.getColor(colorResId))
        } catch (e: Exception) {
            binding.joinButton.setBackgroundColor(context.getColor(R.color.light_black))
            Log.e("AdapterColor", "Color resource not found: $colorResId")
        }
    }


    // --- Separated User Check Logic ---
    private fun checkIfUserJoined(userId: String, gameId: String?, matchId: String, callback: (Boolean) -> Unit) {
        // Empty ids answer false at once, synchronously, without a query.
        if (userId.isEmpty() || gameId.isNullOrEmpty() || matchId.isEmpty()) {
            callback(false)
            return
        }
        // Uses the same participants path as the count query; limit(1) is enough because only
        // existence matters.
        db.collection("game_cards").document(gameId)
            .collection("upcoming_matches").document(matchId)
            .collection("participants")
            .whereEqualTo("userId", userId) // Efficiently checks only this user
            .limit(1)
            .get()
            .addOnSuccessListener { userSnapshot ->
                callback(!userSnapshot.isEmpty())
            }
            .addOnFailureListener { e ->
                // A failed query reports nothing, so no "not joined" is cached and the next bind asks again.
                Log.w("MatchesAdapter", "Failed to check joined status for match $matchId", e)
            }
    }

    // Called in init and whenever the match list is replaced
    private fun fetchInitialJoinedStatus() {
        // Without a user id the cache is left as it is and nothing is fetched.
        val currentUserId = UserSessionManager.getUserId(context)
        if (currentUserId == null) return
        // Clearing drops entries for matches that left the list, and every match is asked again.
        userJoinedStatus.clear() // Clear cache before fetching all
        matches.forEach { match ->
            if(match.id.isNotEmpty() && !gameCardId.isNullOrEmpty()){
                // One query per match. Each reply caches the result and notifies the item, and the
                // rebind then skips its own check because the key now exists.
                checkIfUserJoined(currentUserId, gameCardId, match.id) { isReallyJoined ->
                    userJoinedStatus[match.id] = isReallyJoined
                    // Find position and notify item update
                    val pos = matches.indexOfFirst { it.id == match.id }
                    if (pos != -1) {
                        notifyItemChanged(pos)
                    }
                }
            }
        }
    }

    override fun getItemCount() = matches.size

    fun updateMatches(newMatches: List<UpcomingMatch>) {
        // The fetch starts before the notify, but its replies are asynchronous, so the full rebind
        // runs first and shows the cached-or-false state.
        matches = newMatches
        fetchInitialJoinedStatus() // Re-fetch statuses for the new list
        notifyDataSetChanged() // Use notifyDataSetChanged when the list fully changes like this.
    }

    /**
     * Returns -1 when no match has that id.
     */
    fun getMatchPosition(matchId: String) = matches.indexOfFirst { it.id == matchId }

    fun updateJoinedStatus(matchId: String, joined: Boolean) {
        // Lets callers record a join or leave directly; the rebind then shows room details or join
        // without a query.
        userJoinedStatus[matchId] = joined
        getMatchPosition(matchId).takeIf { it != -1 }?.let { notifyItemChanged(it) }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cancels every timer tracked in the map; holders' own timers are cancelled as they are
        // recycled.
        timers.values.forEach { it.cancel() }
        timers.clear()
        Log.d("MatchesAdapter", "Timers cleared on detach.")
        // Removes pending banner loads so none runs against views after detach.
        delayedLoadRunnables.forEach { (imageView, runnable) -> imageView.removeCallbacks(runnable)}
        delayedLoadRunnables.clear()
    }

    override fun onViewRecycled(holder: MatchViewHolder) {
        super.onViewRecycled(holder)
        // Stops ticks into a holder that is about to show another match.
        holder.countDownTimer?.cancel()
        delayedLoadRunnables[holder.binding.matchBanner]?.let { holder.itemView.removeCallbacks(it) }
        delayedLoadRunnables.remove(holder.binding.matchBanner)
        // Cancels any in-flight Glide request for the banner and frees its image.
        Glide.with(holder.binding.matchBanner.context).clear(holder.binding.matchBanner)
    }


    private fun showPrizeDetailsDialog(context: Context, prizes: Map<String, String>) {
        // Inflated with a null root because AlertDialog.setView supplies the parent.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_prize_details, null)
        val dialogBuilder = AlertDialog.Builder(context).setView(dialogView)
        val alertDialog = dialogBuilder.create()
        // A transparent window background lets the layout's own background and shape show.
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val prizeDetailsContainer = dialogView.findViewById<LinearLayout>(R.id.prize_details_container)
        val dialogPrizeTitle = dialogView.findViewById<TextView>(R.id.dialog_prize_title)
        dialogPrizeTitle.text = "PRIZE POOL"

        // Each branch adds rows to the container of a freshly inflated view, so nothing carries
        // over between dialogs.
        if (prizes.isEmpty()){
            val textView = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 8, 0, 8) }
                text = "No prize details available."
                textSize = 16f
                setTextColor(context.resources.getColor(R.color.black, null))
                gravity = Gravity.CENTER_HORIZONTAL
            }
            prizeDetailsContainer.addView(textView)
        } else {
            var validPrizesCount = 0
            val numRegex = Regex("\\d+") // Regex to find numbers
            // The sort key is the first run of digits in the key, or 0 when there is none. For
            // example, "rank2" gives 2 and "rank10" gives 10, so 10 sorts after 2, unlike string
            // order; sortedBy is stable, so ties keep map order.
            prizes.entries.sortedBy { // Sort by extracting the number
                numRegex.find(it.key)?.value?.toIntOrNull() ?: 0
            }.forEach { (key, value) ->
                if ((value.toIntOrNull() ?: 0) > 0) { // Only show prizes > 0
                    val itemView = LayoutInflater.from(context).inflate(R.layout.item_prize_entry, prizeDetailsContainer, false)
                    val positionView = itemView.findViewById<TextView>(R.id.prize_position)
                    val amountView = itemView.findViewById<TextView>(R.id.prize_amount)

                    // Kotlin's uppercase() is locale-invariant, so keys display the same on every
                    // device locale.
                    positionView.text = "${key.uppercase()}:" // Capitalize key
                    amountView.text = value
                    prizeDetailsContainer.addView(itemView)
                    validPrizesCount++
                }
            }
            // If after filtering, no valid prizes remain
            if (validPrizesCount == 0) {
                // Fallback when every entry was filtered out, matching the empty-map message.
                val textView = TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, 8, 0, 8) }
                    text = "No prize details available."
                    textSize = 16f
                    setTextColor(context.resources.getColor(R.color.black, null))
                    gravity = Gravity.CENTER_HORIZONTAL
                }
                prizeDetailsContainer.addView(textView)
            }
        }
        // Shown only after all rows are added, so the dialog opens with its full content.
        alertDialog.show()
    }
}
