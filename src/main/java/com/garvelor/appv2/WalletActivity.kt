/*
 * Runs the wallet screen, which shows live deposit and winning balances and lets the signed-in
 * user do six things: redeem a payment ID, submit a deposit backed by an uploaded screenshot,
 * request a withdrawal, convert winning coins into deposit coins, share winning coins with another
 * user found by mobile number, and browse transaction history. onCreate binds views, wires
 * listeners and builds adapters before loadFirebaseData starts the Firestore reads. The Firestore
 * callbacks fill fields with limits, API keys, balances and method lists, and the button handlers
 * read those fields later. Balance changes run as Firestore transactions or batches that re-read
 * or write on the server. Screenshot uploads and push notifications go out through one shared
 * Volley queue. The listeners collected in snapshotListeners and historyListener are removed in
 * onDestroy.
 */
package com.garvelor.appv2

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.garvelor.appv2.adapters.DepositMethodAdapter
import com.garvelor.appv2.adapters.TransactionHistoryAdapter
import com.garvelor.appv2.helpers.NotificationHelper
import com.garvelor.appv2.models.DepositMethod
import com.garvelor.appv2.models.Transaction
import com.garvelor.appv2.models.User
import com.garvelor.appv2.utils.UserSessionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.Date

import kotlin.math.min
import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

class WalletActivity : BaseActivity() {

    //  SCALING FUNCTION

    /**
     * This function forces a consistent UI scale across all screen sizes
     * by overriding this activity's display metrics when it is created.
     */
    private fun adaptScreenDensity() {
        val metrics = resources.displayMetrics
        // Taking the shorter side makes the result the same in portrait and landscape, because the
        // width and height only swap.
        val smallestWidthPx = min(metrics.widthPixels, metrics.heightPixels)
        val targetSmallestWidthDp = 400f

        // The user's font-size setting is kept as the ratio of scaled density to plain density.
        // For example, 3.3 / 3.0 = 1.1, and that ratio is applied again to the new density so text
        // keeps the same relative size.
        val fontScale = metrics.scaledDensity / metrics.density

        // Density is chosen so that the short side always measures 400 dp. A 1080 x 2400 px screen
        // gives 1080 / 400 = 2.7, so each dp becomes 2.7 px and densityDpi becomes 2.7 x 160 =
        // 432.
        val newDensity = smallestWidthPx / targetSmallestWidthDp

        metrics.density = newDensity
        metrics.scaledDensity = newDensity * fontScale
        metrics.densityDpi = (newDensity * DisplayMetrics.DENSITY_DEFAULT).toInt()

        val config = resources.configuration
        config.densityDpi = metrics.densityDpi
        // Writing the changed metrics and dpi back into resources makes later resource lookups and
        // inflation use them. onCreate calls this before setContentView so the layout is inflated
        // at the new scale.
        resources.updateConfiguration(config, metrics)
    }

    //  UI Views
    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var depositButton: MaterialButton
    private lateinit var withdrawButton: MaterialButton
    private lateinit var historyButton: MaterialButton
    private lateinit var convertButton: MaterialButton

    //  Sections
    private lateinit var depositSection: View
    private lateinit var withdrawSection: View
    private lateinit var historySection: View
    private lateinit var convertSection: View
    private lateinit var shareSection: View
    private lateinit var contentContainer: View // For keypad animation

    //  Top Views
    private lateinit var depositBalanceText: TextView
    private lateinit var winningBalanceText: TextView
    private lateinit var exchangeRateTextView: TextView
    private lateinit var cardDepositBalance: MaterialCardView
    private lateinit var cardWinningBalance: MaterialCardView
    private lateinit var cardExchangeRate: MaterialCardView
    private lateinit var buttonRow1: LinearLayout
    private lateinit var buttonRow2: LinearLayout
    private lateinit var shareButton: MaterialButton

    //  Deposit Section
    private lateinit var depositOptionsGroup: RadioGroup
    private lateinit var paymentIdRadioButton: RadioButton
    private lateinit var addDiamondRadioButton: RadioButton
    private lateinit var paymentIdLayout: LinearLayout
    private lateinit var addDiamondLayout: LinearLayout
    private lateinit var noMethodsLayout: LinearLayout
    private lateinit var submitPaymentIdButton: MaterialButton
    private lateinit var contactAdminButton: MaterialButton
    private lateinit var paymentIdInput: EditText

    private lateinit var depositMethodsRecyclerView: RecyclerView
    private lateinit var depositMethodAdapter: DepositMethodAdapter
    private lateinit var selectedMethodDetailsCard: View
    private lateinit var selectedMethodLogo: ImageView
    private lateinit var accountNumberText: TextView
    private lateinit var depositNoteText: TextView
    private lateinit var copyButton: ImageView
    /**
     * Nullable and used only through ?., so the screen still works when the layout has no QR
     * button.
     */
    private var qrPaymentButton: MaterialButton? = null

    //  Add Diamond Form Inputs
    private lateinit var transactionAmountInput: EditText
    private lateinit var transactionRefInput: EditText

    private lateinit var btnSelectScreenshotDeposit: MaterialButton
    private lateinit var tvUploadStatusDeposit: TextView
    private lateinit var ivScreenshotPreviewDeposit: ImageView
    /**
     * Set only by onActivityResult after a successful pick and cleared once a deposit request is
     * stored. handleDepositRequestWithScreenshot refuses to submit while it is null.
     */
    private var selectedDepositImageUri: Uri? = null
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the screenshot pick.
     */
    private val PICK_DEPOSIT_IMAGE_REQUEST = 1003

    private lateinit var sendDepositRequestButton: MaterialButton

    //  Withdrawal Section
    private lateinit var withdrawalMethodsGroup: RadioGroup
    private lateinit var selectedWithdrawalMethodImage: ImageView
    private lateinit var withdrawalAccountNumberInput: EditText
    private lateinit var withdrawalAccountNameInput: EditText
    private lateinit var withdrawalAmountInput: EditText
    private lateinit var sendWithdrawalRequestButton: MaterialButton
    private lateinit var layoutWithdrawalForm: View
    private lateinit var layoutNoWithdrawalMethods: View

    //  History Section
    private lateinit var historyRecyclerView: RecyclerView
    private lateinit var emptyHistoryLayout: View
    private lateinit var emptyHistoryText: TextView
    private lateinit var historyDepositTab: MaterialButton
    private lateinit var historyWithdrawTab: MaterialButton
    private lateinit var transactionAdapter: TransactionHistoryAdapter
    /**
     * Initial backing list handed to TransactionHistoryAdapter. fetchTransactions passes each new
     * result set to the adapter's updateData instead of editing this list.
     */
    private val transactionList = mutableListOf<Transaction>()
    /**
     * Holds only the history query for the tab currently selected. fetchTransactions removes it
     * before attaching a new one, and onDestroy removes the last one.
     */
    private var historyListener: ListenerRegistration? = null
    private val snapshotListeners = mutableListOf<ListenerRegistration>() // balance, settings, payment system, deposit methods

    //  Other Sections
    private lateinit var convertAmountInput: EditText
    private lateinit var convertButtonAction: MaterialButton
    private lateinit var shareMobileInput: EditText
    private lateinit var shareAmountInput: EditText
    private lateinit var shareNowButton: MaterialButton

    // Firebase
    private lateinit var auth: FirebaseAuth
    private val db = Firebase.firestore
    /**
     * Mirror of the user's winningBalance, kept current by the user document listener. Button
     * handlers use it for a quick local check before the server-side transaction checks the
     * balance again on fresh data.
     */
    private var currentWinningBalance = 0L
    /**
     * Set by updateSelectedMethodDetails. fetchDepositMethods auto-selects the first method only
     * while this is still null, so later list updates keep the user's choice.
     */
    private var selectedDepositMethod: DepositMethod? = null
    /**
     * Both flags start true and are overwritten by the payment-system listener and the
     * deposit-method listener. updateDepositSectionsVisibility combines them to decide which
     * deposit options are shown.
     */
    private var isPaymentIdSectionEnabled = true
    private var isAddDiamondSectionEnabled = true
    /**
     * These limits hold their defaults until the settings listener delivers values, and the same
     * defaults are used again whenever a settings field is absent.
     */
    private var minDepositLimit = 500L
    /**
     * Copied from the user document by the balance listener and written into the history, request
     * and notification records this screen creates. They stay empty until the first snapshot
     * arrives.
     */
    private var userName = ""
    private var userMobile = ""

    private lateinit var notificationHelper: NotificationHelper

    //  Variables
    private var minCoinsSharingLimit = 100L
    /**
     * Filled from admin_whatsapp_contact in the settings document. openWhatsAppChatWithAdmin
     * refuses to proceed while it is empty.
     */
    private var adminWhatsappNumber = ""
    private var minWithdrawalLimit = 500L
    /**
     * Label text of the checked withdrawal radio button, set by the group's change listener. It is
     * null until a method is checked.
     */
    private var selectedWithdrawalMethod: String? = null


    //  KEYS & ONESIGNAL VARIABLES
    private var imgbbApiKey = ""
    private var oneSignalAppId = ""
    private var oneSignalRestApiKey = ""
    /**
     * These two endpoint URLs are defaults that fields in the api_keys document can replace.
     */
    private var imgbbUploadUrl = "https://api.imgbb.com/1/upload"
    private var oneSignalApiUrl = "https://onesignal.com/api/v1/notifications"


    // One Volley queue for the process, on the application context: each upload or push reuses its
    // threads, and a request in flight outlives this screen.
    private val requestQueue: RequestQueue
        get() = sharedRequestQueue ?: Volley.newRequestQueue(applicationContext).also { sharedRequestQueue = it }

    companion object {
        private var sharedRequestQueue: RequestQueue? = null
    }

    /**
     * Result of a payment-ID redemption, returned from inside the Firestore transaction. Expected
     * rejections come back as InvalidId or AlreadyUsed values, so the success listener can show a
     * specific message. Success carries the amount that was credited.
     */
    sealed class TransactionResult {
        data class Success(val amount: Long) : TransactionResult()
        object InvalidId : TransactionResult()
        object AlreadyUsed : TransactionResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order here matters. Density is adjusted before setContentView so views inflate at
        // the new scale. Views are bound before listeners and adapters use them. Adapters exist
        // before loadFirebaseData's callbacks notify them.
        adaptScreenDensity()
        // Content is drawn edge to edge and the navigation bar is hidden. A swipe from the edge
        // shows the bars only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        setContentView(R.layout.activity_wallet)

        auth = Firebase.auth
        notificationHelper = NotificationHelper(this)
        notificationHelper.createNotificationChannel()
        initViews()
        setupListeners()
        setupRecyclerViews()
        requestNotificationPermission()
        loadFirebaseData()
        // Highlights Deposit as the active top button, matching the deposit section that
        // updateDepositSectionsVisibility shows by default.
        selectTopActionButton(depositButton)
        startEntryAnimations()

        // AdManager loads one banner into each of two containers, one in the main content and one
        // in the withdraw area.
        val bannerContainer: FrameLayout = findViewById(R.id.banner_ad_container)
        AdManager.loadBannerAd(this, bannerContainer)

        val withdrawBannerContainer: FrameLayout = findViewById(R.id.withdraw_banner_ad_container)
        AdManager.loadBannerAd(this, withdrawBannerContainer)
    }

    override fun onResume() {
        super.onResume()
        // Setting the selected item fires the item listener, whose nav_wallet branch only returns
        // true. Returning to this screen therefore highlights the wallet tab again without
        // navigating.
        bottomNavigationView.selectedItemId = R.id.nav_wallet
        // Restores the +92 prefix in the share number field when the screen comes back and puts
        // the cursor after it.
        if (!shareMobileInput.text.startsWith("+92")) {
            shareMobileInput.setText("+92")
            shareMobileInput.setSelection(shareMobileInput.text.length)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The Firestore listeners are detached here so their callbacks stop updating this screen
        // once it is destroyed. The history listener is stored apart from the others because it is
        // replaced on every tab change.
        historyListener?.remove()
        snapshotListeners.forEach { it.remove() }
    }

    private fun initViews() {
        bottomNavigationView = findViewById(R.id.bottom_navigation)
        depositButton = findViewById(R.id.deposit_button)
        withdrawButton = findViewById(R.id.withdraw_button)
        historyButton = findViewById(R.id.history_button)
        convertButton = findViewById(R.id.convert_button)
        depositSection = findViewById(R.id.deposit_section)
        withdrawSection = findViewById(R.id.withdraw_section)
        historySection = findViewById(R.id.history_section)
        convertSection = findViewById(R.id.convert_section)
        shareSection = findViewById(R.id.share_section)
        contentContainer = findViewById(R.id.content_container)
        depositBalanceText = findViewById(R.id.deposit_balance_text)
        winningBalanceText = findViewById(R.id.winning_balance_text)
        exchangeRateTextView = findViewById(R.id.exchange_rate_text)
        cardDepositBalance = findViewById(R.id.card_deposit_balance)
        cardWinningBalance = findViewById(R.id.card_winning_balance)
        cardExchangeRate = findViewById(R.id.card_exchange_rate)
        buttonRow1 = findViewById(R.id.button_row_1)
        buttonRow2 = findViewById(R.id.button_row_2)
        shareButton = findViewById(R.id.share_button)
        depositOptionsGroup = findViewById(R.id.deposit_options_group)
        paymentIdRadioButton = findViewById(R.id.radio_payment_id)
        addDiamondRadioButton = findViewById(R.id.radio_add_diamond)
        paymentIdLayout = findViewById(R.id.layout_payment_id)
        addDiamondLayout = findViewById(R.id.layout_add_diamond)
        noMethodsLayout = findViewById(R.id.layout_no_methods_available)
        submitPaymentIdButton = findViewById(R.id.submit_payment_id_button)
        contactAdminButton = findViewById(R.id.contact_admin_button)
        paymentIdInput = findViewById(R.id.payment_id_input)
        depositMethodsRecyclerView = findViewById(R.id.rv_deposit_methods)
        selectedMethodDetailsCard = findViewById(R.id.card_method_details)
        selectedMethodLogo = findViewById(R.id.iv_selected_method_logo)
        accountNumberText = findViewById(R.id.tv_account_number)
        depositNoteText = findViewById(R.id.tv_deposit_note)
        copyButton = findViewById(R.id.copy_button)
        transactionAmountInput = findViewById(R.id.transaction_amount_input)
        transactionRefInput = findViewById(R.id.transaction_ref_input)
        sendDepositRequestButton = findViewById(R.id.send_deposit_request_button)
        qrPaymentButton = findViewById(R.id.qr_payment_button)
        withdrawalMethodsGroup = findViewById(R.id.rg_withdrawal_methods)
        selectedWithdrawalMethodImage = findViewById(R.id.iv_selected_withdrawal_method)
        withdrawalAccountNumberInput = findViewById(R.id.et_withdrawal_account_number)
        withdrawalAccountNameInput = findViewById(R.id.et_withdrawal_account_name)
        withdrawalAmountInput = findViewById(R.id.et_withdrawal_amount)
        sendWithdrawalRequestButton = findViewById(R.id.btn_send_withdrawal_request)
        historyRecyclerView = findViewById(R.id.history_recycler_view)
        emptyHistoryLayout = findViewById(R.id.empty_history_layout)
        emptyHistoryText = findViewById(R.id.empty_history_text)
        historyDepositTab = findViewById(R.id.history_deposit_tab)
        historyWithdrawTab = findViewById(R.id.history_withdraw_tab)
        convertAmountInput = findViewById(R.id.convert_amount_input)
        convertButtonAction = findViewById(R.id.convert_button_action)
        shareMobileInput = findViewById(R.id.share_mobile_input)
        shareAmountInput = findViewById(R.id.share_amount_input)
        shareNowButton = findViewById(R.id.share_now_button)
        layoutWithdrawalForm = findViewById(R.id.layout_withdrawal_form)
        layoutNoWithdrawalMethods = findViewById(R.id.layout_no_withdrawal_methods)

        //  INIT SCREENSHOT UI ELEMENTS SAFELY
        try {
            // The screenshot views are bound inside a try, so a failure here is logged and the
            // rest of onCreate still runs.
            btnSelectScreenshotDeposit = findViewById(R.id.btn_select_screenshot_deposit)
            tvUploadStatusDeposit = findViewById(R.id.tv_upload_status_deposit)
            ivScreenshotPreviewDeposit = findViewById(R.id.iv_screenshot_preview_deposit)
            // Default status text. submitDepositRequestToFirestore restores the same text after a
            // successful request.
            tvUploadStatusDeposit.text = "Upload Payment Screenshot (Required)"
        } catch (e: Exception) {
            Log.e("WalletActivity", "Screenshot UI elements not found: ${e.message}")
        }

        // The share field starts with +92, and the watcher puts the prefix back whenever an edit
        // removes it. The watcher's own setText fires the watcher again, but that second pass sees
        // the prefix and stops.
        shareMobileInput.setText("+92")
        shareMobileInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    if (!it.toString().startsWith("+92")) {
                        shareMobileInput.setText("+92")
                        // Moves the cursor to the end so typing continues after the prefix.
                        shareMobileInput.setSelection(shareMobileInput.text.length)
                    }
                }
            }
        })
    }

    private fun setupListeners() {
        // Each top button follows the same pattern: hide every section, show its own, highlight
        // the button, then slide the content container in.
        depositButton.setOnClickListener { hideAllSections(); depositSection.visibility = View.VISIBLE; selectTopActionButton(depositButton); animateContentContainerIn() }
        withdrawButton.setOnClickListener { hideAllSections(); withdrawSection.visibility = View.VISIBLE; selectTopActionButton(withdrawButton); animateContentContainerIn() }
        // Opening History always starts on the Deposit tab and attaches the Deposit query again.
        historyButton.setOnClickListener { hideAllSections(); historySection.visibility = View.VISIBLE; selectTopActionButton(historyButton); selectHistoryTab(historyDepositTab); fetchTransactions("Deposit"); animateContentContainerIn() }
        convertButton.setOnClickListener { hideAllSections(); convertSection.visibility = View.VISIBLE; selectTopActionButton(convertButton); animateContentContainerIn() }
        // Share also repairs the +92 prefix before the section is shown.
        shareButton.setOnClickListener { hideAllSections(); shareSection.visibility = View.VISIBLE; selectTopActionButton(shareButton); if (!shareMobileInput.text.startsWith("+92")) { shareMobileInput.setText("+92"); shareMobileInput.setSelection(shareMobileInput.text.length) }; animateContentContainerIn() }

        convertButtonAction.setOnClickListener { performConversion(convertAmountInput.text.toString()) }
        shareNowButton.setOnClickListener { findUserAndShowConfirmation() }

        submitPaymentIdButton.setOnClickListener {
            // The input is trimmed, so an ID made only of spaces counts as empty and gets the
            // prompt.
            val paymentId = paymentIdInput.text.toString().trim()
            if (paymentId.isNotEmpty()) {
                performPaymentIdTransaction(paymentId)
            } else {
                Toast.makeText(this, "Please enter a Payment ID", Toast.LENGTH_SHORT).show()
            }
        }

        sendDepositRequestButton.setOnClickListener { handleDepositRequestWithScreenshot() }

        contactAdminButton.setOnClickListener { openWhatsAppChatWithAdmin() }
        sendWithdrawalRequestButton.setOnClickListener { handleWithdrawalRequest() }

        historyDepositTab.setOnClickListener { selectHistoryTab(historyDepositTab); fetchTransactions("Deposit") }
        historyWithdrawTab.setOnClickListener { selectHistoryTab(historyWithdrawTab); fetchTransactions("Withdrawal") }

        // Only the layout that matches the checked option is shown.
        // updateDepositSectionsVisibility applies the same rule together with the enabled flags
        // when settings change.
        depositOptionsGroup.setOnCheckedChangeListener { _, checkedId ->
            paymentIdLayout.visibility = if (checkedId == R.id.radio_payment_id) View.VISIBLE else View.GONE
            addDiamondLayout.visibility = if (checkedId == R.id.radio_add_diamond) View.VISIBLE else View.GONE
        }
        withdrawalMethodsGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedRadioButton = findViewById<RadioButton>(checkedId)
            selectedWithdrawalMethod = selectedRadioButton.text.toString()
            updateWithdrawalMethodImage(selectedWithdrawalMethod)
        }

        // Every other destination starts its activity with no transition and finishes this one.
        // Home uses REORDER_TO_FRONT so an existing MainActivity is brought forward instead of a
        // new one being stacked.
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> { startActivity(Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT }); overridePendingTransition(0, 0); finish(); true }
                R.id.nav_wallet -> true
                R.id.nav_leaderboard -> { startActivity(Intent(this, LeaderboardActivity::class.java)); overridePendingTransition(0, 0); finish(); true }
                R.id.nav_store -> { startActivity(Intent(this, StoreActivity::class.java)); overridePendingTransition(0, 0); finish(); true }
                R.id.nav_profile -> { startActivity(Intent(this, ProfileActivity::class.java)); overridePendingTransition(0, 0); finish(); true }
                else -> false
            }
        }
        // Copies the displayed account number to the clipboard and does nothing while the field is
        // empty.
        copyButton.setOnClickListener { val accountNumber = accountNumberText.text.toString(); if (accountNumber.isNotEmpty()) { val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager; val clip = ClipData.newPlainText("Account Number", accountNumber); clipboard.setPrimaryClip(clip); Toast.makeText(this, "Account number copied!", Toast.LENGTH_SHORT).show() } }
        // A failure to show the QR sheet is logged instead of being thrown.
        qrPaymentButton?.setOnClickListener { try { val bottomSheet = QrPaymentBottomSheet(); bottomSheet.show(supportFragmentManager, "QrPaymentBottomSheetTag") } catch (e: Exception) { Log.e("WalletActivity", "Error showing QrPaymentBottomSheet", e) } }

        //  SAFE EVENT LISTENER FOR SCREENSHOT SELECT
        try {
            // This is inside a try because btnSelectScreenshotDeposit is lateinit and stays unset
            // if binding failed in initViews. Reading it then throws, and the error is logged
            // here.
            btnSelectScreenshotDeposit.setOnClickListener { openImageChooserForDeposit() }
        } catch (e: Exception) {
            Log.e("WalletActivity", "Failed to set listener on btnSelectScreenshotDeposit: ${e.message}")
        }


        // All four amount fields use the in-app numeric keypad instead of the system keyboard.
        setupCustomKeypad(transactionAmountInput)
        setupCustomKeypad(withdrawalAmountInput)
        setupCustomKeypad(convertAmountInput)
        setupCustomKeypad(shareAmountInput)
    }

    private fun setupCustomKeypad(editText: EditText) {
        // Stops the system keyboard from opening on focus, so only the bottom-sheet keypad edits
        // the field.
        editText.showSoftInputOnFocus = false

        val openKeypadListener = View.OnClickListener {
            openCustomKeypad(editText)
        }

        // Both a tap and a gain of focus open the keypad, so the keypad comes up however the field
        // is reached.
        editText.setOnClickListener(openKeypadListener)

        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                openCustomKeypad(editText)
            }
        }
    }

    private fun openCustomKeypad(targetEditText: EditText) {
        // A new bottom sheet is built each time the keypad opens, and its key handlers write
        // straight into targetEditText.
        val bottomSheetDialog = BottomSheetDialog(this)

        val window = bottomSheetDialog.window
        if (window != null) {
            // The sheet's window hides the system bars the same way the activity does. Its dim is
            // set to zero so the form behind the sheet stays fully visible.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            window.setDimAmount(0f)
        }

        val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_keypad, null)
        bottomSheetDialog.setContentView(sheetView)
        (sheetView.parent as? View)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)

        bottomSheetDialog.setOnShowListener {
            // Posting waits until the sheet has been laid out, so sheetView.height holds its real
            // height.
            sheetView.post {
                try {
                    val keypadHeight = sheetView.height
                    val location = IntArray(2)
                    targetEditText.getLocationOnScreen(location)
                    val editTextBottom = location[1] + targetEditText.height
                    val screenHeight = resources.displayMetrics.heightPixels
                    val keypadTop = screenHeight - keypadHeight
                    // The content moves only when the field's bottom edge would fall behind the
                    // keypad, and it then keeps a 20 dp gap above the keypad. Example: a 2400 px
                    // screen with an 800 px keypad puts the keypad top at 1600. A field ending at
                    // 1800 with density 2.7 gives a 54 px gap, so the content shifts by 1600 -
                    // 1800 - 54 = -254 px, which is upward.
                    if (editTextBottom > keypadTop) {
                        val padding = (20 * resources.displayMetrics.density).toInt()
                        val translation = (keypadTop - editTextBottom - padding).toFloat()
                        contentContainer.animate().translationY(translation).setDuration(250).start()
                    }
                } catch (e: Exception) {
                    Log.e("WalletActivity", "Error calculating translation", e)
                }
            }
        }

        // UP WHEN CLOSE KEYPAD
        bottomSheetDialog.setOnDismissListener {
            // Whatever shift was applied, dismissing the keypad slides the content back to its
            // resting position.
            contentContainer.animate().translationY(0f).setDuration(200).start()
        }

        // Digit keys and the dot key append their text, and the dot can be typed more than once.
        // Every amount check here parses with toLongOrNull, so a value such as 12.5 is rejected as
        // an invalid amount.
        val buttons = mapOf(
            R.id.key0 to "0", R.id.key1 to "1", R.id.key2 to "2",
            R.id.key3 to "3", R.id.key4 to "4", R.id.key5 to "5",
            R.id.key6 to "6", R.id.key7 to "7", R.id.key8 to "8",
            R.id.key9 to "9", R.id.keyDot to "."
        )

        for ((id, value) in buttons) {
            sheetView.findViewById<View>(id)?.setOnClickListener { v ->
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                targetEditText.append(value)
            }
        }

        // Keys missing from the sheet layout are skipped through ?. rather than causing a failure.
        sheetView.findViewById<View>(R.id.keyBackspace)?.let { backspaceBtn ->
            backspaceBtn.setOnClickListener { v ->
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                val text = targetEditText.text.toString()
                if (text.isNotEmpty()) {
                    // Removes the last character and moves the cursor back to the end, because
                    // setText would otherwise move it to the start.
                    targetEditText.setText(text.dropLast(1))
                    targetEditText.setSelection(targetEditText.text?.length ?: 0)
                }
            }
            backspaceBtn.setOnLongClickListener { v ->
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // A long press clears the whole field. Returning true consumes the event, so no
                // single backspace follows it.
                targetEditText.text?.clear()
                true
            }
        }

        sheetView.findViewById<View>(R.id.btnDone)?.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.show()
    }

    private fun setupRecyclerViews() {
        // The deposit adapter is built over depositMethodsList, which fetchDepositMethods refills
        // in place before it calls notifyDataSetChanged. Tapping a method goes to
        // updateSelectedMethodDetails.
        depositMethodAdapter = DepositMethodAdapter(this, depositMethodsList) { selectedMethod -> updateSelectedMethodDetails(selectedMethod) }
        // Deposit methods scroll horizontally, and history scrolls vertically.
        depositMethodsRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        depositMethodsRecyclerView.adapter = depositMethodAdapter
        transactionAdapter = TransactionHistoryAdapter(transactionList)
        historyRecyclerView.layoutManager = LinearLayoutManager(this)
        historyRecyclerView.adapter = transactionAdapter
    }

    private fun loadFirebaseData() {
        // Starts every remote load at once, and the results arrive asynchronously in no fixed
        // order. Handlers that need keys or limits use whatever has arrived by the time the user
        // acts. The first four calls attach live listeners, while withdrawal methods and API keys
        // are read once.
        listenForUserBalance()
        fetchAppSettings()
        fetchPaymentSystemSettings()
        fetchDepositMethods()
        fetchWithdrawalMethods()
        fetchApiKeysFromFirestore()
    }

    //  KEYS LOGIC
    private fun fetchApiKeysFromFirestore() {
        // Read once per screen. A missing document or a failed read leaves the keys empty, and the
        // upload and push code then stop with a message or a log.
        db.collection("app_controls").document("api_keys")
            .get()
            .addOnSuccessListener { document ->
                if (document != null && document.exists()) {
                    imgbbApiKey = document.getString("imgbbKey") ?: ""
                    oneSignalAppId = document.getString("oneSignalAppId") ?: ""
                    oneSignalRestApiKey = document.getString("oneSignalRestKey") ?: ""
                    // The URL fields fall back to their current defaults when absent, whereas the
                    // keys fall back to empty.
                    imgbbUploadUrl = document.getString("imgbbUploadUrl") ?: imgbbUploadUrl
                    oneSignalApiUrl = document.getString("oneSignalApiUrl") ?: oneSignalApiUrl
                    Log.d("WalletActivity", "API keys loaded successfully.")
                } else {
                    Log.e("WalletActivity", "API keys document not found.")
                }
            }
            .addOnFailureListener { exception ->
                Log.e("WalletActivity", "Failed to fetch API keys", exception)
            }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33), so older
        // versions skip the request. The request uses code 101, and its answer is not waited for
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    private fun listenForUserBalance() {
        // With no stored user id, no listener is attached and the balances keep their layout text.
        val userId = UserSessionManager.getUserId(this) ?: return
        snapshotListeners += db.collection("users").document(userId).addSnapshotListener { snapshot, e ->
            if (e != null || snapshot == null || !snapshot.exists()) {
                Log.w("WalletActivity", "User data listen failed.")
                return@addSnapshotListener
            }
            // A missing balance field reads as 0.
            depositBalanceText.text = (snapshot.getLong("depositBalance") ?: 0L).toString()
            currentWinningBalance = snapshot.getLong("winningBalance") ?: 0L
            winningBalanceText.text = currentWinningBalance.toString()
            userName = snapshot.getString("name") ?: ""
            userMobile = snapshot.getString("mobile") ?: ""
        }
    }

    private fun fetchAppSettings() {
        snapshotListeners += db.collection("app_controls").document("settings")
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.w("WalletActivity", "Listen failed.", e)
                    return@addSnapshotListener
                }
                if (snapshot != null && snapshot.exists()) {
                    // Share is offered only while coins_share is exactly true, and a missing
                    // settings document hides it as well.
                    shareButton.visibility = if (snapshot.getBoolean("coins_share") == true) View.VISIBLE else View.GONE
                    // get()?.toString() accepts the rate whether it is stored as a number or as
                    // text. For example, amount 280 with currency PKR shows "1 = 280 PKR".
                    val rateAmount = snapshot.get("exchange_rate_amount")?.toString() ?: "1.0"
                    val rateCurrency = snapshot.getString("exchange_rate_currency") ?: "PKR"
                    exchangeRateTextView.text = "1 = $rateAmount $rateCurrency"
                    minDepositLimit = snapshot.getLong("min_deposit_limit") ?: 500L
                    minWithdrawalLimit = snapshot.getLong("min_withdrawal_limit") ?: 500L
                    minCoinsSharingLimit = snapshot.getLong("min_coins_sharing_limit") ?: 100L
                    adminWhatsappNumber = snapshot.getString("admin_whatsapp_contact") ?: ""
                } else {
                    shareButton.visibility = View.GONE
                }
            }
    }

    private fun hideAllSections() {
        depositSection.visibility = View.GONE
        withdrawSection.visibility = View.GONE
        historySection.visibility = View.GONE
        convertSection.visibility = View.GONE
        shareSection.visibility = View.GONE
    }

    private fun selectTopActionButton(selectedButton: MaterialButton) {
        // Resets all five top buttons to the inactive tint and then tints only the chosen one.
        val activeColor = ContextCompat.getColorStateList(this, R.color.button_orange_active)
        val inactiveColor = ContextCompat.getColorStateList(this, R.color.button_gray_inactive)
        listOf(depositButton, withdrawButton, historyButton, convertButton, shareButton).forEach { it.backgroundTintList = inactiveColor }
        selectedButton.backgroundTintList = activeColor
    }

    private fun showInfoDialog(title: String, message: String) {
        // Every info dialog reuses the deposit-success layout and replaces its title and message.
        // The transparent window background lets the layout's own shape show.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_deposit_success, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        val titleView = dialogView.findViewById<TextView>(R.id.tv_success_title)
        val messageView = dialogView.findViewById<TextView>(R.id.tv_success_message)
        val okButton = dialogView.findViewById<MaterialButton>(R.id.ok_button)
        titleView.text = title
        messageView.text = message
        okButton.setOnClickListener { dialog.dismiss() }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    private fun playSound() {
        try {
            // Each call creates its own MediaPlayer and releases it on completion. Any error,
            // including create returning null, is caught and logged, and the sound is skipped.
            val mediaPlayer = MediaPlayer.create(this, R.raw.money_notification_sound)
            mediaPlayer.setOnCompletionListener { mp -> mp.release() }
            mediaPlayer.start()
        } catch (e: Exception) { Log.e("WalletActivity", "Error playing sound", e) }
    }

    private fun fetchTransactions(type: String) {
        val userId = UserSessionManager.getUserId(this) ?: return
        // Drops the previous tab's query so that only one history listener is live at a time.
        historyListener?.remove()
        // Watches this user's user_transactions documents whose type equals the tab name, Deposit
        // or Withdrawal, ordered newest first. The listener runs again on every change.
        historyListener = db.collection("users").document(userId).collection("user_transactions")
            .whereEqualTo("type", type).orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, e ->
                if (e != null) { Log.e("History", "Listen failed.", e); return@addSnapshotListener }
                val newTransactionList = mutableListOf<Transaction>()
                // Documents that fail to map to Transaction are skipped without a message.
                snapshot?.documents?.forEach { doc -> doc.toObject(Transaction::class.java)?.let { newTransactionList.add(it) } }
                transactionAdapter.updateData(newTransactionList)
                // An empty result hides the list and shows the placeholder, for example "Empty
                // Withdrawal History".
                historyRecyclerView.visibility = if (newTransactionList.isEmpty()) View.GONE else View.VISIBLE
                emptyHistoryLayout.visibility = if (newTransactionList.isEmpty()) View.VISIBLE else View.GONE
                emptyHistoryText.text = "Empty $type History"
            }
    }

    private fun selectHistoryTab(selectedTab: MaterialButton) {
        // Both tabs go back to the inactive tint first, so only the chosen tab stays highlighted.
        historyDepositTab.backgroundTintList = ContextCompat.getColorStateList(this, R.color.button_gray_inactive)
        historyWithdrawTab.backgroundTintList = ContextCompat.getColorStateList(this, R.color.button_gray_inactive)
        selectedTab.backgroundTintList = ContextCompat.getColorStateList(this, R.color.button_orange_active)
    }

    private fun performConversion(amountStr: String) {
        val userId = UserSessionManager.getUserId(this) ?: return
        // Only whole positive numbers pass. Zero, negatives, text and dotted values are all
        // rejected before any server call.
        val amountToConvert = amountStr.toLongOrNull()
        if (amountToConvert == null || amountToConvert <= 0) {
            Toast.makeText(this, "Please enter a valid amount.", Toast.LENGTH_SHORT).show()
            return
        }
        // A quick check against the cached balance avoids a round trip. The transaction below
        // repeats the check on data read from the server.
        if(amountToConvert > currentWinningBalance) {
            Toast.makeText(this, "Insufficient winning balance.", Toast.LENGTH_SHORT).show()
            return
        }
        val userRef = db.collection("users").document(userId)
        // The transaction reads the balance from the server, so a change made elsewhere in the
        // meantime is seen. Converting 500 from 1200 leaves 700 winning and adds 500 to deposit,
        // and the history record is committed together with both updates or not at all.
        db.runTransaction { transaction ->
            val winningBalance = transaction.get(userRef).getLong("winningBalance") ?: 0L
            // Throwing aborts the transaction without writing, and the message reaches the failure
            // toast.
            if (amountToConvert > winningBalance) throw Exception("Not enough balance.")
            transaction.update(userRef, "winningBalance", winningBalance - amountToConvert)
            // The deposit side uses increment, so its current value does not need to be read.
            transaction.update(userRef, "depositBalance", FieldValue.increment(amountToConvert))
            val historyRef = userRef.collection("user_transactions").document()
            val historyRecord = Transaction(historyRef.id, userId, userName, userMobile, amountToConvert, "CONVERSION", "Winning to Deposit", "PAID", Timestamp(Date()), "Convert")
            transaction.set(historyRef, historyRecord)
        }.addOnSuccessListener {
            showInfoDialog("Conversion Successful!", "$amountToConvert coins converted.")
            convertAmountInput.text.clear(); playSound()
        }.addOnFailureListener { e -> Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show() }
    }

    private fun findUserAndShowConfirmation() {
        val mobileNumber = shareMobileInput.text.toString().trim()
        val amount = shareAmountInput.text.toString().toLongOrNull()
        // +92 plus ten digits makes 13 characters, so any other length is refused. Whether those
        // characters are digits is not checked.
        if (!mobileNumber.startsWith("+92")) { Toast.makeText(this, "Number must start with +92 country code", Toast.LENGTH_SHORT).show(); return }
        if (mobileNumber.length != 13) { Toast.makeText(this, "Please enter a valid 10-digit mobile number after +92", Toast.LENGTH_LONG).show(); return }
        if (amount == null || amount <= 0) { Toast.makeText(this, "Enter a valid amount", Toast.LENGTH_SHORT).show(); return }
        // The amount must be at least the sharing minimum from settings and no more than the
        // cached winning balance.
        if (amount < minCoinsSharingLimit) { Toast.makeText(this, "Min sharing limit is $minCoinsSharingLimit", Toast.LENGTH_LONG).show(); return }
        if (amount > currentWinningBalance) { Toast.makeText(this, "Insufficient winning balance", Toast.LENGTH_LONG).show(); return }
        // Finds at most one user whose mobile field matches the full string exactly, prefix
        // included.
        db.collection("users").whereEqualTo("mobile", mobileNumber).limit(1).get()
            .addOnSuccessListener { querySnapshot ->
                if (querySnapshot.isEmpty) { Toast.makeText(this, "User not found", Toast.LENGTH_SHORT).show() }
                else {
                    // The document id is copied into uid because the receiver's document reference
                    // is built from it later.
                    val receiver = querySnapshot.documents[0].toObject(User::class.java)?.copy(uid = querySnapshot.documents[0].id)
                    receiver?.let {
                        // Compares the receiver's id with the session id to block sending coins to
                        // oneself.
                        if (it.uid == UserSessionManager.getUserId(this)) {
                            Toast.makeText(this, "You cannot share with yourself.", Toast.LENGTH_SHORT).show()
                        } else {
                            showShareConfirmationDialog(it, amount)
                        }
                    }
                }
            }.addOnFailureListener { Toast.makeText(this, "Error finding user", Toast.LENGTH_SHORT).show() }
    }

    private fun showShareConfirmationDialog(receiver: User, amount: Long) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_share, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        val profileImage = dialogView.findViewById<CircleImageView>(R.id.receiver_profile_image)
        val nameText = dialogView.findViewById<TextView>(R.id.receiver_name_text)
        val messageText = dialogView.findViewById<TextView>(R.id.share_confirm_message)
        val yesButton = dialogView.findViewById<MaterialButton>(R.id.yes_button)
        val cancelButton = dialogView.findViewById<MaterialButton>(R.id.cancel_button)
        nameText.text = receiver.name
        messageText.text = "Are you sure you want to share \ud83d\udc8e$amount with ${receiver.name}"
        // Glide loads the receiver's photo when a URL is stored; otherwise the default profile
        // icon is shown.
        if (receiver.profileImageUrl.isNotEmpty()) { Glide.with(this).load(receiver.profileImageUrl).into(profileImage) } else { profileImage.setImageResource(R.drawable.ic_profile) }
        // Yes starts the transfer and closes the dialog at once. The outcome is reported later by
        // performShareTransaction's listeners.
        yesButton.setOnClickListener { performShareTransaction(receiver, amount); dialog.dismiss() }
        cancelButton.setOnClickListener { dialog.dismiss() }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    private fun performShareTransaction(receiver: User, amount: Long) {
        val senderId = UserSessionManager.getUserId(this) ?: return
        val senderRef = db.collection("users").document(senderId)
        val receiverRef = db.collection("users").document(receiver.uid)
        // Only the sender's balance is read and checked. The receiver is credited with increment,
        // so the receiver's current value is not read. Sending 300 from a balance of 1000 leaves
        // 1000 - 300 = 700 and adds 300 to the receiver.
        db.runTransaction { t ->
            val winningBalance = t.get(senderRef).getLong("winningBalance") ?: 0L
            if (amount > winningBalance) throw Exception("Insufficient balance.")
            t.update(senderRef, "winningBalance", winningBalance - amount)
            t.update(receiverRef, "winningBalance", FieldValue.increment(amount))
        }.addOnSuccessListener {
            // The history records and the stored notification are written only after the transfer
            // has committed, in a separate batch.
            createShareHistoryRecords(senderId, receiver, amount)
            showInfoDialog("Sharing Successful!", "$amount coins shared with ${receiver.name}")
            // Clearing the number fires the prefix watcher, and the following setText leaves +92
            // in place either way.
            shareAmountInput.text.clear(); shareMobileInput.text.clear(); shareMobileInput.setText("+92"); playSound()
            notificationHelper.showShareSuccessNotification(receiver, amount)

            // ONESIGNAL PUSH NOTIFICATION TO RECEIVER
            val receiverTitle = "\ud83d\udc8e Coins Received! \u2705"
            val receiverMessage = "You have received \ud83d\udc8e$amount from $userName."
            // A push to the receiver's device is tried after the local notification, and a failure
            // there is only logged.
            sendTargetedNotification(receiver.uid, receiverTitle, receiverMessage)

        }.addOnFailureListener { e -> Toast.makeText(this, "Failed: ${e.message}", Toast.LENGTH_LONG).show() }
    }

    private fun createShareHistoryRecords(senderId: String, receiver: User, amount: Long) {
        // Writes the sender's record, the receiver's record and a notification document for the
        // receiver in one batch, so all three are stored together or none are. The commit result
        // is not observed here.
        val batch = db.batch()

        // Sender ki history record karein
        val senderHistoryRef = db.collection("users").document(senderId).collection("user_transactions").document()
        // Both records carry the same amount. The sender's record names the receiver and their
        // number, and the receiver's record names the sender through userName.
        val senderRecord = Transaction(senderHistoryRef.id, senderId, userName, userMobile, amount, "SHARE_SENT", "Sent to ${receiver.name} (${receiver.mobile})", "PAID", Timestamp(Date()), "Withdrawal")
        batch.set(senderHistoryRef, senderRecord)

        // Receiver ki history record karein
        val receiverHistoryRef = db.collection("users").document(receiver.uid).collection("user_transactions").document()
        val receiverRecord = Transaction(receiverHistoryRef.id, receiver.uid, receiver.name, receiver.mobile, amount, "SHARE_RECEIVED", "Received from $userName", "PAID", Timestamp(Date()), "Share")
        batch.set(receiverHistoryRef, receiverRecord)

        // The stored notification repeats the push text, and Timestamp.now() takes the device
        // clock.
        val notificationRef = db.collection("users").document(receiver.uid).collection("notifications").document()
        val notificationData = hashMapOf(
            "title" to "\ud83d\udc8e Coins Received! \u2705",
            "message" to "You have received \ud83d\udc8e$amount from $userName.",
            "timestamp" to Timestamp.now()
        )
        batch.set(notificationRef, notificationData)
        batch.commit()
    }

    private fun handleDepositRequestWithScreenshot() {
        val amountStr = transactionAmountInput.text.toString()
        val userTid = transactionRefInput.text.toString().trim()
        val userId = UserSessionManager.getUserId(this)
        val currentMethod = selectedDepositMethod

        // Checks run in a fixed order and stop at the first failure: signed in, method chosen,
        // whole positive amount, at least minDepositLimit, TID present, screenshot picked. With a
        // limit of 500, an amount of 499 is refused and 500 passes.
        if (userId == null) { Toast.makeText(this, "User not logged in.", Toast.LENGTH_SHORT).show(); return }
        if (currentMethod == null) { Toast.makeText(this, "Please select a deposit method.", Toast.LENGTH_SHORT).show(); return }

        val amount = amountStr.toLongOrNull()
        if (amount == null || amount <= 0) { Toast.makeText(this, "Please enter a valid amount.", Toast.LENGTH_SHORT).show(); return }
        if (amount < minDepositLimit) { Toast.makeText(this, "Minimum deposit amount is $minDepositLimit", Toast.LENGTH_LONG).show(); return }
        if (userTid.isEmpty()) { Toast.makeText(this, "Please enter the Transaction Ref ID (TID).", Toast.LENGTH_SHORT).show(); return }
        if (selectedDepositImageUri == null) { Toast.makeText(this, "Please upload a payment screenshot.", Toast.LENGTH_SHORT).show(); return }

        // The !! holds because the null case returned just above.
        uploadImageAndSubmitRequest(amount, userTid, currentMethod, selectedDepositImageUri!!)
    }

    private fun uploadImageAndSubmitRequest(amount: Long, userTid: String, method: DepositMethod, imageUri: Uri) {

        // Without the key the upload cannot be made, so the user is asked to try again once the
        // keys have loaded.
        if (imgbbApiKey.isEmpty()) {
            Toast.makeText(this, "Error: Image API Key not loaded. Please try again later.", Toast.LENGTH_LONG).show()
            return
        }

        tvUploadStatusDeposit.text = "Uploading image... Please wait."
        // The submit button stays disabled from here until the upload and the Firestore write
        // finish, and every failure path enables it again. A second tap therefore cannot start a
        // duplicate request.
        sendDepositRequestButton.isEnabled = false

        val bitmap = try {
            // The whole image is decoded into memory. An unreadable URI enables the button again
            // and stops here.
            MediaStore.Images.Media.getBitmap(this.contentResolver, imageUri)
        } catch (e: Exception) {
            tvUploadStatusDeposit.text = "\u274c Failed to read image. Try again."
            sendDepositRequestButton.isEnabled = true
            return
        }

        val baos = ByteArrayOutputStream()
        // The image is encoded again as JPEG at quality 80, then turned into Base64 text, which
        // getParams sends as the image form field.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val imageBytes = baos.toByteArray()
        val encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)

        // The API key goes in the query string, and the image goes in the POST body.
        val url = "$imgbbUploadUrl?key=$imgbbApiKey"

        val imgbbRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                try {
                    // Success requires data.url in the JSON reply. A missing field throws and is
                    // handled like a failed upload.
                    val jsonResponse = JSONObject(response)
                    val data = jsonResponse.getJSONObject("data")
                    val imageUrl = data.getString("url")
                    tvUploadStatusDeposit.text = "\u2705 Uploaded! Submitting request..."
                    submitDepositRequestToFirestore(amount, userTid, method, imageUrl)
                } catch (e: Exception) {
                    Log.e("WalletActivity", "ImageBB JSON Parse Failed: ${e.message}")
                    tvUploadStatusDeposit.text = "\u274c Upload Failed (Response Error). Try Again."
                    sendDepositRequestButton.isEnabled = true
                }
            },
            Response.ErrorListener { error ->
                Log.e("WalletActivity", "ImageBB Upload Failed: ${error.networkResponse?.statusCode}")
                var errorMsg = "Upload Failed. Try Again."
                // When the server sent a response body, its text replaces the generic failure
                // message.
                error.networkResponse?.data?.let {
                    try {
                        errorMsg = "Upload Failed: ${String(it, Charsets.UTF_8)}"
                    } catch (e: Exception) {}
                }
                tvUploadStatusDeposit.text = "\u274c $errorMsg"
                sendDepositRequestButton.isEnabled = true
            }) {
            // Volley form-encodes this map as the request body.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["image"] = encodedImage
                return params
            }
        }

        // Uses a 30000 ms timeout with zero retries, so a slow upload fails once instead of being
        // posted again.
        imgbbRequest.setRetryPolicy(DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(imgbbRequest)
    }

    private fun submitDepositRequestToFirestore(amount: Long, userTid: String, method: DepositMethod, imageUrl: String) {
        val userId = UserSessionManager.getUserId(this) ?: return
        // One generated id names both the deposit_requests document and the user's history copy,
        // so the two can be matched.
        val requestId = db.collection("deposit_requests").document().id

        // The hosted image URL is stored as transactionRefId and the typed TID as userTid. Status
        // starts as Pending.
        val depositRequestData = hashMapOf(
            "docId" to requestId,
            "userId" to userId,
            "userName" to userName,
            "userMobile" to userMobile,
            "amount" to amount,
            "transactionRefId" to imageUrl,
            "userTid" to userTid,
            "method" to method.name,
            "status" to "Pending",
            "timestamp" to Timestamp(Date())
        )

        val batch = db.batch()
        batch.set(db.collection("deposit_requests").document(requestId), depositRequestData)
        val userHistoryRef = db.collection("users").document(userId).collection("user_transactions").document(requestId)
        // Adding a pair to a map produces a new map, so the history copy gets type Deposit while
        // the request document does not.
        val historyData = depositRequestData + ("type" to "Deposit")
        batch.set(userHistoryRef, historyData)

        // Both documents are written in one batch. On success the form, the preview and the stored
        // URI are reset for the next request.
        batch.commit().addOnSuccessListener {
            showInfoDialog("Request Submitted!", "Your request has been sent for verification.")
            transactionAmountInput.text.clear(); transactionRefInput.text.clear()
            ivScreenshotPreviewDeposit.visibility = View.GONE
            tvUploadStatusDeposit.text = "Upload Payment Screenshot (Required)"
            selectedDepositImageUri = null
            sendDepositRequestButton.isEnabled = true
        }.addOnFailureListener { sendDepositRequestButton.isEnabled = true; Toast.makeText(this, "Failed to submit request: ${it.message}", Toast.LENGTH_SHORT).show() }
    }

    private fun performPaymentIdTransaction(paymentId: String) {
        val userId = UserSessionManager.getUserId(this) ?: return
        val userRef = db.collection("users").document(userId)
        // Firestore treats a slash in a document id as a path separator, so such input is refused
        // before the reference is built.
        if (paymentId.contains('/')) { Toast.makeText(this, "Invalid Payment ID.", Toast.LENGTH_LONG).show(); return }
        val paymentIdRef = db.collection("PaymentIds").document(paymentId)

        // Expected rejections are returned as TransactionResult values and therefore arrive in the
        // success listener. Only a bad amount throws and reaches the failure listener.
        db.runTransaction { transaction ->
            val paymentIdSnapshot = transaction.get(paymentIdRef)
            if (!paymentIdSnapshot.exists()) return@runTransaction TransactionResult.InvalidId
            // The document counts as used only when isUsed is the Boolean true.
            if (paymentIdSnapshot.data?.get("isUsed") == true) return@runTransaction TransactionResult.AlreadyUsed

            // paymentAmount is stored as text. "250" parses to 250, while missing or non-numeric
            // text becomes 0, and a value of 0 or less aborts the transaction.
            val paymentAmount = paymentIdSnapshot.getString("paymentAmount")?.toLongOrNull() ?: 0L
            if (paymentAmount <= 0) throw Exception("Invalid payment amount")

            transaction.update(userRef, "depositBalance", FieldValue.increment(paymentAmount))
            // The ID is deleted in the same transaction that credits the balance. A second
            // redemption finds no document and gets InvalidId, and a concurrent one that Firestore
            // retries sees the same.
            transaction.delete(paymentIdRef)

            val historyRef = userRef.collection("user_transactions").document()
            // The history record is added in the same transaction, with type Deposit, so it shows
            // under the Deposit tab.
            val historyRecord = mapOf("docId" to historyRef.id, "userId" to userId, "amount" to paymentAmount, "type" to "Deposit", "method" to "Payment ID", "status" to "PAID", "timestamp" to Timestamp(Date()))
            transaction.set(historyRef, historyRecord)
            TransactionResult.Success(paymentAmount)
        }.addOnSuccessListener { result ->
            when (result) {
                is TransactionResult.Success -> {
                    showInfoDialog("Deposit Successful!", "${result.amount} Coins have been added.")
                    paymentIdInput.text.clear(); playSound()
                }
                is TransactionResult.InvalidId -> Toast.makeText(this, "Invalid Payment ID.", Toast.LENGTH_LONG).show()
                is TransactionResult.AlreadyUsed -> Toast.makeText(this, "This Payment ID has already been used.", Toast.LENGTH_LONG).show()
            }
        }.addOnFailureListener { Toast.makeText(this, "Transaction failed: ${it.message}", Toast.LENGTH_LONG).show() }
    }

    private fun fetchPaymentSystemSettings() {
        snapshotListeners += db.collection("app_controls").document("payment_system")
            .addSnapshotListener { snapshot, e ->
                isPaymentIdSectionEnabled = if (e != null) false else snapshot?.getBoolean("isEnabled") ?: false
                updateDepositSectionsVisibility()
            }
    }

    private fun fetchDepositMethods() {
        // Only methods whose enabled field is true are listened for.
        snapshotListeners += db.collection("deposit_methods").whereEqualTo("enabled", true).addSnapshotListener { snapshot, e ->
            if (e != null) {
                // A listen error turns the screenshot option off and leaves the existing list as
                // it is.
                isAddDiamondSectionEnabled = false
                updateDepositSectionsVisibility()
                return@addSnapshotListener
            }
            // The option is on only when at least one enabled method exists.
            isAddDiamondSectionEnabled = snapshot != null && !snapshot.isEmpty

            if (isAddDiamondSectionEnabled) {
                // The list is rebuilt only when at least one method was found. Each entry takes
                // its document id as its id.
                depositMethodsList.clear()
                snapshot?.documents?.forEach { doc -> doc.toObject(DepositMethod::class.java)?.copy(id = doc.id)?.let { depositMethodsList.add(it) } }
                depositMethodAdapter.notifyDataSetChanged()
                // The first method is selected automatically only when nothing is selected yet.
                if (depositMethodsList.isNotEmpty() && selectedDepositMethod == null) {
                    depositMethodAdapter.selectFirstItem()
                    updateSelectedMethodDetails(depositMethodsList[0])
                }
            }
            updateDepositSectionsVisibility()
        }
    }

    private fun updateSelectedMethodDetails(method: DepositMethod) {
        // Stores the choice that deposit submission will use and shows that method's account
        // number and note.
        selectedDepositMethod = method
        selectedMethodDetailsCard.visibility = View.VISIBLE
        accountNumberText.text = method.accountNumber
        depositNoteText.text = method.note
        // The logo is the drawable named after the method's document id in lower case; for
        // example, id BankA looks up banka. A result of 0 means no such drawable exists, and the
        // app logo is shown instead.
        val resourceId = resources.getIdentifier(method.id.lowercase(), "drawable", packageName)
        if (resourceId != 0) selectedMethodLogo.setImageResource(resourceId) else selectedMethodLogo.setImageResource(R.drawable.applogo)
    }

    /**
     * Declared down here but still initialised with the other properties when the activity is
     * constructed, before onCreate passes it to the adapter.
     */
    private val depositMethodsList = mutableListOf<DepositMethod>()


    private fun updateDepositSectionsVisibility() {
        // When no other section is open, Deposit is forced visible, so listener updates land on
        // the default section.
        if (listOf(withdrawSection, historySection, convertSection, shareSection).none { it.visibility == View.VISIBLE }) depositSection.visibility = View.VISIBLE
        // With both options off, the no-methods layout is shown and every deposit control is
        // hidden.
        if (!isPaymentIdSectionEnabled && !isAddDiamondSectionEnabled) {
            noMethodsLayout.visibility = View.VISIBLE
            depositOptionsGroup.visibility = View.GONE
            paymentIdLayout.visibility = View.GONE
            addDiamondLayout.visibility = View.GONE
            selectedMethodDetailsCard.visibility = View.GONE
        } else {
            noMethodsLayout.visibility = View.GONE
            depositOptionsGroup.visibility = View.VISIBLE
            paymentIdRadioButton.visibility = if (isPaymentIdSectionEnabled) View.VISIBLE else View.GONE
            addDiamondRadioButton.visibility = if (isAddDiamondSectionEnabled) View.VISIBLE else View.GONE
            // When one option is off and the other is not checked, the enabled one is checked. For
            // example, payment ID turned off while Payment ID is checked switches to the
            // screenshot option, which also fires the group listener.
            if (!isPaymentIdSectionEnabled && depositOptionsGroup.checkedRadioButtonId != R.id.radio_add_diamond) addDiamondRadioButton.isChecked = true
            else if (!isAddDiamondSectionEnabled && depositOptionsGroup.checkedRadioButtonId != R.id.radio_payment_id) paymentIdRadioButton.isChecked = true
            // A layout is shown only when its option is both checked and enabled.
            paymentIdLayout.visibility = if(depositOptionsGroup.checkedRadioButtonId == R.id.radio_payment_id && isPaymentIdSectionEnabled) View.VISIBLE else View.GONE
            addDiamondLayout.visibility = if(depositOptionsGroup.checkedRadioButtonId == R.id.radio_add_diamond && isAddDiamondSectionEnabled) View.VISIBLE else View.GONE
            // The method details card appears only while the screenshot option is showing and a
            // method has been chosen.
            if (addDiamondLayout.visibility ==View.VISIBLE && selectedDepositMethod != null) selectedMethodDetailsCard.visibility = View.VISIBLE
        }
    }

    private fun openWhatsAppChatWithAdmin() {
        if (adminWhatsappNumber.isEmpty()) { Toast.makeText(this, "Admin contact not available. Please try again later.", Toast.LENGTH_SHORT).show(); return }
        // Spaces and plus signs are removed from the number before it goes into the chat link, and
        // the prefilled message is URL-encoded as UTF-8. Any failure to open the link is reported
        // as WhatsApp not being installed.
        try { val formattedNumber = adminWhatsappNumber.replace(" ", "").replace("+", ""); val message = "Hello Admin, I am from NOVA ARENA. I would like to deposit Diamonds. Please provide the details."; val url = "https://api.whatsapp.com/send?phone=$formattedNumber&text=${URLEncoder.encode(message, "UTF-8")}"; val intent = Intent(Intent.ACTION_VIEW); intent.data = Uri.parse(url); startActivity(intent) } catch (e: Exception) { Toast.makeText(this, "WhatsApp is not installed on your device.", Toast.LENGTH_SHORT).show(); e.printStackTrace() }
    }

    private fun fetchWithdrawalMethods() {
        // The settings document maps each method name to an enabled flag, and it is read once
        // instead of listened to.
        db.collection("withdrawal_methods").document("settings").get().addOnSuccessListener { document ->
            if (document != null && document.exists()) {
                // Old buttons are removed before the group is rebuilt.
                withdrawalMethodsGroup.removeAllViews()
                var hasEnabledMethods = false
                var isFirstMethod = true
                document.data?.forEach { (methodName, isEnabled) ->
                    if (isEnabled as Boolean) {
                        hasEnabledMethods = true
                        val radioButton = RadioButton(this)
                        radioButton.text = methodName
                        radioButton.setTextColor(ContextCompat.getColor(this, R.color.black))
                        withdrawalMethodsGroup.addView(radioButton)
                        if (isFirstMethod) {
                            // Checking the first enabled button fires the group listener from
                            // setupListeners, which sets selectedWithdrawalMethod and its logo.
                            radioButton.isChecked = true; isFirstMethod = false
                        }
                    }
                }
                // When no method is enabled, the no-methods layout replaces the form.
                updateWithdrawalUIVisibility(hasEnabledMethods)
            } else {
                updateWithdrawalUIVisibility(false)
            }
        }.addOnFailureListener { updateWithdrawalUIVisibility(false) }
    }

    private fun updateWithdrawalUIVisibility(hasMethods: Boolean) {
        if (hasMethods) {
            layoutWithdrawalForm.visibility = View.VISIBLE; layoutNoWithdrawalMethods.visibility = View.GONE
        } else {
            layoutWithdrawalForm.visibility = View.GONE; layoutNoWithdrawalMethods.visibility = View.VISIBLE
        }
    }

    private fun updateWithdrawalMethodImage(methodName: String?) {
        // With no method chosen, the logo is hidden.
        if (methodName == null) { selectedWithdrawalMethodImage.visibility = View.GONE; return }
        // The logo is looked up the same way as for deposit methods: a drawable named after the
        // lower-cased label, hidden when none exists.
        val resourceId = resources.getIdentifier(methodName.lowercase(), "drawable", packageName)
        if (resourceId != 0) { selectedWithdrawalMethodImage.setImageResource(resourceId); selectedWithdrawalMethodImage.visibility = View.VISIBLE } else { selectedWithdrawalMethodImage.visibility = View.GONE }
    }

    private fun handleWithdrawalRequest() {
        val accountNumber = withdrawalAccountNumberInput.text.toString().trim()
        val accountName = withdrawalAccountNameInput.text.toString().trim()
        val amountStr = withdrawalAmountInput.text.toString()
        val amount = amountStr.toLongOrNull()
        // Validation stops at the first failure: method chosen, all fields filled, whole positive
        // amount, at least minWithdrawalLimit, and not above the cached winning balance.
        if (selectedWithdrawalMethod == null) { Toast.makeText(this, "Please select a payment method.", Toast.LENGTH_SHORT).show(); return }
        if (accountNumber.isEmpty() || accountName.isEmpty() || amountStr.isEmpty()) { Toast.makeText(this, "Please fill all fields.", Toast.LENGTH_SHORT).show(); return }
        if (amount == null || amount <= 0) { Toast.makeText(this, "Please enter a valid amount.", Toast.LENGTH_SHORT).show(); return }
        if (amount < minWithdrawalLimit) { Toast.makeText(this, "Minimum withdrawal amount is $minWithdrawalLimit", Toast.LENGTH_LONG).show(); return }
        if (amount > currentWinningBalance) { Toast.makeText(this, "Insufficient winning balance.", Toast.LENGTH_LONG).show(); return }
        val userId = UserSessionManager.getUserId(this) ?: return
        val userRef = db.collection("users").document(userId)
        // The balance is deducted when the request is made, inside the same transaction that
        // writes the request and its history copy. Requesting 600 from 1000 leaves 400 while the
        // request stays Pending.
        db.runTransaction { transaction ->
            val userSnapshot = transaction.get(userRef)
            val winningBalance = userSnapshot.getLong("winningBalance") ?: 0L
            if (amount > winningBalance) throw Exception("You don't have enough winning balance.")
            transaction.update(userRef, "winningBalance", winningBalance - amount)
            // The request id is reused for the history document, so the two records share one id.
            val requestRef = db.collection("withdrawal_requests").document()
            val requestData = hashMapOf("docId" to requestRef.id, "userId" to userId, "userName" to userName, "userMobile" to userMobile, "amount" to amount, "method" to selectedWithdrawalMethod, "accountNumber" to accountNumber, "accountName" to accountName, "status" to "Pending", "timestamp" to Timestamp(Date()))
            transaction.set(requestRef, requestData)
            val historyRef = userRef.collection("user_transactions").document(requestRef.id)
            val historyData = requestData + ("type" to "Withdrawal")
            transaction.set(historyRef, historyData)
        }.addOnSuccessListener {
            showInfoDialog("Request Sent!", "Your withdrawal request has been sent for processing.")
            withdrawalAccountNumberInput.text.clear(); withdrawalAccountNameInput.text.clear(); withdrawalAmountInput.text.clear()
        }.addOnFailureListener { e -> Toast.makeText(this, "Failed: ${e.message}", Toast.LENGTH_LONG).show() }
    }

    private fun sendTargetedNotification(targetUserId: String, title: String, message: String) {
        // Looks up the receiver's stored oneSignalId and calls the push API only when it is
        // present. Each miss is logged, not shown to the user.
        db.collection("users").document(targetUserId).get()
            .addOnSuccessListener { document ->
                if (document != null && document.exists()) {
                    val targetSubscriptionId = document.getString("oneSignalId")
                    if (!targetSubscriptionId.isNullOrEmpty()) {
                        callOneSignalApi(targetSubscriptionId, title, message)
                    } else {
                        Log.e("WalletActivity", "Receiver's OneSignal ID not found.")
                    }
                } else {
                    Log.e("WalletActivity", "Receiver's user document not found.")
                }
            }
            .addOnFailureListener { e ->
                Log.e("WalletActivity", "Error fetching receiver's user data", e)
            }
    }

    private fun callOneSignalApi(targetSubscriptionId: String, title: String, message: String) {
        //  CHECK IF KEYS ARE LOADED
        if (oneSignalAppId.isEmpty() || oneSignalRestApiKey.isEmpty()) {
            Log.e("WalletActivity", "OneSignal keys are missing. Push failed.")
            return
        }

        val notificationContent = JSONObject()
        try {
            notificationContent.put("app_id", oneSignalAppId)
            // Targets exactly one subscription id. The headings and contents carry the English
            // text under the en key.
            notificationContent.put("include_subscription_ids", JSONArray().put(targetSubscriptionId))
            val heading = JSONObject().put("en", title)
            notificationContent.put("headings", heading)
            val content = JSONObject().put("en", message)
            notificationContent.put("contents", content)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val oneSignalRequest = object : JsonObjectRequest(Request.Method.POST, oneSignalApiUrl, notificationContent,
            Response.Listener {
                Log.i("WalletActivity", "Push notification sent to receiver.")
            },
            Response.ErrorListener { error ->
                Log.e("WalletActivity", "Failed to send push notification: ${error.networkResponse?.statusCode} ${error.message}")
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json; charset=utf-8"
                // The REST key is sent in a Basic Authorization header, with a JSON content type.
                headers["Authorization"] = "Basic $oneSignalRestApiKey"
                return headers
            }
        }
        // Goes through the shared queue, so the push can still complete if this screen closes.
        requestQueue.add(oneSignalRequest)
    }

    //  SAFE FUNCTIONS FOR IMAGE CHOOSER

    private fun openImageChooserForDeposit() {
        // ACTION_PICK over external images lets the user choose from the gallery. The result
        // returns to onActivityResult under PICK_DEPOSIT_IMAGE_REQUEST.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, PICK_DEPOSIT_IMAGE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Accepts only an OK result for this request code that carries a non-null URI. A cancelled
        // pick leaves any earlier selection in place.
        if (requestCode == PICK_DEPOSIT_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            selectedDepositImageUri = data.data
            ivScreenshotPreviewDeposit.setImageURI(selectedDepositImageUri)
            ivScreenshotPreviewDeposit.visibility = View.VISIBLE
            // The preview and the status text confirm the choice, and the upload waits for the
            // submit button.
            tvUploadStatusDeposit.text = "Screenshot Selected. Click Submit."
        }
    }

    //  ANIMATIONS

    private fun animateContentContainerIn() {
        try {
            // Played every time a section is switched, so the newly shown section slides up from
            // the bottom.
            val animBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom)
            contentContainer.startAnimation(animBottom)
        } catch (e: Exception) {
            Log.e("WalletActivity", "Error starting content container animation", e)
        }
    }

    private fun startEntryAnimations() {
        try {
            val animLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left)
            val animRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right)
            val animTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top)

            // The offsets stagger the entry: the deposit card at 0 ms, the winning card at 150,
            // the exchange card at 300, the first button row at 300 and the second row at 450.
            animTop.startOffset = 150
            animRight.startOffset = 300
            cardDepositBalance.startAnimation(animLeft)
            cardWinningBalance.startAnimation(animTop)
            cardExchangeRate.startAnimation(animRight)

            // Each view gets its own Animation instance because the offsets differ from row to
            // row.
            val animLeftButtons1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left)
            val animRightButtons1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right)
            animLeftButtons1.startOffset = 300
            animRightButtons1.startOffset = 300
            depositButton.startAnimation(animLeftButtons1)
            withdrawButton.startAnimation(animRightButtons1)

            val animLeftButtons2 = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left)
            val animRightButtons2 = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right)
            val animTopButtons2 = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top)
            animLeftButtons2.startOffset = 450
            animTopButtons2.startOffset = 450
            animRightButtons2.startOffset = 450
            historyButton.startAnimation(animLeftButtons2)
            convertButton.startAnimation(animTopButtons2)
            shareButton.startAnimation(animRightButtons2)
        } catch (e: Exception) { Log.e("WalletActivity", "Error starting entry animations", e) }
    }
}
