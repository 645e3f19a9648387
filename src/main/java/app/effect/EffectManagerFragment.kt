/*
 * Shows the current profile's effect subscriptions, grouped by type, in a RecyclerView driven by
 * SubscriptionAdapter. It loads effects and user info from the server, and pull-to-refresh loads
 * them again. Tapping an effect either re-sends an already selected effect or overlays an
 * EffectDetailView on fragment_root. The "buy more" button opens EffectStoreFragment.
 * onActivityCreated must run before any loading or click path, because the adapter field is
 * lateinit and those paths all redraw through it.
 */
package app.effect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.effect2.Session
import app.event.ValueHolder
import app.model2.BaseModel
import app.model2.Effect
import app.model2.ServerApi2
import app.model2.Subscription2
import app.util.NetworkUtils
import v9.AppConfig
import app.util.ToastHelper
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.BaseActivity
import com.tortefen.mykara.fragment.BaseFragment
import org.greenrobot.eventbus.EventBus

class EffectManagerFragment : BaseFragment() {
    /**
     * The detail panel currently added to fragment_root, or null when none is shown. Only one
     * panel is tracked at a time.
     */
    var currentPanel: EffectDetailView? = null
    /**
     * Assigned in onActivityCreated. Server callbacks and panel callbacks redraw through it, so it
     * must be set before they fire.
     */
    lateinit var effectManagerAdapter:SubscriptionAdapter

    companion object {
        fun create(): EffectManagerFragment {
            return EffectManagerFragment()
        }
    }

    override fun onCreateView (
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ):View? {
        return inflater.inflate(R.layout.effect_manager_view, container, false)
    }

    private fun onBackClicked(view: View) {
        requireActivity().onBackPressed()
    }
    private fun onRefreshRequested() {
        loadEffects()
    }

    private fun showEffectMenu(type: Int) {
        // The store reports a dismiss code. Code 1 re-fetches everything from the server, while
        // code 2 only redraws the list from the data already in memory.
        val pop = EffectStoreFragment.newInstance(type)
        pop.setOnFragmentDismissed {
            if (it == 1) {
                loadEffects()

            } else if (it == 2) {
                effectManagerAdapter.notifyDataSetChanged()
            }
        }
        showFragment(pop, true)
    }

    private fun onEffectSelected(sender: Any, effect: Effect) {
        var found: Subscription2? = null
        // Looks up the effect currently applied for this effect's type, so the code can tell
        // whether the tapped effect is already the selected one.
        val currentEffect: Effect? = AppConfig.getCurrentProfile().effectStore.findEffect(context, effect.type.toInt())
        val isSelectedEffect = currentEffect != null && currentEffect.id == effect.id

        // The effect is already the current one of its type.
        if (isSelectedEffect) {
            // An effect with no owner cannot be sent. Media-type effects get an explanatory toast,
            // and all others are silently ignored.
            if (effect.owner == null) {
                if (effect.isMediaType) {
                    ToastHelper.showSuccessToast(
                        mActivity, getString(R.string.room_select_effect_on_uncreated_room)
                    )
                }
                return
            }
            // An id of 0 means the effect is re-sent to its owner instead of opening the detail
            // panel. When the request finishes, the sender refreshes itself: a Session reloads,
            // and a row holder updates its check marks.
            if (effect.id == 0L) {
                showLoading()
                ServerApi2.sendEffect(mActivity, effect, effect.owner, object:ServerApi2.StatusCallback {
                    override fun onResult(code: Int, msg: String?) {
                        mActivity?.runOnUiThread {
                            hideLoading()
                            if (sender is Session) {
                                (sender as Session).reload()

                            } else if (sender is EffectRowHolder) {

                                (sender as EffectRowHolder).releaseItems()
                            }
                            // Broadcasts event value 57 with no payload. The same value is posted
                            // when the detail panel closes with mode 1.
                            EventBus.getDefault().post(ValueHolder(57, null))
                        }
                    }
                })
                return
            }
        }
        // If the profile has no subscription for this effect, a fresh Subscription2 wraps the
        // effect so the panel always receives a non-null subscription.
        found = AppConfig.getCurrentProfile().effectStore.findSubscription(effect)
        if (found == null) {
            found = Subscription2()
            found.effect = effect
        }

        val root = requireView().findViewById<View>(R.id.fragment_root) as ViewGroup
        val newPanel: EffectDetailView = EffectDetailView.create(this, found) { mode ->
            when (mode) {
                // Mode 3 keeps the panel open and re-renders it with the latest subscription,
                // which may have changed since the panel was created.
                3 -> {
                    if (currentPanel != null) {
                        val newSubscription = AppConfig.getCurrentProfile().effectStore.findSubscription(effect)
                        val effectSubscription = (newSubscription ?: Subscription2().apply { this.effect = effect })
                        currentPanel!!.renderEffect(
                            effect,
                            effectSubscription
                        )
                    }
                }

                else -> {
                    // Every other mode closes the panel: it is released, removed from the root,
                    // and the field is cleared so a later tap starts fresh.
                    if (mode == 1) {
                        EventBus.getDefault().post(ValueHolder(57, null))
                    }
                    (mActivity as BaseActivity).setBackEnabled(true)
                    if (currentPanel != null) {
                        currentPanel!!.release()
                        root.removeView(currentPanel!!.view)
                        currentPanel = null
                    }
                }
            }
            // Checks the fragment's own id, not the callback mode.
            if (this@EffectManagerFragment.id != 0) {

                effectManagerAdapter.notifyDataSetChanged()
            }
        }
        // The panel is recorded before it is added to the view tree, so its callbacks can reach it
        // through currentPanel.
        currentPanel = newPanel
        root.addView(newPanel.view)
    }
    private fun loadEffects() {
        val context = requireContext()

        // When offline, no request is made. The refresh spinner is stopped directly and an error
        // message is shown.
        if (NetworkUtils.isOnline(context)) {
            showLoading()
            val swipe = ViewUtils.findSwipeRefreshLayout(this.view, R.id.swipe_refresh_effect)
            // The effect fetch only controls the swipe spinner through RefreshListener. The
            // loading indicator is hidden in the user-info callback below.
            AppConfig.getCurrentProfile().effectStore.fetchEffects(
                requireActivity(),
                RefreshListener(swipe, this)
            )

            // Refresh user info.
            ServerApi2.refreshUserInfo(
                requireActivity(), AppConfig.getCurrentProfile().user,object: ServerApi2.ItemListCallback3 {
                    override fun onItemList(item: BaseModel?, msg: String?) {
                        hideLoading()
                        if (msg == null) {
                            effectManagerAdapter.notifyDataSetChanged()
                        }
                    }

                }
            )
        } else {
            val swipeRefreshLayout = ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_effect)
            swipeRefreshLayout.isRefreshing = false
            showErrorMessage(getString(R.string.internet_offline))

        }
    }

    /**
     * Callback for the effect fetch. It always stops the pull-to-refresh spinner, then redraws on
     * success (null message) or shows the server's message.
     */
    private class RefreshListener(
        private val swipe: SwipeRefreshLayout,
        private val fragment: EffectManagerFragment
    ) :
        ServerApi2.StatusCallback {
        override fun onResult(code: Int, msg: String?) {
            swipe.isRefreshing = false
            if (msg == null) {
                fragment.effectManagerAdapter.notifyDataSetChanged()

            } else {
                fragment.showErrorMessage(msg)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val actionbar: View = ViewUtils.findView(this.view, R.id.actionbar)
        val tvTitle: TextView = ViewUtils.findTextView(this.view, R.id.tv_title)
        val btnBack: View = ViewUtils.findView(this.view, R.id.btn_back)
        val listView: RecyclerView = ViewUtils.findRecyclerView(this.view, R.id.listView)
        val swipe =
            ViewUtils.findSwipeRefreshLayout(this.view, R.id.swipe_refresh_effect);
        val params =
            actionbar.layoutParams as FrameLayout.LayoutParams
        // Pushes the action bar down by the status bar height, so the layout must place the action
        // bar inside a FrameLayout.
        val actionBarTopMargin = ViewUtils.getStatusBarHeight(requireContext())
        params.topMargin = actionBarTopMargin
        actionbar.layoutParams = params
        tvTitle.setText(getString(R.string.effect_manager_title))
        btnBack.setOnClickListener(this::onBackClicked)
        effectManagerAdapter = SubscriptionAdapter()

        effectManagerAdapter.setOnBuyMoreClick {
            showEffectMenu(it)
        }

        effectManagerAdapter.setOnClickEffect { sender: Any, effect: Effect ->

            onEffectSelected(sender, effect)
        }
        listView.adapter = effectManagerAdapter
        listView.layoutManager = LinearLayoutManager(this.requireContext())

        // Fetch the effects if they have not been loaded yet.
        if (!AppConfig.getCurrentProfile().effectStore.loaded) {
            AppConfig.getCurrentProfile().effectStore.fetchEffects(
                mActivity, object:ServerApi2.StatusCallback{
                    override fun onResult(code: Int, msg: String?) {
                        effectManagerAdapter.notifyDataSetChanged()
                    }

                })
        }

        // Setup refresh listener which triggers new data loading
        swipe.isRefreshing = false

        swipe.setOnRefreshListener {
            onRefreshRequested()
        }

        // Load the effects
        loadEffects()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
