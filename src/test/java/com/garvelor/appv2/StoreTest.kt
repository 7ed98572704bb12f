/*
 * Robolectric tests for StoreActivity's category tabs and buy flow, and for
 * MyStoreRequestsActivity's list of the user's orders. They seed store_items, store_requests and
 * user documents, then drive the screens by view id. The helpers lay out a RecyclerView so every
 * adapter row gets a view holder, then read text from those rows.
 */
package com.garvelor.appv2

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class StoreTest : AppTest() {

    /**
     * Measuring and laying out at 1080x1920 makes the list bind its view holders; without it
     * findViewHolderForAdapterPosition gives null and the !! fails. Only rows that fit in that
     * area get holders, which the short lists here do.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Finds a tab's page fragment by the tag "f" plus its position, for example "f1" for the
     * second tab. That page must already have been created.
     */
    private fun page(store: StoreActivity, position: Int): List<View> =
        rows(store.supportFragmentManager.findFragmentByTag("f$position")!!.requireView().findViewById(R.id.rv_store_items))

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Idles before reading result, because a task's result can only be read once the task has
     * completed.
     */
    private fun requests() = db.collection("store_requests").get().also { idle() }.result.documents.map { it.data!! }

    @Test
    fun buyingFilesAPendingRequestTakesThePriceAndShowsInMyOrders() {
        signIn("u1", mapOf("winningBalance" to 100L))
        put("store_items/a", mapOf("category" to "Top Up", "title" to "100 Diamonds", "price" to 60L))
        put("store_items/b", mapOf("category" to "Memberships", "title" to "Weekly", "price" to 30L))
        val store = launch<StoreActivity>()
        val tabs = store.findViewById<TabLayout>(R.id.tab_layout)
        // Two tabs come from the seeded categories, and a fixed "FF Store" tab follows them. That
        // third tab has no items, as page 2's empty list shows.
        assertEquals(listOf("Top Up", "Memberships", "FF Store"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals("100", store.findViewById<TextView>(R.id.tv_coin_balance).text.toString())
        assertEquals(listOf("Weekly"), page(store, 1).map { text(it, R.id.tv_item_title) })
        assertEquals(0, page(store, 2).size)

        val row = page(store, 0).single()
        assertEquals("100 Diamonds" to "60", text(row, R.id.tv_item_title) to text(row, R.id.tv_item_price))
        row.findViewById<View>(R.id.btn_buy).performClick(); idle()
        assertEquals("Order placed: 100 Diamonds", lastToast())
        // The balance drops by the price, 100 − 60 = 40, and one request is stored with status
        // Pending.
        assertEquals("40", store.findViewById<TextView>(R.id.tv_coin_balance).text.toString())
        val request = requests().single()
        assertEquals(listOf("u1", "100 Diamonds", 60L, "Pending"), listOf("userId", "itemTitle", "price", "status").map { request[it] })

        // A second buy of 60 against the remaining 40 is refused. The stored balance and the
        // number of requests stay unchanged.
        row.findViewById<View>(R.id.btn_buy).performClick(); idle()
        assertEquals("Failed: Insufficient balance.", lastToast())
        assertEquals(40L, doc("users/u1")!!["winningBalance"])
        assertEquals(1, requests().size)

        store.findViewById<View>(R.id.btn_my_orders).performClick()
        // Robolectric only records the activity that the My Orders click starts, so its intent is
        // launched here by hand.
        val orders = launch<MyStoreRequestsActivity>(nextStarted(store)!!)
        val order = rows(orders.findViewById(R.id.rv_store_requests)).single()
        assertEquals(listOf("100 Diamonds", "60", "Pending"), listOf(R.id.tv_item_title, R.id.tv_item_price, R.id.tv_status).map { text(order, it) })
        assertEquals(View.GONE, orders.findViewById<View>(R.id.tv_no_requests).visibility)
    }

    @Test
    fun myOrdersListsOnlyTheUsersOwnNewestFirstOrSaysThereAreNone() {
        signIn("u1")
        // With no requests stored yet, the empty-state text is visible.
        assertEquals(View.VISIBLE, launch<MyStoreRequestsActivity>().findViewById<View>(R.id.tv_no_requests).visibility)
        put("store_requests/a", mapOf("userId" to "u1", "itemTitle" to "Old", "timestamp" to Timestamp(Date(100_000L))))
        put("store_requests/b", mapOf("userId" to "u1", "itemTitle" to "New", "timestamp" to Timestamp(Date(200_000L))))
        // Request c belongs to u2 and must not appear. a and b are sorted by timestamp descending,
        // so New (200 s) comes before Old (100 s).
        put("store_requests/c", mapOf("userId" to "u2", "itemTitle" to "Other", "timestamp" to Timestamp(Date(300_000L))))
        val orders = launch<MyStoreRequestsActivity>()
        assertEquals(listOf("New", "Old"), rows(orders.findViewById(R.id.rv_store_requests)).map { text(it, R.id.tv_item_title) })
    }
}
