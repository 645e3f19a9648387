/*
 * Shows a paged ranking of user profiles for the type and sub-type given in the fragment
 * arguments. onActivityCreated builds the adapter and scroll listener, then requests the first
 * page. loadData either shows the offline view or requests a page, using the number of profiles
 * already held as the skip offset. A skip of zero clears the rows and rebuilds the adapter, while
 * later pages are appended.
 */
package rank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.model2.ServerApi2
import app.model2.UserProfile
import app.util.NetworkUtils
import app.util.LinearLoadMoreListener
import app.util.ToastHelper
import com.tortefen.mykara.BaseApplication
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment

class RankDetailFragment : BaseFragment() {
    private var type = 0
    private var subType = 0
    private lateinit var adapterBXH: RankingAdapter
    private var hasMore = false
    /**
     * Holds every profile appended so far; its size is the offset for the next page.
     */
    private val items = mutableListOf<UserProfile>()

    private fun onRefreshClicked(view: View?) {
        findView(R.id.rv_bxh).visibility = View.VISIBLE
        findView(R.id.view_offline).visibility = View.GONE
        loadData(0)
    }

    private fun loadData(skip: Int) {
        // A first-page load shows the loading footer before the request is made.
        if (skip == 0) {
            adapterBXH.setLoadMoreFooter(true)
            adapterBXH.notifyDataSetChanged()
        }
        val isNetworkConnect =
            NetworkUtils.isConnected(BaseApplication.getInstance())
        if (isNetworkConnect.not()) {
            // Offline on the first page swaps the list for the offline view; on later pages only a
            // toast appears and the loaded rows stay.
            if (skip == 0) {
                findView(R.id.rv_bxh).visibility = View.GONE
                findView(R.id.view_offline).visibility = View.VISIBLE
            } else {
                ToastHelper.showSuccessToast(
                    requireActivity(),
                    getString(R.string.message_network_error)
                )
            }
        } else {
            ServerApi2.loadList(requireActivity(), skip, type, subType, object : ServerApi2.ListCallback {
                override fun onSuccess(hidden: Int, hasMore: Boolean, result: java.util.ArrayList<out Any?>?) {
                    // The qualified this is needed because the callback parameter has the same
                    // name; onLoadMore reads this field.
                    this@RankDetailFragment.hasMore = hasMore
                    val list = mutableListOf<RankingItem>()
                    if (skip == 0) {
                        // A first page replaces whatever rows were loaded before.
                        items.clear()
                        adapterBXH = RankingAdapter(type)
                        findRecyclerView(R.id.rv_bxh).adapter = adapterBXH
                    }
                    // Entries that are not UserProfile are dropped and do not count toward the
                    // offset: if 20 entries arrive and 2 are not profiles, items grows by 18 and
                    // the next skip is 18.
                    result?.forEach {
                        if (it is UserProfile) {
                            items.add(it)
                            list.add(RankingItem(it, cellType = 1))
                        }
                    }
                    adapterBXH.addItems(list)
                    adapterBXH.setLoadMoreFooter(hasMore)
                    adapterBXH.notifyDataSetChanged()
                }

                // On error the list is left as it was.
                override fun onError(code: Int, error: String?) {
                    ToastHelper.showSuccessToast(requireActivity(), error)
                }

            })
        }

    }

    private fun setupRecyclerView() {
        findView(R.id.btRefresh).setOnClickListener { view -> onRefreshClicked(view) }
        adapterBXH = RankingAdapter(type)
        val rcvBXH = findRecyclerView(R.id.rv_bxh)
        rcvBXH.adapter = adapterBXH
        rcvBXH.layoutManager = LinearLayoutManager(requireContext())
        // Clearing first means that running the setup again does not stack a second load-more
        // listener.
        rcvBXH.clearOnScrollListeners()
        val lm = rcvBXH.layoutManager as LinearLayoutManager
        val listener = object : LinearLoadMoreListener.LoadMoreListener {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // the next page starts after the items already loaded
                if (hasMore) {
                    // Once a response reports no more pages, scrolling makes no further requests.
                    loadData(items.size)
                }
            }
        }
        rcvBXH.addOnScrollListener(
            LinearLoadMoreListener(
                lm, listener
            )
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupRecyclerView()
        loadData(0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A missing arguments bundle or key gives 0.
        type = arguments?.getInt("type") ?: 0
        subType = arguments?.getInt("sub_type") ?: 0
        return inflater.inflate(R.layout.fragment_bxh_detail, container, false)
    }
}
