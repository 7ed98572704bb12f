/*
 * Shows a list of referrals in a RecyclerView, one row per referral, with the referred user's
 * initial and name, the reward coins, whether that user has joined a paid match, and the claim
 * state. onCreateViewHolder inflates the row layout, and the holder looks up its views once.
 * onBindViewHolder then fills them from the referral at that position. The adapter never changes
 * the list or calls any notify method itself. Claiming only passes the tapped referral to the
 * supplied callback.
 */
package com.garvelor.appv2

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Each item is shown exactly as given, and the callback runs only for rows that can be claimed.
 */
class ReferralAdapter(
    private val referrals: List<Referral>,
    private val onClaimClickListener: (Referral) -> Unit
) : RecyclerView.Adapter<ReferralAdapter.ReferralViewHolder>() {

    /**
     * The view lookups run once per inflated row rather than on every bind.
     */
    class ReferralViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userInitial: TextView = itemView.findViewById(R.id.text_user_initial)
        val referredUserName: TextView = itemView.findViewById(R.id.text_referred_user_name)
        val rewardCoins: TextView = itemView.findViewById(R.id.text_reward_coins)
        val matchStatus: TextView = itemView.findViewById(R.id.text_match_status)
        val claimStatus: TextView = itemView.findViewById(R.id.text_claim_status)
        val claimButton: Button = itemView.findViewById(R.id.button_claim_reward)
        val claimedStatus: TextView = itemView.findViewById(R.id.text_claimed_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReferralViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_referral, parent, false)
        return ReferralViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReferralViewHolder, position: Int) {
        val referral = referrals[position]

        // The first character is uppercased, so "zed" shows "Z". An empty name gives null from
        // firstOrNull and falls back to "?".
        holder.userInitial.text = referral.referredUserName.firstOrNull()?.uppercase() ?: "?"
        holder.referredUserName.text = referral.referredUserName
        // The value is shown with a leading plus, so 50 reads "+50".
        holder.rewardCoins.text = "+${referral.rewardCoins}"

        // Match status
        if (referral.hasPaidMatchJoined) {
            holder.matchStatus.text = "Match Joined"
            holder.matchStatus.setTextColor(Color.parseColor("#4CAF50"))
        } else {
            holder.matchStatus.text = "No Match Yet"
            holder.matchStatus.setTextColor(Color.parseColor("#FF5252"))
        }

        // Reset click listener to avoid duplicates
        holder.claimButton.setOnClickListener(null)

        // Claim status & button visibility logic
        when {
            // The claimed check comes first, so a referral that is both claimed and match-joined
            // shows as claimed and gets no active button.
            referral.isClaimed -> {
                // Already claimed - Show green "REWARD CLAIMED" status
                holder.claimButton.visibility = View.GONE
                // Every branch sets the visibility of both the button and the claimed label,
                // because holders are recycled and would otherwise keep a previous row's state.
                holder.claimedStatus.visibility = View.VISIBLE
                holder.claimedStatus.text = "REWARD CLAIMED"
                holder.claimStatus.text = "Claimed"
                holder.claimStatus.setTextColor(Color.parseColor("#00E676"))
            }
            // This branch is reached only for unclaimed referrals whose user has joined a paid
            // match.
            referral.hasPaidMatchJoined -> {
                // Eligible - Show enabled claim button
                holder.claimButton.visibility = View.VISIBLE
                holder.claimedStatus.visibility = View.GONE
                holder.claimButton.text = "CLAIM REWARD"
                holder.claimButton.isEnabled = true
                holder.claimButton.alpha = 1.0f
                holder.claimStatus.text = "Ready to Claim"
                holder.claimStatus.setTextColor(Color.parseColor("#FFD700"))
                // The lambda captures this row's referral. The listener was cleared just before
                // the when, so the other two branches leave the button with no listener.
                holder.claimButton.setOnClickListener { onClaimClickListener(referral) }
            }
            else -> {
                // Not eligible yet - Show disabled/waiting
                holder.claimButton.visibility = View.VISIBLE
                holder.claimedStatus.visibility = View.GONE
                holder.claimButton.text = "WAITING FOR MATCH"
                // The button is disabled and dimmed to half opacity while the referral waits for a
                // match.
                holder.claimButton.isEnabled = false
                holder.claimButton.alpha = 0.5f
                holder.claimStatus.text = "Waiting"
                holder.claimStatus.setTextColor(Color.parseColor("#FF9800"))
            }
        }
    }

    /**
     * The item count follows the list passed in at construction.
     */
    override fun getItemCount(): Int = referrals.size
}
