/*
 * Holds the main screen's inflated layout along with direct references to its named child views.
 * An activity can inflate it once and then reach each view without repeated lookups. The private
 * constructor leaves inflate as the only way to build it.
 */
package com.garvelor.appv2.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.garvelor.appv2.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton

/** View binding for activity_main.xml (hand-written in place of the generator's). */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    /**
     * Each lookup runs once, at construction. An id missing from the layout, or a view of another
     * type, makes building the binding fail at once rather than at first use.
     */
    val topBar: LinearLayout = root.findViewById(R.id.top_bar)
    val alertsButton: MaterialButton = root.findViewById(R.id.alerts_button)
    val notificationIndicator: TextView = root.findViewById(R.id.notification_indicator)
    val logoutButton: MaterialButton = root.findViewById(R.id.logout_button)
    val imageSlider: ViewPager2 = root.findViewById(R.id.image_slider)
    val notificationText: TextView = root.findViewById(R.id.notification_text)
    val gameModesRecyclerView: RecyclerView = root.findViewById(R.id.game_modes_recycler_view)
    val bannerAdContainer: FrameLayout = root.findViewById(R.id.banner_ad_container)
    val bottomNavigation: BottomNavigationView = root.findViewById(R.id.bottom_navigation)

    companion object {
        // Nothing is attached here, so layout attributes on the root element are ignored until the
        // caller attaches it. The cast assumes that root is a LinearLayout.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
