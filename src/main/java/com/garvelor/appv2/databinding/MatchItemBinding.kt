/*
 * Inflates one upcoming-match card and exposes its banner, title, date and countdown. It also
 * exposes the prize pool, per-kill and entry fee texts, the type and map labels, the slot progress
 * bar with its two slot texts, and the join button. The caller fills these for each match, and
 * this class holds no match data of its own.
 */
package com.garvelor.appv2.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.garvelor.appv2.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/** View binding for match_item.xml, the upcoming-match card (hand-written in place of the generator's). */
class MatchItemBinding private constructor(val root: MaterialCardView) {
    val matchBanner: ImageView = root.findViewById(R.id.match_banner)
    val matchTitle: TextView = root.findViewById(R.id.match_title)
    val matchDatetime: TextView = root.findViewById(R.id.match_datetime)
    val countdownTimer: TextView = root.findViewById(R.id.countdown_timer)
    val prizePoolLayout: LinearLayout = root.findViewById(R.id.prize_pool_layout)
    val prizePoolText: TextView = root.findViewById(R.id.prize_pool_text)
    val perKillText: TextView = root.findViewById(R.id.per_kill_text)
    val entryFeeText: TextView = root.findViewById(R.id.entry_fee_text)
    val typeText: TextView = root.findViewById(R.id.type_text)
    val mapText: TextView = root.findViewById(R.id.map_text)
    val slotsProgress: ProgressBar = root.findViewById(R.id.slots_progress)
    val slotsLeftText: TextView = root.findViewById(R.id.slots_left_text)
    val slotsText: TextView = root.findViewById(R.id.slots_text)
    val joinButton: MaterialButton = root.findViewById(R.id.join_button)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MatchItemBinding {
            // The root is created against parent, which gives it layout parameters, but it is not
            // attached. It is added to parent only when attachToParent is true and parent is
            // non-null, so a list adapter can pass false and leave attaching to the RecyclerView.
            val root = inflater.inflate(R.layout.match_item, parent, false) as MaterialCardView
            if (attachToParent) parent?.addView(root)
            return MatchItemBinding(root)
        }
    }
}
