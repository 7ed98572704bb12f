/*
 * Inflates the match info screen and exposes its typed views for the activity to fill. These are
 * the banner image and the rules text, the participant list with its loading spinner and empty
 * message, the toolbar and the ad container.
 */
package com.garvelor.appv2.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.R

/** View binding for activity_match_info.xml (hand-written in place of the generator's). */
class ActivityMatchInfoBinding private constructor(val root: LinearLayout) {
    /**
     * Every field is looked up once, when the binding is built. The declared type must match the
     * view in the layout, and the id must exist, or construction throws.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val ivMatchBannerDetail: ImageView = root.findViewById(R.id.iv_match_banner_detail)
    val tvMatchRules: TextView = root.findViewById(R.id.tv_match_rules)
    val pbLoadingParticipants: ProgressBar = root.findViewById(R.id.pb_loading_participants)
    val tvNoParticipants: TextView = root.findViewById(R.id.tv_no_participants)
    val rvParticipants: RecyclerView = root.findViewById(R.id.rv_participants)
    val bannerAdContainer: FrameLayout = root.findViewById(R.id.banner_ad_container)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMatchInfoBinding(inflater.inflate(R.layout.activity_match_info, null, false) as LinearLayout)
    }
}
