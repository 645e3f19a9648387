/*
 * Shows upgrade packs in a paged carousel and lets the user buy a store subscription or a
 * diamond-priced pack, restore earlier purchases or cancel a membership. Once the activity is
 * created, setupViews uses the current profile's level and VIP state to choose which packs and
 * buttons to show. Only in the subscription branches does it build a BillingManager, whose setup
 * callback starts a price query that rewrites pack prices and discounts. Store purchases and
 * restores flow through handlePurchases into the profile's updateSubscription, while diamond packs
 * and cancellations go straight to ServerApi2.verifyPurchase. Every lateinit field is filled in
 * setupViews before the billing manager that reads them exists.
 */
package app.subscription

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.tortefen.mykara.BaseApplication
import com.tortefen.mykara.R
import com.tortefen.mykara.assets.subscription.ItemSubSpecialBonusView
import com.tortefen.mykara.customview.AvatarImage
import com.tortefen.mykara.fragment.BaseFragment
import app.event.ValueHolder
import app.model2.BaseModel
import app.model2.ServerApi2
import app.model2.SessionManager
import app.model2.StorePackage
import app.model2.UserProfile
import app.pager.ZoomPageTransformer
import v9.AppConfig
import app.util.LoadingDialog
import app.util.NetworkUtils
import app.util.ToastHelper
import app.util.ViewUtils
import org.greenrobot.eventbus.EventBus
import app.billing.BillingCallback
import app.billing.BillingManager
import app.billing.CashPack
import app.billing.SubscriptionDefaults

class SubscriptionFragment : BaseFragment() {
    /**
     * Filled from SubscriptionDefaults in setupViews. querySkuDetails reads entries 0, 1 and 2 as
     * one-month, three-month and twelve-month packs, so the list needs at least three entries in
     * that order.
     */
    private lateinit var subsPacks: MutableList<CashPack>
    private lateinit var diamondPacks: MutableList<StorePackage>
    /**
     * Stays null unless setupViews takes the subscription branch, and in that case every
     * billingManager?. call here does nothing.
     */
    private var billingManager: BillingManager? = null
    private lateinit var adapter: SubscriptionPackAdapter
    private lateinit var account: UserProfile
    private lateinit var me: SessionManager
    /**
     * Set by restorePurchases and never cleared here. handlePurchases uses it to tell a restore
     * that found no known product apart from other purchase updates.
     */
    private var restoreRequested = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_buy_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.upgrade_account))
        imgBack.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The null check creates the dialog once, so a fragment that attaches again keeps its
        // existing dialog.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(requireActivity())
        }
    }

    private fun initBillingManager() {
        showLoading()
        // Setup success leads to querySkuDetails, setup failure hides the loading shown above, and
        // every purchase update, from a new purchase or a restore, goes to handlePurchases.
        billingManager = BillingManager(requireActivity(), object :
            BillingManager.BillingListener {
            override fun onBillingClientSetupFinished() {
                querySkuDetails()
            }

            override fun onSetupBillingFail(billingResult: BillingResult?) {
                hideLoading()
                ToastHelper.showSuccessToast(
                    requireActivity(),
                    getString(R.string.billing_setup_fail)
                )
            }

            override fun onPurchasesUpdated(purchases: List<Purchase>?) {
                handlePurchases(purchases)
            }

            override fun onConsumeFinished(token: String?, result: Int) {
                Log.d(TAG, "onConsumeFinished: token $token result $result")
            }
        })
    }

    /**
     * Returns null without doing anything when the fragment has no view. Otherwise it fills the
     * carousel, chooses which pack list and buttons to show, and wires their clicks.
     */
    private fun setupViews() = view?.run {
        val imageAvatar = findViewById<AvatarImage>(R.id.imgAvatar)
        imageAvatar.setMsAccount(AppConfig.getCurrentProfile().user)
        imageAvatar.loadAvatar()
        adapter = SubscriptionPackAdapter()
        adapter.setOnClickBuyPack { item ->
            onPackSelected(item)
        }
        val viewPager = findViewById<ViewPager>(R.id.viewpager_subscript)
        viewPager.adapter = adapter
        viewPager.setPageTransformer(true, ZoomPageTransformer())
        // The 50dp side padding with clipToPadding off lets the neighbouring pages peek in at both
        // edges of the centred pack.
        viewPager.setPadding(ViewUtils.dpToPx(50), 0, ViewUtils.dpToPx(50), 0)
        viewPager.clipToPadding = false
        subsPacks = SubscriptionDefaults.getInstance().subscriptionDefault
        diamondPacks = SubscriptionDefaults.getInstance().subsTypeDimondsDefault
        val data = mutableListOf<BaseModel>()
        account = AppConfig.getCurrentProfile().user
        me = AppConfig.getCurrentProfile()
        // There are three cases. At max level the user gets subscription packs with no diamond
        // link. Neither mid nor max level gives subscription packs plus a diamond link. Mid level
        // below max gives diamond packs only and no billing setup.
        if(!me.isMidLevel || me.hasMaxLevel()){
            if(me.hasMaxLevel()){
                data.addAll(subsPacks)
                findViewById<TextView>(R.id.tv_purchase_by_diamond).visibility = View.GONE
                // Non-VIP users see the shared button as a restore action. VIP users at max level
                // get no button or divider at all.
                if(!me.isVipUser){
                    findViewById<TextView>(R.id.btn_cancel_golden_member).apply {
                        visibility = View.VISIBLE
                    }
                    findViewById<View>(R.id.divider_btn_cancel).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.btn_cancel_golden_member).text = getString(R.string.restore_golden_member)
                }else{
                    findViewById<TextView>(R.id.btn_cancel_golden_member).apply {
                        visibility = View.GONE
                    }
                    findViewById<View>(R.id.divider_btn_cancel).visibility = View.GONE
                }
            }else{
                data.addAll(subsPacks)
                findViewById<TextView>(R.id.tv_purchase_by_diamond).visibility = View.VISIBLE
                // Tapping the diamond link hides it, turns the shared button into cancel for VIP
                // users or hides it otherwise, and swaps the carousel over to the diamond packs.
                findViewById<TextView>(R.id.tv_purchase_by_diamond).setOnClickListener {
                    findViewById<TextView>(R.id.tv_purchase_by_diamond).apply {
                        visibility = View.GONE
                    }
                    if(me.isVipUser){
                        findViewById<TextView>(R.id.btn_cancel_golden_member).apply {
                            visibility = View.VISIBLE
                            setText(getString(R.string.cancel_golden_menber))
                        }
                        findViewById<View>(R.id.divider_btn_cancel).apply {
                            visibility = View.VISIBLE
                        }
                    }else{
                        findViewById<TextView>(R.id.btn_cancel_golden_member).apply {
                            visibility = View.GONE
                        }
                        findViewById<View>(R.id.divider_btn_cancel).apply {
                            visibility = View.GONE
                        }
                    }
                    // This local list shadows the outer data, so the swap replaces the adapter
                    // contents with diamond packs only.
                    val data = mutableListOf<BaseModel>()
                    data.addAll(diamondPacks)
                    updateAdapter(data)
                }
                if(!me.isVipUser){
                    findViewById<TextView>(R.id.btn_cancel_golden_member).apply {
                        visibility = View.VISIBLE
                    }
                    findViewById<View>(R.id.divider_btn_cancel).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.btn_cancel_golden_member).text = getString(R.string.restore_golden_member)
                }else{
                    findViewById<TextView>(R.id.btn_cancel_golden_member).apply {
                        visibility = View.GONE
                    }
                    findViewById<View>(R.id.divider_btn_cancel).visibility = View.GONE
                }
            }
            // Runs after the adapter, subsPacks and account are set, because the setup callback
            // leads to querySkuDetails and updateAdapter, which read them.
            initBillingManager()
        }else{
            data.addAll(diamondPacks)
            findViewById<TextView>(R.id.tv_purchase_by_diamond).visibility = View.GONE
            if(me.isVipUser){
                findViewById<TextView>(R.id.btn_cancel_golden_member).apply {
                    visibility = View.VISIBLE
                     setText(getString(R.string.cancel_golden_menber))
                }
                findViewById<View>(R.id.divider_btn_cancel).visibility = View.VISIBLE
            }else{
                findViewById<TextView>(R.id.btn_cancel_golden_member).apply {
                    visibility = View.GONE
                }
                findViewById<View>(R.id.divider_btn_cancel).visibility = View.GONE
            }
        }
        findViewById<TextView>(R.id.btn_cancel_golden_member).setOnClickListener {
            // The button's shown text picks the action: the cancel label opens the confirmation
            // dialog, and any other text starts a restore.
            if(findViewById<TextView>(R.id.btn_cancel_golden_member).text.equals(getString(R.string.cancel_golden_menber))){
                showCancelMembershipDialog()
            }else{
                restorePurchases()
            }
        }
        updateAdapter(data)
        // Opens on the second page, so one page sits on each side at first.
        viewPager.currentItem = 1
        // Turns the VIP factor into a whole percent. For example, 0.25 becomes 25, and toInt
        // truncates, so 0.257 also becomes 25.
        var percent = (AppConfig.getSubscribedVipFactor() * 100).toInt()
        findViewById<ItemSubSpecialBonusView>(R.id.item_bonus_exps).setDescriptionText(
            getString(
                R.string.subs_bonus_exps,
                percent
            )
        )
    }

    // =========================================================================================
    // CANCEL MEMBERSHIP: Show confirmation dialog
    // =========================================================================================
    private fun showCancelMembershipDialog() {
        // Only the positive button proceeds. The negative button has a null listener and just
        // closes the dialog.
        AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.cancel_golden_menber)
            setMessage(R.string.really_cancel_golden_menber)
            setNegativeButton(R.string.cancel2, null)
            setPositiveButton(R.string.ok) { _, _ ->
                onCancelMembershipConfirmed()
            }
        }.create().show()
    }

    // =========================================================================================
    // CANCEL MEMBERSHIP: Handle confirmation
    // =========================================================================================
    private fun onCancelMembershipConfirmed() {
        // Without a network the user gets a toast and no loading indicator, and the server is
        // never called.
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
            ToastHelper.showSuccessToast(
                requireActivity(),
                getString(R.string.message_network_error)
            )
            return
        }
        showLoading()
        // Sends false along with the account's current subscriptedType and subscriptedDiamonds.
        // UpdateCallback hides the loading shown above and reports the outcome.
        ServerApi2.verifyPurchase(
            requireActivity(),
            false,
            account.subscriptedType,
            account.subscriptedDiamonds,
            null,
            UpdateCallback(this)
        )
    }

    // =========================================================================================
    // RESTORE PURCHASES: Restore Google Play purchases
    // =========================================================================================
    private fun restorePurchases() {
        restoreRequested = true
        // Results come back through the listener's onPurchasesUpdated, and restoreRequested is
        // already true by the time handlePurchases runs.
        billingManager?.restoreActivePurchases()
    }

    // =========================================================================================
    // QUERY SKU DETAILS: Query product details from Google Play
    // =========================================================================================
    private fun querySkuDetails() {
        // Builds one query entry per configured product id, each typed "inapp", so prices are read
        // from oneTimePurchaseOfferDetails below.
        val skus = SubscriptionDefaults.getInstance().productIds
        val products = skus.map { sku ->
            QueryProductDetailsParams.Product.newBuilder().apply {
                setProductType("inapp")
                setProductId(sku)
            }.build()
        }

        billingManager?.queryProductDetailsAsync(products) {
                responseCode: BillingResult,
                skuDetails: List<ProductDetails> ->
            if (responseCode.responseCode != 0) {
                ToastHelper.showSuccessToast(
                    requireActivity(),
                    getString(R.string.connot_connect_to_playstore)
                )
            } else if (skuDetails.size > 0) {
                // Matches each returned detail to packs by id. Packs with no returned detail keep
                // their default price and price string.
                for (detail in skuDetails) {
                    val productId = detail.productId
                    for (pack in subsPacks) {
                        if (pack.id == productId) {
                            // oneTimePurchaseOfferDetails must be non-null for every detail whose id matches a pack; !!
                            // throws otherwise.
                            pack.priceStr = detail.oneTimePurchaseOfferDetails!!.formattedPrice
                            pack.price = detail.oneTimePurchaseOfferDetails!!.priceAmountMicros
                        }
                    }
                }

                // Calculate discount
                val priceMonthly = subsPacks[0].price
                val price3Monthly = subsPacks[1].price.toDouble() / 3
                val priceYearly = subsPacks[2].price.toDouble() / 12
                // Both discounts compare per-month cost with the one-month price and truncate. For
                // example, a monthly price of 1,000,000 micros and a three-month price of
                // 2,400,000 (800,000 a month) give 20. A yearly price of 8,400,000 (700,000 a
                // month) gives 30.
                val discount3Monthly = ((priceMonthly - price3Monthly).toDouble() / (priceMonthly.toDouble()) * 100).toInt()
                val discountYearly = ((priceMonthly - priceYearly).toDouble() / (priceMonthly.toDouble()) * 100).toInt()
                subsPacks[1].discount = discount3Monthly
                subsPacks[2].discount = discountYearly
                val data1 = mutableListOf<BaseModel>()
                data1.addAll(subsPacks)
                // Replaces whatever the carousel shows with the subscription packs, even if the
                // user has already switched to the diamond list.
                updateAdapter(data1)
            }
        }
    }

    // =========================================================================================
    // HANDLE PURCHASES: Process Google Play purchases
    // =========================================================================================
    private fun handlePurchases(purchases: List<Purchase>?) {
        // Map the purchased product to its subscription type
        var subType = 0
        // When several purchases match, the loop keeps overwriting both values, so the last
        // matching purchase in the list wins. Unknown products leave subType at 0.
        var furthestTimeRemaining: Purchase? = null

        if (purchases != null) {
            for (p in purchases) {
                // Only the first product id of each purchase is checked.
                val skuItem = p.products[0]
                Log.d(TAG, "handlePurchase: $skuItem")
                when (skuItem) {
                    "com.vnmobisofts.karaoke.viponemonth" -> {
                        subType = 11
                        furthestTimeRemaining = p
                    }

                    "com.vnmobisofts.karaoke.vip3months" -> {
                        subType = 12
                        furthestTimeRemaining = p
                    }

                    "com.vnmobisofts.karaoke.viponeyear" -> {
                        subType = 14
                        furthestTimeRemaining = p
                    }
                }
            }
        }

        // Update subscription status
        val updateCallback = object : BillingCallback {
            // Both success paths keep the loading indicator up. In onResult it stays until the
            // delayed step hides it.
            override fun onSuccess() {
                showLoading()
            }

            override fun onResult(success: Boolean, errorMsg: String?) {
                if (success) {
                    showSuccessMessage(getString(R.string.subscript_success))
                    showLoading()
                    // Waits 2000 ms so the success message can be read before leaving. The
                    // try/catch covers the fragment having detached meanwhile, because
                    // requireActivity then throws.
                    Handler().postDelayed({
                        try {
                            hideLoading()
                            requireActivity().onBackPressed()
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                        }
                    }, 2000)
                } else {
                    hideLoading()
                    showErrorMessage(errorMsg)
                }
            }
        }

        // Called even when subType is still 0 and the purchase is null, so the profile gets every
        // update, including an empty restore.
        AppConfig.getCurrentProfile().updateSubscription(requireActivity(), subType, furthestTimeRemaining, updateCallback)

        // If restore was requested but no subscription purchase was found, show message
        if (subType == 0 && restoreRequested) {
            ToastHelper.showSuccessToast(activity, this.getString(R.string.not_vip_yet))
            hideLoading()
        } else {
            hideLoading()
        }
    }

    // =========================================================================================
    // ON PACK SELECTED: Launch billing flow for selected pack
    // =========================================================================================
    private fun onPackSelected(item: BaseModel) {
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
            ToastHelper.showSuccessToast(
                requireActivity(),
                getString(R.string.message_network_error)
            )
            return
        }
        // Store packs go through the billing flow, and the result comes back asynchronously via
        // onPurchasesUpdated. Diamond packs skip billing and are sent to the server with true plus
        // the pack's own type and diamonds.
        if (item is CashPack) {
            billingManager?.launchBillingFlow(item.id)
        }
        if (item is StorePackage) {
            showLoading()
            ServerApi2.verifyPurchase(
                activity,
                true,
                item.type,
                item.diamonds,
                null,
                object : ServerApi2.ResultCallback {
                    override fun onSuccess(code: Int, data: Any?) {
                        hideLoading()
                        Log.d(TAG, "update subs success: ")
                        ToastHelper.showErrorToast(
                            activity,
                            this@SubscriptionFragment.getString(R.string.subscript_success)
                        )
                        // Posts two ValueHolder events and sets the application flag before
                        // leaving the screen. UpdateCallback does the same steps but stays on the
                        // screen.
                        EventBus.getDefault()
                            .post(ValueHolder(28, null))
                        EventBus.getDefault().post(
                            ValueHolder(
                                9,
                                null
                            )
                        )
                        BaseApplication.getInstance().setFlag(true)
                        requireActivity().onBackPressed()
                    }

                    override fun onError(code: Int, message: String?) {
                        hideLoading()
                        ToastHelper.showSuccessToast(activity, message)
                    }
                })
        }
    }

    /**
     * Does nothing without a view. adapter is lateinit, so this must not run before setupViews has
     * created it.
     */
    private fun updateAdapter(data: MutableList<BaseModel>) = view?.run {
        val viewPager = findViewById<ViewPager>(R.id.viewpager_subscript)
        viewPager.invalidate()
        adapter.setPacks(data)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The views are set up here rather than in onViewCreated, and AvatarImage, the ViewPager
        // and the buttons are looked up through the fragment's view.
        setupViews()
    }

    override fun onDestroy() {
        // Releases the billing manager before the base teardown. When it was never created, the
        // safe call skips this.
        billingManager?.destroy()
        super.onDestroy()
    }

    /**
     * Holds the fragment so the cancel path's server result can hide its loading dialog and show
     * toasts. On error it uses requireActivity, which throws if the fragment has detached by then.
     */
    class UpdateCallback(fragment: SubscriptionFragment) : ServerApi2.ResultCallback {
        private val fragment: SubscriptionFragment

        init {
            this.fragment = fragment
        }

        override fun onSuccess(code: Int, data: Any?) {
            fragment.hideLoading()
            Log.d(TAG, "update subs success: ")
            ToastHelper.showErrorToast(fragment.activity, fragment.getString(R.string.message_succeed))
            EventBus.getDefault().post(ValueHolder(28, null))
            BaseApplication.getInstance().setFlag(true)
            EventBus.getDefault().post(ValueHolder(9, null))
        }

        override fun onError(code: Int, message: String?) {
            fragment.hideLoading()
            ToastHelper.showSuccessToast(fragment.requireActivity(), message)
        }
    }

    companion object {
        private const val TAG = "BuySubscriptionFragment"
    }
}
