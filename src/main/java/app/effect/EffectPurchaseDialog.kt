/*
 * Builds and runs a purchase sheet for an effect subscription, showing week, month and year prices
 * in diamonds and greying out the tier the user already holds unexpired. create assigns
 * subscripted and fragment before calling createDialog, which reads both lateinit fields, so that
 * order must be kept. A plan tap records the choice in selectedPlan, and OK hands it to purchase.
 * purchase dismisses the sheet, shows loading and sends a new Subscription2 to
 * ServerApi.buyEffect. The returned state, handled on the UI thread, then reloads effects, offers
 * the diamond store or reports failure through callback.
 */
package app.effect

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.callbacks.StatusCallback
import app.model2.ApiPaths
import app.model2.ServerApi
import app.model2.Subscription2
import v9.AppConfig
import app.util.ToastHelper
import app.util2.AppHelper
import com.tortefen.mykara.R
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity
import com.tortefen.mykara.fragment.BaseFragment

/**
 * Holds one purchase flow. callback is never set by create, so the caller must assign it before a
 * server result arrives or the lateinit read throws.
 */
class EffectPurchaseDialog {
    /**
     * Current subscription: its effect supplies the three prices, and its type and expiry decide
     * which plan row is disabled.
     */
    lateinit var subscripted: Subscription2
    /**
     * Assigned only at the end of createDialog; show, cancel and purchase all read it.
     */
    lateinit var alertDialog: AlertDialog
    lateinit var fragment: BaseFragment
    /**
     * Gets (true, null) from PurchaseSuccessCallback after a successful reload, or (false, server
     * message) on a generic failure; the not-enough-diamonds path never calls it.
     */
    lateinit var callback: (Boolean, String?) -> Unit
    /**
     * Inflated sheet that selectPlan searches again on every plan tap to update the highlights.
     */
    lateinit var view: View

    // 0 = none, 1 = one week, 2 = one month, 3 = one year
    private var selectedPlan: Int = 0

    companion object {
        /**
         * Fields are set before createDialog because building the layout reads the prices and
         * subscription type from subscripted.
         */
        fun create(fragment: BaseFragment, subscripted: Subscription2): EffectPurchaseDialog {
            val dlg =  EffectPurchaseDialog()
            dlg.subscripted = subscripted
            dlg.fragment = fragment
            dlg.createDialog()
            return dlg
        }
    }

    fun show() {
        alertDialog.show()
    }

    /**
     * Separate alert for the stateMax result: the positive button opens PurchaseDiamondActivity,
     * and cancel just closes it without calling callback.
     */
    fun showNotEnoughDiamonds() {
        AlertDialog.Builder(fragment.context)
            .setTitle(R.string.dlg_not_enough_diamond_title)
            .setMessage(R.string.error_effect_not_enough_diamonds)
            .setPositiveButton(R.string.earn_diamond) { _, _ ->
                val intent = Intent(
                        fragment.activity,
                        PurchaseDiamondActivity::class.java)
                fragment.startActivity(intent)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun createDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(fragment.context)
        val inflater = LayoutInflater.from(fragment.context)
        view = inflater.inflate(R.layout.effect_buying_actionsheet, null)

        // Auto-renew selector
        val autoReloadSelector = view.findViewById<ImageView>(R.id.btn_autorenew)!!
        // Auto-renew starts on, and each tap flips it; OK passes whatever value it has at that
        // moment.
        autoReloadSelector.isSelected = true
        autoReloadSelector.setOnClickListener {
            autoReloadSelector.isSelected = !autoReloadSelector.isSelected
        }

        // 1 week buying
        val oneWeekPlanTitle = view.findViewById<TextView>(R.id.buy_1week_title)!!
        // The label reads as "1 <week word> - <price>", with the price converted to Int and then
        // passed to AppHelper.formatWithDecimals with 1.
        oneWeekPlanTitle.text = String.format("1 %s - %s", fragment.getString(R.string.subscript_week), AppHelper.formatWithDecimals(subscripted.effect.diamondsW.toInt(), 1))
        view.findViewById<View>(R.id.buy_1week)!!.setOnClickListener{
            selectPlan(1)
        }

        // disable 1 week pass if have active similar pass
        if (subscripted.subscriptedType == 1 && !subscripted.isExpired()) {
            oneWeekPlanTitle.setTextColor(0xFF808080.toInt())
            // A disabled view receives no clicks, so selectPlan(1) cannot be reached from this
            // row.
            view.findViewById<View>(R.id.buy_1week)!!.isEnabled = false
        }

        // 1 month buying
        val oneMonthPlanTitle = view.findViewById<TextView>(R.id.buy_1month_title)!!
        oneMonthPlanTitle.text = String.format("1 %s - %s", fragment.getString(R.string.subscript_month), AppHelper.formatWithDecimals(subscripted.effect.diamondsM.toInt(), 1))
        view.findViewById<View>(R.id.buy_1month)!!.setOnClickListener{
            selectPlan(2)
        }

        // disable 1 month pass if have active similar pass
        if (subscripted.subscriptedType == 2 && !subscripted.isExpired()) {
            oneMonthPlanTitle.setTextColor(0xFF808080.toInt())
            view.findViewById<View>(R.id.buy_1month)!!.isEnabled = false
        }

        // 1 year buying
        val oneYearPlanTitle = view.findViewById<TextView>(R.id.buy_1year_title)!!
        oneYearPlanTitle.text = String.format("1 %s - %s", fragment.getString(R.string.subscript_year), AppHelper.formatWithDecimals(subscripted.effect.diamondsY.toInt(), 1))
        view.findViewById<View>(R.id.buy_1year)!!.setOnClickListener{
            selectPlan(3)
        }

        // disable 1 year pass if have active 1-year pass
        if (subscripted.subscriptedType == 3 && !subscripted.isExpired()) {
            oneYearPlanTitle.setTextColor(0xFF808080.toInt())
            view.findViewById<View>(R.id.buy_1year)!!.isEnabled = false
        }

        // Ok button
        view.findViewById<View>(R.id.ok_button)!!.setOnClickListener {
            // The plan and auto-renew flag are read at tap time; a plan of 0 is rejected inside
            // purchase.
            purchase(selectedPlan, autoReloadSelector.isSelected)
        }

        // Cancel button
        view.findViewById<View>(R.id.cancel_button)!!.setOnClickListener {
            // Cancel only dismisses; no callback fires, so the caller hears nothing.
            this.alertDialog.dismiss()
        }

        builder.setView(view)
        // Back presses and outside taps cannot close the sheet, so only cancel or a valid OK
        // dismiss it.
        builder.setCancelable(false)

        this.alertDialog = builder.create()
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        this.alertDialog.window?.setBackgroundDrawableResource(R.color.transparent)
    }

    /**
     * Stores the plan and highlights exactly one row; a value outside 1..3 would be stored but
     * change no highlight.
     */
    private fun selectPlan(plan: Int) {
        val one_week_pack = view.findViewById<View>(R.id.buy_1week)!!
        val one_month_pack = view.findViewById<View>(R.id.buy_1month)!!
        val one_year_pack = view.findViewById<View>(R.id.buy_1year)!!
        selectedPlan = plan
        when(plan) {
            1 -> {
                one_week_pack.isSelected = true
                one_month_pack.isSelected = false
                one_year_pack.isSelected = false
            }
            2 -> {
                one_week_pack.isSelected = false
                one_month_pack.isSelected = true
                one_year_pack.isSelected = false
            }
            3 -> {
                one_week_pack.isSelected = false
                one_month_pack.isSelected = false
                one_year_pack.isSelected = true
            }
        }
    }

    private fun purchase(plan: Int, is_auto_renew: Boolean) {
        // With no plan chosen, a message is shown and the sheet stays open for another try.
        if (plan == 0) {
            ToastHelper.showSuccessToast(fragment.requireActivity(), fragment.getString(R.string.please_select_effect_pasckage))
            return
        }

        // A fresh request carries only the effect, the chosen plan as subscriptedType and the
        // auto-renew flag.
        val request = Subscription2()
        request.effect = subscripted.effect
        request.subscriptedType = plan
        request.isAutoRenewal = is_auto_renew

        // The sheet closes before the network call, so it cannot be submitted twice; each branch
        // below later hides the loading indicator.
        alertDialog.dismiss()
        fragment.showLoading()
        ServerApi.buyEffect(fragment.activity, request, object: StatusCallback {
            override fun onStatus(state: Int, message: String?) {
                // If the fragment has lost its activity, nothing runs, so loading is never hidden
                // and callback is never called.
                fragment.activity?.run {
                    runOnUiThread {
                        // On stateActive, loading stays up while effects reload, and
                        // PurchaseSuccessCallback hides it and reports success.
                        if (state == ApiPaths.stateActive) {
                            AppConfig.getCurrentProfile().client.loadServerEffects(fragment.activity, PurchaseSuccessCallback(this@EffectPurchaseDialog))
                        } else if (state == ApiPaths.stateMax) {
                            // stateMax is treated as too few diamonds, and the user is offered the
                            // diamond store instead of an error.
                            fragment.hideLoading()
                            showNotEnoughDiamonds()
                        } else {
                            fragment.hideLoading()
                            callback.invoke(false, message)
                        }
                    }
                }
            }
        })
    }

}
