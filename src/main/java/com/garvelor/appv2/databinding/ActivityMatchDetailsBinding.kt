/*
 * Inflates the match details screen and keeps its toolbar, toolbar title and subtitle, banner ad
 * container and bottom navigation as typed fields for the activity to fill.
 */
package com.garvelor.appv2.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.garvelor.appv2.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/** View binding for activity_match_details.xml (hand-written in place of the generator's). */
class ActivityMatchDetailsBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val toolbarTitle: TextView = root.findViewById(R.id.toolbar_title)
    val toolbarSubtitle: TextView = root.findViewById(R.id.toolbar_subtitle)
    val bannerAdContainer: FrameLayout = root.findViewById(R.id.banner_ad_container)
    val bottomNavigation: BottomNavigationView = root.findViewById(R.id.bottom_navigation)

    companion object {
        // The cast throws ClassCastException if the layout's top element is not a LinearLayout.
        // The root is inflated without a parent and is not attached here.
        fun inflate(inflater: LayoutInflater) =
            ActivityMatchDetailsBinding(inflater.inflate(R.layout.activity_match_details, null, false) as LinearLayout)
    }
}
