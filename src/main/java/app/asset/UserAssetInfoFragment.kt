/*
 * Shows the signed-in user's wallet: level progress, VIP donation, diamond count and bean count,
 * with pull-to-refresh to reload it from the server. setAccount must be called before
 * onActivityCreated, because that method binds the lateinit account right away. A refresh goes
 * through loadAccountInfo, then ServerApi2.refreshUserInfo, then onAccountLoaded. On success that
 * replaces account with the returned profile and rebinds the views. The purchase, earn-bean and
 * experience rows open other activities and pass them values from the current account.
 */
package app.asset

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tortefen.mykara.R
import com.tortefen.mykara.assets.norbezo.NorbeZoActivity
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity
import com.tortefen.mykara.fragment.BaseFragment
import app.model2.BaseModel
import app.model2.ServerApi2
import app.model2.UserProfile
import v9.AppConfig
import app.util.TextHelper
import app.util.ToastHelper
import app.util.ViewUtils
import utils.isOnline

class UserAssetInfoFragment : BaseFragment(), View.OnClickListener {

    /**
     * Created once in initViews; every bindAccountInfo call after that reuses it.
     */
    private lateinit var vipViewHolder: VipLevelView
    /**
     * Set by setAccount before display, then replaced by each successful refresh.
     */
    private lateinit var account: UserProfile

    private fun initViews() {
        val srfUserAssetInfo = ViewUtils.findSwipeRefreshLayout(view, R.id.srf_user_asset_info)
        // The spinner starts off; only a swipe turns it on, and both loadAccountInfo branches turn
        // it off again.
        srfUserAssetInfo.isRefreshing = false
        srfUserAssetInfo.setOnRefreshListener {
            loadAccountInfo()
        }
        vipViewHolder =
            VipLevelView(ViewUtils.findView(view, R.id.section_vip_level), requireContext())
        ViewUtils.findView(view, R.id.earn_exp_layout).setOnClickListener(this)
    }

    private fun loadAccountInfo() {
        // When offline, no request is sent: the spinner stops at once and the network error
        // message is shown.
        if (isOnline(requireContext())) {
            ServerApi2.refreshUserInfo(
                requireActivity(),
                AppConfig.getCurrentProfile().user
            ) { result, message ->
                onAccountLoaded(result, message) /* message == null -> success */
            }
        } else {
            ViewUtils.findSwipeRefreshLayout(view, R.id.srf_user_asset_info).setRefreshing(false)
            val message = getString(R.string.message_network_error)
            showErrorMessage(message)
        }
    }

    private fun onAccountLoaded(result: BaseModel?, message: String?) {
        ViewUtils.findSwipeRefreshLayout(view, R.id.srf_user_asset_info).setRefreshing(false)
        // On failure the message goes to a toast, and account and the bound views stay unchanged.
        if (message == null) {
            Log.d(
                "UserAssetInfo",
                "finishedGetInfo: Diamond " + AppConfig.getCurrentProfile().user.diamonds
            )
            // Fails if the result is null or not a UserProfile.
            account = result as UserProfile
            bindAccountInfo()
        } else {
            ToastHelper.showSuccessToast(activity, message)
        }
    }

    private fun bindAccountInfo() {
        LevelProgressHolder(ViewUtils.findView(view, R.id.section_level)).bind(
            null,
            account
        )
        // The first argument is passed as null here, as it is to LevelProgressHolder above.
        vipViewHolder.updateDonation(null, account.diamondsDonated)
        ViewUtils.findTextView(view, R.id.tv_diamond_number).text = TextHelper.formatNumber(account.diamonds)
        // Beans are widened to Double for AppConfig.formatDouble, while diamonds go through
        // TextHelper.formatNumber.
        ViewUtils.findTextView(view, R.id.tv_bean_number).text = AppConfig.formatDouble(account.beans.toDouble())

        // These listeners are set again on every bind, and each call replaces the previous
        // listener on the same view.
        ViewUtils.findView(view, R.id.tv_purchase_diamon).setOnClickListener(this)
        ViewUtils.findView(view, R.id.tv_earn_bean).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initViews must come first because bindAccountInfo uses vipViewHolder, which initViews
        // creates.
        initViews()
        bindAccountInfo()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_purchase_diamon -> {
                val intent = Intent(requireContext(), PurchaseDiamondActivity::class.java)
                startActivity(intent)
            }
            R.id.tv_earn_bean -> {
                val intent = Intent(requireContext(), NorbeZoActivity::class.java)
                // activity_type 0 goes with bean_number; the experience row below sends
                // activity_type 1 with exp_value. Both values are read from account when the row
                // is tapped.
                intent.putExtra("activity_type", 0)
                intent.putExtra("bean_number", account.beans)
                startActivity(intent)
            }
            R.id.earn_exp_layout -> {
                val intent = Intent(requireContext(), NorbeZoActivity::class.java)
                intent.putExtra("activity_type", 1)
                intent.putExtra("exp_value", account.exps)
                startActivity(intent)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_asset_info, container, false)
    }

    fun setAccount(account: UserProfile) {
        this.account = account
    }

}
