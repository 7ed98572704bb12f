package com.garvelor.appv2.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.garvelor.appv2.StoreItemsFragment

/**
 * StoreActivity's pages, one per store category, in the order of its tab titles.
 */
class StorePagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    private val categories = listOf("Top Up", "Memberships", "FF Store")

    override fun getItemCount(): Int = categories.size

    override fun createFragment(position: Int): Fragment = StoreItemsFragment.newInstance(categories[position])
}
