/*
 * Shows the user's blocked accounts in a paged, pull-to-refresh list and lets the user unblock
 * them one at a time. Pages come from ServerApi2.getBlockedList by offset; applyPage either
 * replaces or extends the fragment's accounts list, mirrors it into BlockListAdapter, then records
 * hasMore, which both the footer and the scroll-driven load-more depend on. setupRecyclerView must
 * run before any page arrives, because applyPage and unblockAt use the lateinit adapter.
 * Unblocking removes an entry by its adapter position, which lines up with accounts because the
 * only extra adapter entry is the footer at the end.
 */
package blocklist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.model2.ServerApi2
import app.model2.UserProfile
import app.util.LinearLoadMoreListener
import app.util.NetworkUtils
import app.util.ToastHelper
import com.tortefen.mykara.BaseApplication
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment

class BlockListFragment : BaseFragment() {

    /**
     * Profiles without the footer placeholder; its size is the offset for the next page request,
     * so 20 loaded profiles ask for offset 20.
     */
    private val accounts: MutableList<UserProfile> = mutableListOf()
    private lateinit var endlessScrollListener: LinearLoadMoreListener
    private lateinit var adapterBlock: BlockListAdapter
    private var hasMore = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_block_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.block_list))
        imgBack.setOnClickListener { requireActivity().onBackPressed() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupRecyclerView()
        // Runs after setupRecyclerView so the adapter and scroll listener exist before the first
        // response arrives.
        refreshBlockList()
    }

    private fun loadBlockListPage(offset: Int) {
        val srlBlockList = findSwipeRefreshLayout(R.id.srl_block_list)
        ServerApi2.getBlockedList(requireActivity(), offset, object : ServerApi2.ListCallback {
            override fun onError(code: Int, message: String?) {
                hideLoading()
                // The response can arrive after the fragment has lost its view; loading is hidden
                // first, then all view updates are skipped.
                if (!isAdded || view == null) return
                srlBlockList.isRefreshing = false
                ToastHelper.showErrorToast(requireActivity(), message)
            }

            override fun onSuccess(code: Int, hasMoreData: Boolean, list: ArrayList<*>?) {
                hideLoading()
                if (!isAdded || view == null) return
                srlBlockList.isRefreshing = false
                val profiles = mutableListOf<UserProfile>()
                // Entries that are not UserProfile are dropped, and a null list becomes empty,
                // which on offset 0 shows the no-data view.
                list?.forEach { if (it is UserProfile) profiles.add(it) }
                applyPage(offset, profiles, hasMoreData)
            }
        })
    }

    private fun refreshBlockList() {
        val srlBlockList: View = findSwipeRefreshLayout(R.id.srl_block_list)
        val lnNoData = findViewById(R.id.lnNoData)
        val lnOfflineView = findViewById(R.id.offline_view)
        // All three containers start hidden; applyPage later shows either the list or the no-data
        // view, and without network only the offline view is shown.
        srlBlockList.visibility = View.GONE
        lnNoData.visibility = View.GONE
        lnOfflineView.visibility = View.GONE
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
            showLoading()
            loadBlockListPage(0)
        } else lnOfflineView.visibility = View.VISIBLE
    }

    private fun setupRecyclerView() {
        val srlBlockList = findSwipeRefreshLayout(R.id.srl_block_list)
        val btRefresh = findViewById(R.id.btRefresh)
        val rvBlockList = findRecyclerView(R.id.rv_block_list)

        btRefresh.setOnClickListener { refreshBlockList() }
        srlBlockList.isRefreshing = false
        srlBlockList.setOnRefreshListener {
            // Resets the load-more listener's state before reloading from offset 0, which
            // applyPage treats as a full replace.
            endlessScrollListener.reset()
            loadBlockListPage(0)
        }

        adapterBlock = BlockListAdapter()
        adapterBlock.setOnUnBlockListener { account, position ->
            unblockAt(account, position)
        }
        rvBlockList.clearOnScrollListeners()
        rvBlockList.adapter = adapterBlock
        rvBlockList.layoutManager = LinearLayoutManager(requireContext())
        rvBlockList.setHasFixedSize(true)

        endlessScrollListener = LinearLoadMoreListener(rvBlockList.layoutManager as LinearLayoutManager, object : LinearLoadMoreListener.LoadMoreListener {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // The hasMore check stops further requests once the server has reported the last
                // page.
                if (hasMore) loadBlockListPage(accounts.size)
            }
        })
        rvBlockList.addOnScrollListener(endlessScrollListener)
    }

    private fun unblockAt(account: UserProfile, position: Int) {
        val lnNoData = findViewById(R.id.lnNoData)
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
            showLoading()
            ServerApi2.setUserBlocked(requireActivity(), false, account, object : ServerApi2.ResultCallback {
                override fun onError(code: Int, message: String?) {
                    hideLoading()
                    ToastHelper.showErrorToast(requireActivity(), message)
                }

                override fun onSuccess(code: Int, result: Any?) {
                    hideLoading()
                    // position comes from the adapter and matches the index in accounts because
                    // the footer can only sit after every profile.
                    accounts.removeAt(position)
                    // The adapter list is rebuilt from accounts and the footer is re-added from
                    // the current hasMore before the removal is announced.
                    adapterBlock.replaceAccounts(accounts)
                    adapterBlock.setLoadingFooter(hasMore)
                    adapterBlock.notifyItemRemoved(position)
                    ToastHelper.showSuccessToast(requireActivity(), getString(R.string.message_succeed))
                    if (accounts.isEmpty()) {
                        //Has no data
                        lnNoData.visibility = View.VISIBLE
                    }
                }
            })
        } else
            ToastHelper.showErrorToast(requireActivity(), getString(R.string.message_network_error))
    }

    private fun applyPage(offset: Int, list: List<UserProfile>, hasMoreData: Boolean) {
        val srlBlockList: View = findSwipeRefreshLayout(R.id.srl_block_list)
        val lnNoData = findViewById(R.id.lnNoData)
        // Only an empty first page means nothing is blocked; an empty later page just appends
        // nothing and keeps the list visible.
        if (offset == 0 && list.isEmpty()) {
            // Has no data
            srlBlockList.visibility = View.GONE
            lnNoData.visibility = View.VISIBLE
        } else {
            srlBlockList.visibility = View.VISIBLE
            lnNoData.visibility = View.GONE
            if (offset == 0) {
                accounts.clear()
                accounts.addAll(list)
                adapterBlock.replaceAccounts(accounts)
            } else {
                accounts.addAll(list)
                adapterBlock.appendAccounts(list)
            }
        }
        // Stored for onLoadMore and unblockAt, and passed to the adapter so the footer is shown
        // only while more pages remain.
        hasMore = hasMoreData
        adapterBlock.setLoadingFooter(hasMore)
    }

}
