/*
 * Robolectric tests for WalletActivity: balances and exchange rate, payment-ID top-ups, screenshot
 * deposits, withdrawals, conversion, coin sharing and the history tabs. Each test seeds documents,
 * then drives views by id, and the click helper idles so each assertion sees the results of the
 * async work. Tests that upload an image or send a push first start a LocalApiServer and point
 * app_controls/api_keys at its base URL. The server is stopped after every test.
 */
package com.garvelor.appv2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Date

class WalletTest : AppTest() {

    /**
     * There is one server per test instance. stop after a test that never started it does nothing,
     * because its server field is then still null.
     */
    private val server = LocalApiServer()

    @After
    fun stopServer() = server.stop()

    private fun startServer() {
        // Stores the key document with both service URLs on the local server, so uploads and
        // pushes reach it and can be inspected afterwards.
        val base = server.start()
        put("app_controls/api_keys", mapOf("imgbbKey" to "img-key", "oneSignalAppId" to "app-1", "oneSignalRestKey" to "rest-key",
            "imgbbUploadUrl" to "$base/1/upload", "oneSignalApiUrl" to "$base/api/v1/notifications"))
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * Clicks, then idles, so queries, writes and dialogs started by the click finish before the
     * next assertion.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    /**
     * Gives null when no dialog has been shown or when the latest dialog lacks that view id.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()
    /**
     * Idles before reading result, because a task's result can only be read once the task has
     * completed.
     */
    private fun docs(path: String) = db.collection(path).get().also { idle() }.result.documents.map { it.data!! }
    private fun settings(vararg fields: Pair<String, Any>) = put("app_controls/settings", mapOf(*fields))

    /**
     * Lays out the history list so every row gets a holder, then reads each row's method text in
     * adapter order.
     */
    private fun historyMethods(w: Activity): List<String> {
        val rv = w.findViewById<RecyclerView>(R.id.history_recycler_view)
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_transaction_method).text.toString() }
    }

    @Test
    fun showsBalancesAndRateAndAPaymentIdAddsItsAmountOnce() {
        signIn("u1", mapOf("depositBalance" to 50L, "winningBalance" to 70L))
        // These two fields make up the rate text checked below, "1 = 280 PKR".
        settings("exchange_rate_amount" to 280L, "exchange_rate_currency" to "PKR")
        put("app_controls/payment_system", mapOf("isEnabled" to true))
        put("PaymentIds/PAY-1", mapOf("paymentAmount" to "250"))
        val w = launch<WalletActivity>()
        assertEquals(listOf("50", "70", "1 = 280 PKR"), listOf(R.id.deposit_balance_text, R.id.winning_balance_text, R.id.exchange_rate_text).map { w.text(it) })
        assertEquals(true, w.shown(R.id.layout_payment_id))

        w.type(R.id.payment_id_input, "NOPE"); w.click(R.id.submit_payment_id_button)
        assertEquals("Invalid Payment ID.", lastToast())
        // PAY-1 stores the amount as the string "250", yet it is added as a number: 50 + 250 =
        // 300. The ID document is then deleted and one Deposit transaction is written.
        w.type(R.id.payment_id_input, "PAY-1"); w.click(R.id.submit_payment_id_button)
        assertEquals("250 Coins have been added.", dialogText(R.id.tv_success_message))
        assertEquals("300", w.text(R.id.deposit_balance_text))
        assertEquals(null, doc("PaymentIds/PAY-1"))
        assertEquals(listOf("Deposit", "Payment ID", 250L), docs("users/u1/user_transactions").single().let { listOf(it["type"], it["method"], it["amount"]) })

        // Reusing PAY-1 is refused because its document no longer exists, and the stored balance
        // stays at 300.
        w.type(R.id.payment_id_input, "PAY-1"); w.click(R.id.submit_payment_id_button)
        assertEquals("Invalid Payment ID.", lastToast())
        assertEquals(300L, doc("users/u1")!!["depositBalance"])
    }

    @Test
    fun aClosedWalletStopsFollowingTheBalance() {
        signIn("u1", mapOf("depositBalance" to 50L))
        // Built through the controller rather than launch, so that the activity can then be
        // paused, stopped and destroyed.
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup()
        idle()
        wallet.pause().stop().destroy()
        // The balance changes after the activity is destroyed, but the view still shows 50. The
        // closed screen no longer follows the user document.
        put("users/u1", mapOf("depositBalance" to 80L))
        assertEquals("50", wallet.get().text(R.id.deposit_balance_text))
    }

    @Test
    fun aScreenshotDepositUploadsTheImageAndFilesAPendingRequestWithHistory() {
        startServer()
        signIn("u1", mapOf("name" to "Ali"))
        // One enabled deposit method makes the add-diamond section visible and shows that method's
        // account number.
        put("deposit_methods/easypaisa", mapOf("enabled" to true, "name" to "Easypaisa", "accountNumber" to "03001112222"))
        val w = launch<WalletActivity>()
        assertEquals(true, w.shown(R.id.layout_add_diamond))
        assertEquals("03001112222", w.text(R.id.tv_account_number))
        w.type(R.id.transaction_amount_input, "600"); w.type(R.id.transaction_ref_input, "TID9")
        // Amount and TID alone are refused until a screenshot has been picked.
        w.click(R.id.send_deposit_request_button)
        assertEquals("Please upload a payment screenshot.", lastToast())

        // The image picker is answered by hand. A content URI registered on the shadow resolver
        // serves an 8x8 PNG, and receiveResult delivers that URI with RESULT_OK.
        w.click(R.id.btn_select_screenshot_deposit)
        val pick = shadowOf(w).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val uri = Uri.parse("content://picker.test/image/7")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(w.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        shadowOf(w).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri)); idle()
        assertEquals("Screenshot Selected. Click Submit.", w.text(R.id.tv_upload_status_deposit))

        w.click(R.id.send_deposit_request_button)
        // The upload travels over HTTP to the local server outside the main looper, so this waits
        // for the success dialog instead of relying on a single idle.
        idleUntil { dialogText(R.id.tv_success_title) == "Request Submitted!" }
        val request = docs("deposit_requests").single()
        // transactionRefId holds the URL the upload answered with, which is the only key in the
        // server's image map.
        assertEquals(server.images.keys.single(), request["transactionRefId"])
        assertEquals(listOf("u1", "Ali", 600L, "TID9", "Easypaisa", "Pending"), listOf("userId", "userName", "amount", "userTid", "method", "status").map { request[it] })
        // The user's copy of the request is the request plus type Deposit, stored under the
        // request's docId.
        assertEquals(request + ("type" to "Deposit"), doc("users/u1/user_transactions/${request["docId"]}"))
    }

    @Test
    fun aWithdrawalBelowTheMinimumOrAboveTheBalanceIsRefusedAndAValidOneIsFiled() {
        signIn("u1", mapOf("winningBalance" to 1000L))
        settings("min_withdrawal_limit" to 500L)
        // Only methods set to true become radio buttons. Bank is false, so there is a single
        // JazzCash button, already checked.
        put("withdrawal_methods/settings", mapOf("JazzCash" to true, "Bank" to false))
        val w = launch<WalletActivity>()
        w.click(R.id.withdraw_button)
        val method = w.findViewById<RadioGroup>(R.id.rg_withdrawal_methods).getChildAt(0) as RadioButton
        assertEquals(listOf(1, "JazzCash", true), listOf(w.findViewById<RadioGroup>(R.id.rg_withdrawal_methods).childCount, method.text, method.isChecked))
        w.type(R.id.et_withdrawal_account_number, "03001234567"); w.type(R.id.et_withdrawal_account_name, "Ali")
        // 400 is below the 500 minimum and 1200 is above the 1000 balance, so neither one files a
        // request.
        for ((amount, toast) in listOf("400" to "Minimum withdrawal amount is 500", "1200" to "Insufficient winning balance.")) {
            w.type(R.id.et_withdrawal_amount, amount); w.click(R.id.btn_send_withdrawal_request)
            assertEquals(toast, lastToast())
        }
        assertEquals(0, docs("withdrawal_requests").size)

        w.type(R.id.et_withdrawal_amount, "600"); w.click(R.id.btn_send_withdrawal_request)
        assertEquals("Request Sent!", dialogText(R.id.tv_success_title))
        // The valid 600 is taken from the balance at once: 1000 − 600 = 400.
        assertEquals("400", w.text(R.id.winning_balance_text))
        val request = docs("withdrawal_requests").single()
        assertEquals(listOf(600L, "JazzCash", "03001234567", "Ali", "Pending"), listOf("amount", "method", "accountNumber", "accountName", "status").map { request[it] })
        assertEquals(request + ("type" to "Withdrawal"), doc("users/u1/user_transactions/${request["docId"]}"))
    }

    @Test
    fun convertingMovesWinningCoinsToTheDepositBalanceButNoMoreThanThereAre() {
        signIn("u1", mapOf("winningBalance" to 300L, "depositBalance" to 10L))
        val w = launch<WalletActivity>()
        w.click(R.id.convert_button)
        // 400 is more than the 300 winning coins and is refused. 120 goes through: deposit becomes
        // 10 + 120 = 130 and winning becomes 300 − 120 = 180.
        w.type(R.id.convert_amount_input, "400"); w.click(R.id.convert_button_action)
        assertEquals("Insufficient winning balance.", lastToast())
        w.type(R.id.convert_amount_input, "120"); w.click(R.id.convert_button_action)
        assertEquals("120 coins converted.", dialogText(R.id.tv_success_message))
        assertEquals("130" to "180", w.text(R.id.deposit_balance_text) to w.text(R.id.winning_balance_text))
        assertEquals(listOf("CONVERSION", "Convert", 120L), docs("users/u1/user_transactions").single().let { listOf(it["method"], it["type"], it["amount"]) })
    }

    @Test
    fun sharingMovesCoinsWritesBothHistoriesTheReceiversNotificationAndPushesToThem() {
        startServer()
        signIn("u1", mapOf("name" to "Sara", "winningBalance" to 500L))
        put("users/r1", mapOf("name" to "Ali", "mobile" to "+923001234567", "winningBalance" to 5L, "oneSignalId" to "sub-r1"))
        settings("coins_share" to true, "min_coins_sharing_limit" to 100L)
        val w = launch<WalletActivity>()
        w.click(R.id.share_button)
        // The number matches r1, and a confirm dialog shows the receiver's name before any coins
        // move; clicking yes performs the transfer.
        w.type(R.id.share_mobile_input, "+923001234567"); w.type(R.id.share_amount_input, "200"); w.click(R.id.share_now_button)
        assertEquals("Ali", dialogText(R.id.receiver_name_text))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_button).performClick(); idle()

        // Sender 500 − 200 = 300; receiver 5 + 200 = 205.
        assertEquals(listOf(300L, 205L), listOf("u1", "r1").map { doc("users/$it")!!["winningBalance"] })
        assertEquals(listOf("SHARE_SENT", "Withdrawal", "Sent to Ali (+923001234567)", 200L),
            docs("users/u1/user_transactions").single().let { listOf(it["method"], it["type"], it["description"], it["amount"]) })
        assertEquals(listOf("SHARE_RECEIVED", "Share", "Received from Sara", 200L),
            docs("users/r1/user_transactions").single().let { listOf(it["method"], it["type"], it["description"], it["amount"]) })
        // The escape is one surrogate pair. The same text is expected in the receiver's
        // notification document and in the push content.
        val message = "You have received \ud83d\udc8e200 from Sara."
        assertEquals(message, docs("users/r1/notifications").single()["message"])
        // The push is sent without blocking the main looper, so this waits until the server has
        // recorded it.
        idleUntil { server.pushes.isNotEmpty() }
        val push = server.pushes.single()
        // The push uses the stored app ID, the receiver's oneSignalId as its only subscription,
        // and "Basic " plus the REST key as its Authorization header.
        assertEquals(listOf("app-1", listOf("sub-r1"), message, "Basic rest-key"), listOf(push.appId, push.subscriptionIds, push.content, push.authorization))
    }

    @Test
    fun sharingRefusesAShortNumberASmallAmountAnUnknownUserAndOneself() {
        signIn("u1", mapOf("mobile" to "+923009999999", "winningBalance" to 500L))
        settings("coins_share" to true, "min_coins_sharing_limit" to 100L)
        val w = launch<WalletActivity>()
        w.click(R.id.share_button)
        // Each case passes the checks that the cases before it failed and fails one more. In
        // order: a number too short after +92, an amount under 100, an amount over the 500
        // balance, an unknown number, then the user's own number.
        for ((mobile, amount, toast) in listOf(
            Triple("+92300123", "200", "Please enter a valid 10-digit mobile number after +92"),
            Triple("+923001234567", "50", "Min sharing limit is 100"),
            Triple("+923001234567", "600", "Insufficient winning balance"),
            Triple("+923001234567", "200", "User not found"),
            Triple("+923009999999", "200", "You cannot share with yourself."))) {
            w.type(R.id.share_mobile_input, mobile); w.type(R.id.share_amount_input, amount); w.click(R.id.share_now_button)
            assertEquals(toast, lastToast())
        }
        // No confirm dialog was ever shown, and the balance is unchanged.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(500L, doc("users/u1")!!["winningBalance"])
    }

    @Test
    fun depositRefusesAUsedPaymentIdASmallAmountAMissingTidAndAFailedUpload() {
        // Only the image keys are set, and the test expects the upload to this URL to fail.
        put("app_controls/api_keys", mapOf("imgbbKey" to "img-key", "imgbbUploadUrl" to "http://127.0.0.1:1/1/upload"))
        signIn("u1")
        settings("min_deposit_limit" to 100L)
        put("app_controls/payment_system", mapOf("isEnabled" to true))
        put("deposit_methods/easypaisa", mapOf("enabled" to true, "name" to "Easypaisa"))
        // isUsed true marks PAY-2 as spent, so it is refused and no depositBalance field is ever
        // written.
        put("PaymentIds/PAY-2", mapOf("paymentAmount" to "100", "isUsed" to true))
        val w = launch<WalletActivity>()
        w.click(R.id.radio_payment_id)
        w.type(R.id.payment_id_input, "PAY-2"); w.click(R.id.submit_payment_id_button)
        assertEquals("This Payment ID has already been used.", lastToast())
        assertEquals(null, doc("users/u1")!!["depositBalance"])

        w.click(R.id.radio_add_diamond)
        // 99 is below the 100 minimum. 100 with an empty TID passes the amount check but is
        // refused for the missing TID.
        for ((amount, tid, toast) in listOf(Triple("99", "T1", "Minimum deposit amount is 100"), Triple("100", "", "Please enter the Transaction Ref ID (TID)."))) {
            w.type(R.id.transaction_amount_input, amount); w.type(R.id.transaction_ref_input, tid); w.click(R.id.send_deposit_request_button)
            assertEquals(toast, lastToast())
        }
        w.type(R.id.transaction_ref_input, "T1")
        val uri = Uri.parse("content://picker.test/image/8")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(w.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        w.click(R.id.btn_select_screenshot_deposit)
        shadowOf(w).receiveResult(shadowOf(w).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
        w.click(R.id.send_deposit_request_button)
        // The failed upload sets a status starting with the cross mark. The submit button is
        // enabled again afterwards, and no deposit request is filed.
        idleUntil { w.text(R.id.tv_upload_status_deposit).startsWith("\u274c") }
        assertEquals("\u274c Upload Failed. Try Again.", w.text(R.id.tv_upload_status_deposit))
        assertEquals(true, w.findViewById<View>(R.id.send_deposit_request_button).isEnabled)
        assertEquals(0, docs("deposit_requests").size)
    }

    @Test
    fun historyTabsListTheirTypeNewestFirstOrSayEmpty() {
        signIn("u1")
        // Seeds three transactions at 100, 200 and 300 s. The deposit tab lists only the two
        // deposits, newest first, and the withdrawal tab is empty and shows its empty message.
        for ((secs, type, method) in listOf(Triple(100L, "Deposit", "Payment ID"), Triple(200L, "Deposit", "Easypaisa"), Triple(300L, "Convert", "CONVERSION")))
            put("users/u1/user_transactions/t$secs", mapOf("type" to type, "method" to method, "amount" to 10L, "timestamp" to Timestamp(Date(secs * 1000))))
        val w = launch<WalletActivity>()
        w.click(R.id.history_button)
        assertEquals(listOf("Easypaisa", "Payment ID"), historyMethods(w))
        w.click(R.id.history_withdraw_tab)
        assertEquals(emptyList<String>(), historyMethods(w))
        assertEquals(true to "Empty Withdrawal History", w.shown(R.id.empty_history_layout) to w.text(R.id.empty_history_text))
    }

    @Test
    fun withNothingConfiguredTheScreenOffersNoMethodsAndNoSharing() {
        signIn("u1")
        val w = launch<WalletActivity>()
        // With no deposit methods and no coins_share setting, only the no-methods layout is shown
        // and the share button stays hidden.
        assertEquals(listOf(true, false, false), listOf(R.id.layout_no_methods_available, R.id.deposit_options_group, R.id.share_button).map { w.shown(it) })
        w.click(R.id.withdraw_button)
        // Without a withdrawal_methods document, the empty layout replaces the withdrawal form.
        assertEquals(true to false, w.shown(R.id.layout_no_withdrawal_methods) to w.shown(R.id.layout_withdrawal_form))
    }
}
