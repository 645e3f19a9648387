/*
 * Requests the next page once the last visible row comes within visibleThreshold of the end of the
 * list. The loading flag blocks further requests until the item count grows. The layout manager
 * must be a LinearLayoutManager or onScrolled throws.
 */
package app.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class LinearLoadMoreListener constructor(
    private val  layoutManager: RecyclerView.LayoutManager, private val loadMoreListener: LoadMoreListener,  private val startPage: Int = 1, ): RecyclerView.OnScrollListener() {

    interface LoadMoreListener {
        fun onLoadMore(page: Int, totalItemsCount: Int)
    }

    private var previousTotal = 0
    private var visibleThreshold = 5
    private var currentPage = startPage
    private var loading = true

    fun reset() {
        this.loading = true
        this.currentPage = 1
        this.previousTotal = 0
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        var lastVisibleItemPosition = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        var totalItemCount = layoutManager.itemCount

        // A shrinking count is treated as a refresh, so paging restarts at startPage.
        if (totalItemCount < previousTotal) {
            currentPage = startPage
            previousTotal = totalItemCount
            if (totalItemCount == 0) {
                loading = true
            }
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }
        // Example with 20 items: position 15 gives 15 + 5 = 20, which is not greater than 20, so
        // nothing happens; position 16 gives 21 and requests page startPage + 1.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++
            loadMoreListener.onLoadMore(currentPage, totalItemCount)
            loading = true
        }
    }
}
