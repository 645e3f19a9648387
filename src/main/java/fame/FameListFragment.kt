/*
 * Lists fames from the FameManager singleton, split into the current fame, system fames and friend
 * fames. loadData always starts a sync and also starts a full load when nothing is cached. Each
 * reply hides the loading indicator and rebuilds the adapter, and the adapter is also filled at
 * once from the cache. Row actions arrive through adapterListener as codes 100–105 and are routed
 * by handleItemAction. The same listener is handed to FameRequestFragment, so its results come
 * back by the same path. The event bus is registered in onActivityCreated and unregistered in
 * onDestroy.
 */
package fame

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.asset.WebViewFragment
import app.callbacks.ValueCallback2
import app.event.ValueHolder
import app.model2.Achievement
import app.model2.ApiPaths
import app.model2.FameManager
import app.model2.FeedCache
import app.model2.ServerApi2
import app.util.ToastHelper
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.utils.ActivityFragmentCarrier
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FameListFragment : BaseFragment(), View.OnClickListener {

    lateinit var adapterFame: FameAdapter
    /**
     * Incremented once for each request that loadData starts and decremented in each reply; it is
     * reset to 0 at the start of every loadData call.
     */
    var pendingLoads = 0

    private val adapterListener = object : ValueCallback2 {
        override fun onValue(event: Int, obj: Any?) {
            // Every adapter callback must carry an Achievement; anything else, including null,
            // makes the cast throw.
            val fame = obj as Achievement
            handleItemAction(event, fame)
        }
    }

    /**
     * Must run before loadData, because loadData calls refreshAdapter, which reads the lateinit
     * adapterFame created here.
     */
    private fun initViews() {
        val swipeRefreshLayout: SwipeRefreshLayout =
            ViewUtils.findSwipeRefreshLayout(view, R.id.srf_user_asset_info)
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.setOnRefreshListener { loadData() }
        adapterFame = FameAdapter(adapterListener)
        val listView: RecyclerView =
            ViewUtils.findRecyclerView(view, R.id.listView)
        listView.layoutManager = LinearLayoutManager(requireContext())
        listView.adapter = adapterFame
        listView.setHasFixedSize(true)
    }

    fun refreshAdapter() {
        // The filter flag decides the group: false gives friend fames and true gives system fames.
        // They are passed in the order current, system, friend.
        val friendItems = FameManager.getInstance()
            .getFilteredFames(false)
        val systemItems = FameManager.getInstance()
            .getFilteredFames(true)
        val currentFame = FameManager.getInstance()
            .currentFame
        adapterFame.setItems(
            currentFame,
            systemItems,
            friendItems
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registration comes first so that 115 and 122 events sent during the first load are
        // delivered.
        registerEventBus()
        initViews()
        loadData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_asset_fame, container, false)
    }

    override fun onClick(view: View?) {
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ValueHolder) {
        if (event.number == 115) {
            loadData()
        }
        if (event.number == 122) {
            // Code 122 reloads the feed with a listener whose callbacks do nothing, so this list
            // is not redrawn.
            FeedCache.getInstance().loadFeed(
                requireActivity(), null, true,
                FameActionListener()
            )
        }
    }

    fun handleItemAction(event: Int, fame: Achievement) {
        when (event) {
            // Code 100 requests the tapped fame. A reply equal to ApiPaths.stateActive shows the
            // success string and rebuilds the list; any other reply shows errMessage, which must
            // then be non-null.
            100 -> {
                ServerApi2.requestFame(
                    requireActivity(),
                    fame,
                    object : ServerApi2.StatusCallback {
                        override fun onResult(errCode: Int, errMessage: String?) {
                            if (errCode == ApiPaths.stateActive) {
                                ToastHelper.showErrorToast(
                                    requireActivity(),
                                    getString(R.string.success)
                                )
                                refreshAdapter()
                            } else {
                                ToastHelper.showSuccessToast(requireActivity(), errMessage!!)
                            }
                        }
                    })
            }

            // Code 101 sends a new, empty Achievement instead of the tapped one. On stateActive it
            // rebuilds the list with no toast; otherwise it shows errMessage.
            101 -> {
                ServerApi2.requestFame(
                    requireActivity(),
                    Achievement(),
                    object : ServerApi2.StatusCallback {
                        override fun onResult(errCode: Int, errMessage: String?) {
                            if (errCode == ApiPaths.stateActive) {
                                refreshAdapter()
                            } else {
                                ToastHelper.showSuccessToast(requireActivity(), errMessage!!)
                            }
                        }
                    })
            }

            102 -> {
                // Uses the name as the page title when the fame has no title.
                val title = if (fame.title != null) fame.title else fame.name
                ActivityFragmentCarrier.showFragment(
                    requireActivity(),
                    WebViewFragment.newInstance(title, fame.openLink)
                )
            }

            // Code 104 always opens the request screen. Code 103 opens it only when the title is
            // null or empty, so 103 on a fame titled "A" does nothing.
            103, 104 -> if (fame.title == null || fame.title.isEmpty() || event == 104) {
                showFragment(
                    FameRequestFragment.newInstance(
                        fame,
                        adapterListener
                    ), true
                )
            }

            // Code 105 reloads everything; unknown codes are ignored.
            105 -> loadData()
        }
    }

    fun loadData() {
        pendingLoads = 0
        ViewUtils.findSwipeRefreshLayout(view, R.id.srf_user_asset_info).setRefreshing(false)
        // A full load is requested only when the cache is empty; the sync below runs on every
        // call.
        if (FameManager.getInstance().fames.size == 0) {
            pendingLoads++
            FameManager.getInstance()
                .loadFames(
                    requireActivity(),
                    object : ServerApi2.StatusCallback {
                        override fun onResult(errCode: Int, errMessage: String?) {
                            pendingLoads--
                            hideLoading()
                            refreshAdapter()
                        }
                    })
        }


        pendingLoads++
        FameManager.getInstance()
            .syncFames(
                requireActivity(),
                object : ServerApi2.StatusCallback {
                    override fun onResult(errCode: Int, errMessage: String?) {
                        pendingLoads--
                        hideLoading()
                        refreshAdapter()
                    }
                })

        // Shows cached data at once, before either reply arrives.
        refreshAdapter()
    }

    companion object

    /**
     * Both callbacks are empty, so a feed load started with this listener gives no feedback here.
     */
    class FameActionListener : FeedCache.FeedListener {
        override fun onLoaded() {
        }

        override fun onFailed() {
        }

    }
}
