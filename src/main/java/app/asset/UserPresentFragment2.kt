/*
 * Loads special messages page by page from ServerApi2.getSpecialMessages into a two-column
 * staggered grid, and opens CreateSpecialMessageActivity when a message is tapped. First creation,
 * pull-to-refresh, the retry button and a ValueHolder event with number 115 all load from offset
 * 0. The scroll listener continues from the running offset in page for as long as hasMore is true.
 * The fragment keeps its own items and messages lists, clears them on a successful reload, appends
 * to them on later pages and pushes items to the adapter after each response. loading and
 * loadGeneration keep load-more requests from overlapping and cause responses to superseded
 * requests to be dropped.
 */
package app.asset

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.sendspecialmess.CreateSpecialMessageActivity
import app.event.ValueHolder
import app.extensions.isOnline
import app.model2.ChatMessage
import app.model2.ServerApi2
import app.util.StaggeredLoadMoreListener
import app.util.findRecyclerView
import app.util.findSwipeRefreshLayout
import app.util.findTextView
import app.util.findView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserPresentFragment2 : BaseFragment() {
    /**
     * Holds an offset, not a page count: it grows by the number of returned entries and is passed
     * back as the next request's page argument, so responses of 20 and 15 entries leave it at 35.
     */
    var page = 0
    var loading: Boolean = false
    var hasMore: Boolean = false
    /**
     * Incremented on every request; a callback whose captured value no longer matches belongs to a
     * superseded request and is ignored.
     */
    private var loadGeneration = 0

    /**
     * One header (level 3) followed by one level 2 row per message, so index i here matches
     * adapter position i; the adapter's trailing loading row lies past the end.
     */
    val items = mutableListOf<LevelState>()

    lateinit var adapterSpecialMess: SpecialMessageAdapter

    val messages: MutableList<ChatMessage> = ArrayList()

    private fun setupViews() {
        // The callback receives an adapter position, which openCreateMessage looks up in items.
        adapterSpecialMess = SpecialMessageAdapter { position ->
            openCreateMessage(position)
        }

        val recyclerView = view.findRecyclerView(R.id.rv_present)
        val refreshLayout = view.findSwipeRefreshLayout(R.id.srf_user_present)
        val btRefresh = view.findView(R.id.btRefresh)
        val tvEmpty = view.findTextView(R.id.tv_no_data)
        recyclerView.adapter = adapterSpecialMess
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        setupScrollListener()
        refreshLayout.isRefreshing = false
        // Replaces the scroll listener with a fresh instance before reloading from offset 0.
        refreshLayout.setOnRefreshListener {
            page = 0
            setupScrollListener()
            loadData(page)
        }
        // page is left unchanged here; the page-0 branch of onSuccess resets it when the response
        // arrives.
        btRefresh.setOnClickListener { loadData(0) }
        tvEmpty.text = getString(R.string.asset_no_post_card)
    }

    private fun openCreateMessage(position: Int) {
        val levelState = items[position]
        val ticket = levelState.ticket
        // Only level 2 rows carry a ticket, so a position on any other row does nothing.
        if (ticket != null) {
            // The tapped message goes first, followed by all other loaded messages
            val result: ArrayList<ChatMessage> = ArrayList()
            result.addAll(messages)
            // remove drops the first equal element, so the tapped message appears once, at the
            // front: messages [A, B, C] and a tap on B give [B, A, C].
            result.remove(ticket)
            result.add(0, ticket)
            // The list reaches the new activity through this static setter before the start, not
            // through the intent.
            CreateSpecialMessageActivity.setMessages(result)
            val intent = Intent(requireActivity(), CreateSpecialMessageActivity::class.java)
            intent.putExtra("type", 2)
            requireActivity().startActivity(intent)
        }
    }

    private fun setupScrollListener() {
        val recyclerView = view.findRecyclerView(R.id.rv_present)
        view.findSwipeRefreshLayout(R.id.srf_user_present)
        view.findView(R.id.btRefresh)
        view.findTextView(R.id.tv_no_data)
        // Clearing first keeps a single load-more listener even though refreshes and events call
        // this repeatedly.
        recyclerView.clearOnScrollListeners()
        val layoutManager = recyclerView.layoutManager as StaggeredGridLayoutManager
        val listener = object : StaggeredLoadMoreListener.LoadMoreListener {
            override fun onLoadMore(currentPage: Int, totalItems: Int) {
                // Continues from the fragment's running offset and ignores the listener's
                // currentPage.
                if (hasMore) {
                    loadData(page)
                }
            }
        }
        recyclerView.addOnScrollListener(StaggeredLoadMoreListener(layoutManager, listener))
    }

    private fun loadData(page: Int) {
        // Ignores load-more calls while a request is in flight, so scrolling cannot request the
        // same offset twice. A reload still goes ahead and supersedes the earlier request.
        if (this.loading && page != 0) return

        val recyclerView = view.findRecyclerView(R.id.rv_present)
        val refreshLayout = view.findSwipeRefreshLayout(R.id.srf_user_present)
        val viewOffline = view.findView(R.id.view_offline)
        val viewNoData = view.findView(R.id.view_no_data)
        val context = requireContext()
        if (context.isOnline) {
            viewOffline.visibility = View.GONE
            refreshLayout.visibility = View.VISIBLE
            // When pull-to-refresh already shows its spinner, the extra loading indicator is
            // skipped.
            if (!refreshLayout.isRefreshing) showLoading()
            this.loading = true
            val generation = ++loadGeneration
            ServerApi2.getSpecialMessages(requireActivity(), page, object : ServerApi2.ListCallback {
                override fun onError(errCode: Int, errMsg: String?) {
                    if (generation != loadGeneration) return
                    loading = false
                    hideLoading()
                    refreshLayout.isRefreshing = false
                    showErrorMessage(errMsg)
                }

                // A null data list only stops the spinners and updates hasMore, leaving the rows
                // as they were; entries that are not ChatMessage are skipped below.
                override fun onSuccess(count: Int, hasNext: Boolean, data: ArrayList<*>?) {
                    if (generation != loadGeneration) return
                    loading = false
                    hideLoading()
                    refreshLayout.isRefreshing = false
                    hasMore = hasNext
                    if (data != null) {
                        // A page-0 response replaces everything: both local lists and the
                        // adapter's rows are emptied before new rows are added.
                        if (page == 0) {
                            this@UserPresentFragment2.page = 0
                            items.clear()
                            messages.clear()
                            adapterSpecialMess.clearItems()
                        }
                        // An empty first page switches to the no-data view, while an empty later
                        // page keeps the grid and only updates the footer.
                        if (page == 0 && data.size == 0) {
                            viewNoData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            viewNoData.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                            if (page == 0) {
                                // header row
                                items.add(LevelState(3))
                            }
                            // Counts every returned entry, including any that are not ChatMessage,
                            // so the next offset follows the server's list and not the number of
                            // rows shown.
                            this@UserPresentFragment2.page += data.size
                            for (o in data) {
                                if (o is ChatMessage) {
                                    messages.add(o)
                                    // message row
                                    val levelState = LevelState(2)
                                    levelState.ticket = o
                                    items.add(levelState)
                                }
                            }
                            // The full list is resent after every page, and the footer is added
                            // only when hasNext is true, so the last page ends without a loading
                            // row.
                            adapterSpecialMess.setItems(items)
                            adapterSpecialMess.setLoadingFooter(hasNext)
                        }
                    }
                }
            })
        } else {
            // With nothing loaded, the offline view replaces the list; once rows exist they stay
            // visible and only an error message is shown.
            if (items.size == 0) {
                viewOffline.visibility = View.VISIBLE
                refreshLayout.visibility = View.GONE
            } else {
                showErrorMessage(getString(R.string.message_network_error))
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Pairs with unregisterEventBus in onDestroy; the views must exist before setupViews and
        // the first load run.
        registerEventBus()
        setupViews()
        loadData(0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_present, container, false)
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ValueHolder) {
        // Triggers the same full reload as pull-to-refresh.
        if (event.number == 115) {
            page = 0
            setupScrollListener()
            loadData(page)
        }
    }
}
