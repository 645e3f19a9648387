/*
 * Hosts the effect list screen: it builds the adapter, connects its two callbacks to this
 * fragment, and reloads effects from the server on demand. A tap on an effect either sends that
 * effect to its owner or lays an EffectDetailView over the fragment_root container. effectView
 * tracks that overlay until the overlay's result callback closes it. The fragment posts
 * ValueHolder 58 after a send and when its view is destroyed, and it redraws the list when a
 * ValueHolder 59 event is delivered.
 */
package app.effect2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.effect.EffectDetailView
import app.effect.EffectRowHolder
import app.effect.EffectStoreFragment
import app.event.ValueHolder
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
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EffectManagerFragment : BaseFragment() {

    /**
     * Copied into the adapter's hasMoreItems only at setup, so changing it later does not change
     * the row count.
     */
    var loadMore: Boolean = false
    lateinit var effectManagerAdapter: EffectManagerAdapter
    /**
     * Non-null only while a detail overlay is attached to fragment_root.
     */
    var effectView: EffectDetailView? = null

    /**
     * Opens the store for the given type. Dismiss code 1 reloads effects from the server, code 2
     * only redraws the list, and any other code does nothing.
     */
    private fun showEffectDetail(type: Int) {
        val storeFragment: EffectStoreFragment = EffectStoreFragment.newInstance(type)
        storeFragment.onFragmentDismissed = { dismissCode: Int ->
            if (dismissCode == 1) {
                refreshEffects()
            } else if (dismissCode == 2) {
                effectManagerAdapter.notifyDataSetChanged()
            }
        }
        showFragment(storeFragment, true)
    }

    private fun handleEffectClick(sender: Any, effect: Effect) {
        val validEffect = AppConfig.getCurrentProfile().client.findEffectByType(context, effect.type)
        // Takes the send branch when the profile's effect of this type has the same id as the
        // tapped one. For example, found id 7 and tapped id 7 sends, while found id 7 and tapped
        // id 9 opens the detail view. A missing lookup also sends when the tapped effect's id is
        // null.
        if (!(validEffect?.id != effect.id)) {
            // An effect with no owner is never sent; a media-type effect also shows a toast before
            // the method returns.
            if (effect.owner == null) {
                if (effect.isMediaType) {
                    ToastHelper.showSuccessToast(
                        activity,
                        getString(R.string.room_select_effect_on_uncreated_room)
                    )
                }
                return
            }
            // The matching hideLoading runs in the reply only if the activity still exists.
            showLoading()
           ServerApi2.sendEffect(activity, effect, effect.owner, object : ServerApi2.StatusCallback {
               override fun onResult(errCode: Int, errMessage: String?) {
                   // activity is read once and null-checked, since the fragment may be gone
                   // when the reply arrives. UI work is posted to the main thread.
                   val activity = activity
                   if (activity != null) {
                       activity.runOnUiThread {
                           hideLoading()
                           if (sender is EffectRowHolder) {
                                sender.releaseItems()
                           }
                           else if (sender is EffectRowHolder) {
                                sender.releaseItems()
                           }
                           // Posted after every reply while the activity exists, whatever errCode
                           // says.
                           EventBus.getDefault().post(ValueHolder(58, null))
                       }
                   }
               }
           })
            return
        }
        var subscription: Subscription2? =
            AppConfig.getCurrentProfile().client.findEffectItem(effect)
        // Falls back to a new Subscription2 that wraps the effect, so the detail view always gets
        // a non-null subscription.
        if (subscription == null) {
            subscription = Subscription2()
            subscription.effect = effect
        }

        // The overlay is added as a child of this container and removed from it on close.
        var recyclerView: ViewGroup = requireView()!!.findViewById(R.id.fragment_root)!!
        val detailView  = EffectDetailView.create(
            this,
            subscription
        ) { result ->
            if (result == 3) {
                val ev = effectView
                if (ev != null) {
                    var latestSubscription: Subscription2? =
                        AppConfig.getCurrentProfile().client.findEffectItem(effect)
                    if (latestSubscription == null) {
                        latestSubscription = Subscription2()
                        latestSubscription.effect = effect
                    }
                    ev.renderEffect(effect, latestSubscription)
                }
            } else {
                (activity as BaseActivity).backEnabled = true
                val ev = effectView
                if (ev != null) {
                    ev.release()
                    recyclerView.removeView(ev.view)
                }
                effectView = null
            }
            // Every non-zero result redraws the list, including 3, which also keeps the overlay
            // open.
            if (result != 0) {
                effectManagerAdapter.notifyDataSetChanged()
            }
        }
        effectView = detailView
        recyclerView.addView(effectView!!.view)
    }

    /**
     * When offline, no request is made: the spinner stops and the offline message is shown. When
     * online, the reply stops the spinner and then either redraws the list or shows the server's
     * message.
     */
    private fun refreshEffects() {
        val swipeRefreshLayout =
            ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_effect)
        if (NetworkUtils.isOnline(requireContext())) {
            AppConfig.getCurrentProfile().client.loadServerEffects(
                requireActivity(),
                object : ServerApi2.StatusCallback {
                    override fun onResult(errCode: Int, errMessage: String?) {
                        swipeRefreshLayout.isRefreshing = false
                        if (errMessage == null) {
                            effectManagerAdapter.notifyDataSetChanged()
                        } else {
                            showErrorMessage(errMessage)
                        }
                    }
                })
        } else {
            swipeRefreshLayout.isRefreshing = false
            showErrorMessage(getString(R.string.internet_offline))
        }
    }

    companion object {
        fun create(): EffectManagerFragment {
            return EffectManagerFragment()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val toolbarView = ViewUtils.findView(view, R.id.actionbar)
        val toolbarTitle = ViewUtils.findTextView(view, R.id.tv_title)
        val btnBack = ViewUtils.findView(view, R.id.btn_back)
        // Pushes the toolbar below the status bar; the cast requires the toolbar's parent to be a
        // FrameLayout.
        val lp = toolbarView.layoutParams as FrameLayout.LayoutParams
        lp.topMargin = ViewUtils.getStatusBarHeight(requireContext())
        toolbarView.layoutParams = lp

        val listView = ViewUtils.findRecyclerView(view, R.id.listView)
        val swipeRefreshLayout =
            ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_effect)

        toolbarTitle.text = getString(R.string.effect_manager_title)
        btnBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        effectManagerAdapter = EffectManagerAdapter()
        // The adapter reads hasMoreItems for its row count, so loadMore must already be set before
        // this point.
        effectManagerAdapter.hasMoreItems = loadMore
        // Both callbacks are assigned before the adapter is attached, because the adapter reads
        // them when it creates and binds rows.
        effectManagerAdapter.onBuyMoreClick = ::showEffectDetail
        effectManagerAdapter.onClickEffect = ::handleEffectClick
        listView.adapter = effectManagerAdapter
        listView.layoutManager = LinearLayoutManager(requireContext())
        // Loads effects only on the first visit; the reply redraws the list even when it carries
        // an error.
        if (!AppConfig.getCurrentProfile().client.serverLoaded) {
            AppConfig.getCurrentProfile().client.loadServerEffects(
                activity,
                object : ServerApi2.StatusCallback {
                    override fun onResult(errCode: Int, errMessage: String?) {
                        effectManagerAdapter.notifyDataSetChanged()
                    }
                })
        }
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.setOnRefreshListener {
            refreshEffects()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.effect_manager_view, container, false)
    }

    override fun onDestroyView() {
        // Posted before super so listeners hear it while this view still exists.
        EventBus.getDefault().post(ValueHolder(58, null))
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ValueHolder) {
        // Only code 59 redraws the list; every other code is ignored.
        if (event.number == 59) {
            effectManagerAdapter.notifyDataSetChanged()
        }
    }
}
