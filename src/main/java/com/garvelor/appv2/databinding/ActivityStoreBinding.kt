/*
 * Inflates the store screen and exposes its views as typed fields. These are the top bar with its
 * back button, coin balance and orders button, the tab strip and pager, the ad container and the
 * bottom navigation.
 */
package com.garvelor.appv2.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.garvelor.appv2.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

/** View binding for activity_store.xml (hand-written in place of the generator's). */
class ActivityStoreBinding private constructor(val root: LinearLayout) {
    val topBar: LinearLayout = root.findViewById(R.id.top_bar)
    val btnBack: ImageButton = root.findViewById(R.id.btn_back)
    val tvCoinBalance: TextView = root.findViewById(R.id.tv_coin_balance)
    val btnMyOrders: MaterialButton = root.findViewById(R.id.btn_my_orders)
    val tabLayout: TabLayout = root.findViewById(R.id.tab_layout)
    val viewPager: ViewPager2 = root.findViewById(R.id.view_pager)
    val bannerAdContainer: FrameLayout = root.findViewById(R.id.banner_ad_container)
    val bottomNavigation: BottomNavigationView = root.findViewById(R.id.bottom_navigation)

    companion object {
        // The root must be a LinearLayout and is inflated without a parent. It is not attached
        // anywhere here, so it only appears once the caller adds it to a window or view.
        fun inflate(inflater: LayoutInflater) =
            ActivityStoreBinding(inflater.inflate(R.layout.activity_store, null, false) as LinearLayout)
    }
}
