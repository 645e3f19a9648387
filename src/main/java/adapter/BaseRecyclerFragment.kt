/*
 * Base fragment for screens built around one swipe-to-refresh list, with no-data and offline
 * placeholders. When the activity is created it binds listeners, then calls the subclass's
 * setupViews and loadData in that order. Pull-to-refresh reinstalls the endless-scroll listener
 * and calls refreshData, and the retry button calls loadData again. showContent, showEmpty and
 * showOffline each make exactly one of the three panels visible. Subclasses own currentPage and
 * isLoading, and further pages are requested only while isLoading is true.
 */
package adapter

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.util.LinearLoadMoreListener as EndlessScrollListener
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment

abstract class BaseRecyclerFragment : BaseFragment() {
    /**
     * Page counter for subclasses; nothing in this class reads or changes it.
     */
    var currentPage: Int = 0
    /**
     * The load-more callback in setupInfiniteScroll calls loadNextPage only while this is true.
     */
    var isLoading: Boolean = false

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recycler_view_base, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("BaseRecyclerView", "onViewCreated")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("BaseRecyclerView", "onActivityCreated")

        // Listeners are attached before subclasses set up their views and start the first load.
        bindListeners()
        setupViews()
        loadData()
    }

    /**
     * Binding listener
     */
    private fun bindListeners() {
        ViewUtils.findSwipeRefreshLayout(view, R.id.srl_content).run {
            imgBack.setOnClickListener(this@BaseRecyclerFragment::onBackClick)

            // Starts with the refresh spinner off.
            isRefreshing = false
            setOnRefreshListener(this@BaseRecyclerFragment::onRefresh)
        }
        ViewUtils.findView(view, R.id.btRefresh).setOnClickListener(this::onRetryClick)
    }


    abstract fun setupViews()

    abstract fun loadData()

    abstract fun refreshData()

    abstract fun loadNextPage()

    /**
     * The default text is resolved with getString at call time, so the fragment must be attached
     * when this runs.
     */
    fun setNodata(resId: Int = R.drawable.ic_no_data, noDataText: String = getString(R.string.no_data)) {
        ViewUtils.findImageView(view, R.id.img_no_data).setImageResource(resId)
        ViewUtils.findTextView(view, R.id.tv_no_data).text = noDataText
    }

    fun setupInfiniteScroll() {
        val recyclerView: RecyclerView = ViewUtils.findRecyclerView(view, R.id.rv_content)
        val layoutManager: RecyclerView.LayoutManager? = recyclerView.getLayoutManager()
        // Without a layout manager no load-more listener is installed.
        if (layoutManager != null) {
            // onRefresh calls this on every pull, so clearing first keeps a single listener
            // instead of stacking several that would each call loadNextPage.
            recyclerView.clearOnScrollListeners()
            recyclerView.addOnScrollListener(EndlessScrollListener(layoutManager, object : EndlessScrollListener.LoadMoreListener {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    if (this@BaseRecyclerFragment.isLoading) loadNextPage()
                }
            }))
        }
    }

    fun showContent() {
        ViewUtils.findView(view, R.id.srl_content).visibility = View.VISIBLE
        ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
        ViewUtils.findView(view, R.id.view_no_data).visibility = View.GONE
    }

    fun showEmpty() {
        ViewUtils.findView(view, R.id.srl_content).visibility = View.GONE
        ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
        ViewUtils.findView(view, R.id.view_no_data).visibility = View.VISIBLE
    }

    fun showOffline() {
        ViewUtils.findView(view, R.id.srl_content).visibility = View.GONE
        ViewUtils.findView(view, R.id.view_offline).visibility = View.VISIBLE
        ViewUtils.findView(view, R.id.view_no_data).visibility = View.GONE
    }

    private fun onBackClick(view: View) {
        requireActivity().onBackPressed()
    }

    private fun onRefresh() {
        // A fresh scroll listener replaces the old one before the data is reloaded.
        setupInfiniteScroll()
        refreshData()
    }

    private fun onRetryClick(view: View) {
        // Retry repeats the initial load rather than calling refreshData.
        loadData()
    }
}
