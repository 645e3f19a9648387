/*
 * Paging trigger for a StaggeredGridLayoutManager that follows the same rules as the linear
 * version. An item is counted as the last visible one if it is furthest along in any span. A new
 * page is requested when that item comes within visibleThreshold of the end.
 */
package app.util

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

open class StaggeredLoadMoreListener constructor(
    private val layoutManager: RecyclerView.LayoutManager,
    private val loadMoreListener: LoadMoreListener,
    private val startPage: Int = 1
) : RecyclerView.OnScrollListener() {

    interface LoadMoreListener {
        fun onLoadMore(page: Int, totalItemsCount: Int)
    }

    private var previousTotal = 0
    private var visibleThreshold = 5
    private var currentPage = startPage
    private var loading = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        // Sized to the span count; the furthest last visible position across all spans is used.
        val lastVisibleItemPositions = IntArray((layoutManager as StaggeredGridLayoutManager).spanCount)
        (layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(lastVisibleItemPositions)

        // Example with spans reporting [17, 18]: 18 is used, and with 20 items 18 + 5 = 23 > 20,
        // so a page is requested.
        val lastVisibleItemPostion: Int = lastVisibleItemPositions.reduce { a, b -> maxOf(a, b) }

        val totalItemCount = layoutManager.itemCount

        // When the count drops, paging starts again from startPage. Loading is only forced back on
        // for an empty list, so it then waits for the list to grow again.
        if (totalItemCount < previousTotal) {
            currentPage = startPage
            previousTotal = totalItemCount
            if (totalItemCount == 0) {
                loading = true
            }
        }
        // The count has grown since the last request, so loading is finished and previousTotal
        // records the new size.
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }
        if (!loading && lastVisibleItemPostion + visibleThreshold > totalItemCount) {
            currentPage++
            loadMoreListener.onLoadMore(currentPage, totalItemCount)
            loading = true
        }
    }
}
