/*
 * Loads the show request history page by page from ServerApi2 and feeds it to HistoryAdapter,
 * keeping its own copy in items. setupViews must run before any load, because it creates
 * adapterHistory, which the callbacks use. loadData resets paging and loads from offset 0,
 * refreshData reloads from 0, and loadNextPage continues from currentPage, all through
 * loadHistory. Tapping repost opens a TimeSlotFragment built with the chosen request.
 */
package app.cmh.history

import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import adapter.BaseRecyclerFragment
import adapter.IndexedValue
import app.messaging.TimeSlotFragment
import app.model2.ServerApi2
import app.model2.ShowRequest
import app.util.findRecyclerView
import app.util.findSwipeRefreshLayout
import app.util.findView
import com.tortefen.mykara.R
import extensions.isNetworkAvailable

class HistoryFragment : BaseRecyclerFragment() {
    private val items = ArrayList<IndexedValue<ShowRequest>>()
    private lateinit var adapterHistory: HistoryAdapter

    override fun setupViews() {
        view.findView(R.id.rootView).setBackgroundColor(Color.parseColor("#fff3f3f3"))
        setTitle(getString(R.string.fragment_cmh_history_title))

        // The lambda receives the request behind the tapped repost button and opens a
        // TimeSlotFragment carrying it, passing true to openFragment.
        adapterHistory = HistoryAdapter {
            val fragment = TimeSlotFragment()
            fragment.setMsMessage(it)
            openFragment(fragment, true)
        }
        val rvContent = view.findRecyclerView(R.id.rv_content)
        rvContent.adapter = adapterHistory
        rvContent.layoutManager = LinearLayoutManager(requireContext())

        setupInfiniteScroll()
    }

    /**
     * currentPage holds a count of rows received, not a page number, so this asks for the next
     * offset.
     */
    override fun loadNextPage() {
        loadHistory(currentPage)
    }

    override fun refreshData() {
        loadHistory(0)
    }

    override fun loadData() {
        currentPage = 0
        isLoading = false
        items.clear()
        setNodata(noDataText = getString(R.string.no_history))
        loadHistory(currentPage)
    }

    /**
     * showContent runs before the network check. Offline, an empty list shows the offline state,
     * while a partly loaded list keeps its rows and shows only an error message.
     */
    private fun loadHistory(loadingPage: Int) {
        showContent()
        if (isNetworkAvailable(requireContext())) {
            showLoading()
            ServerApi2.loadMessagesOffset(requireActivity(), loadingPage, object : ServerApi2.ListCallback {
                override fun onError(code: Int, message: String?) {
                    hideLoading()
                    // The refresh spinner is cleared on error too, so a failed pull does not keep
                    // spinning.
                    view.findSwipeRefreshLayout(R.id.srl_content).isRefreshing = false
                    showErrorMessage(message)
                }

                override fun onSuccess(code: Int, hasMore: Boolean, result: ArrayList<*>?) {
                    hideLoading()
                    view.findSwipeRefreshLayout(R.id.srl_content).isRefreshing = false
                    isLoading = hasMore
                    when(result) {
                        null -> {

                        }
                        else -> {
                            // A result for offset 0 clears the local and adapter rows before
                            // appending, so a pull-to-refresh replaces the list instead of
                            // duplicating it.
                            if (loadingPage == 0) {
                                currentPage = 0
                                items.clear()
                                adapterHistory.replaceItems(items)
                            }
                            // The empty state appears only when nothing was loaded before. An
                            // empty later page goes to the else branch, adds nothing and hides the
                            // footer when hasMore is false.
                            if (result.size == 0 && currentPage == 0) {
                                showEmpty()
                            } else {
                                // The offset grows by result.size, which counts every element,
                                // including ones that are not ShowRequest and are dropped below;
                                // for example, 20 rows fetched at offset 20 give a next offset of
                                // 40.
                                currentPage = currentPage + result.size
                                val list = ArrayList<IndexedValue<ShowRequest>>().apply {
                                    result.forEach {
                                        // Each request is tagged with index 2 so the adapter binds
                                        // it as a history row.
                                        if (it is ShowRequest) add(IndexedValue(2, it))
                                    }
                                }
                                items.addAll(list)
                                adapterHistory.addItems(list)
                                // The loading footer stays only while the server reports more
                                // rows.
                                adapterHistory.showLoadingFooter(hasMore)
                            }
                        }
                    }
                }
            })

        } else {
            if (currentPage == 0) showOffline()
            else showErrorMessage(getString(R.string.message_network_error))
        }
    }
}
