/*
 * Loads the current user's records one page at a time into a RecyclerView. When mode is 1 it calls
 * fetchRecordPage; any other value calls fetchRecords. Three paths start a load. The first load in
 * onActivityCreated and the refresh button both reset offset and the lists. The scroll listener
 * continues from offset, but only while canLoadMore is true. Each successful page appends to
 * records and items and hands the whole items list back to the adapter. The offline view, the
 * no-result view and the list are swapped depending on network state and results.
 */
package app.message.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.avatar2.TransferItem
import app.model2.Record
import app.model2.ServerApi2
import v9.AppConfig
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import app.util.NetworkUtils
import app.util.LinearLoadMoreListener

/**
 * Paged list of the current user's records. Tapping a row passes the Record to
 * onRecordSelected.
 */
class SelectRecordChildFragment : BaseFragment() {
    /**
     * Created in onActivityCreated; loadRecords relies on it already existing.
     */
    lateinit var recordAdapter: RecordListAdapter
    /**
     * Set from the server's hasMore after each non-empty page. It is false before the first page
     * arrives, so scrolling before then starts no load.
     */
    var canLoadMore = false
    /**
     * Count of raw entries received so far, sent as the next request's offset; set back to 0 on
     * refresh.
     */
    var offset = 0
    /**
     * Must be assigned before any row is tapped. SelectRecordFragment sets it right after creating
     * each child.
     */
    lateinit var onRecordSelected: ((Record) -> Unit)
    /**
     * records and items grow together, with one TransferItem per Record.
     */
    private val records: MutableList<Record> = mutableListOf()
    private val items: MutableList<TransferItem> = mutableListOf()
    /**
     * 1 loads through fetchRecordPage and any other value through fetchRecords; it must be set
     * before onActivityCreated runs the first load.
     */
    var mode = 1

    companion object {

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {


        return inflater.inflate(R.layout.fragment_select_record_child, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recordAdapter = RecordListAdapter(object :
            RecordListAdapter.OnRecordClickListener {
            override fun onRecordClick(record: Record) {
                onRecordSelected?.invoke(record)
            }

        })
        val rvContect = ViewUtils.findRecyclerView(view, R.id.rv_content)
        rvContect.adapter = recordAdapter
        rvContect.layoutManager = LinearLayoutManager(requireContext())

        val layoutManager = rvContect.layoutManager as LinearLayoutManager
        // The listener's page and totalItemsCount are ignored; loads use this fragment's own
        // offset.
        rvContect.addOnScrollListener(LinearLoadMoreListener(layoutManager, object :
            LinearLoadMoreListener.LoadMoreListener {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                if (canLoadMore)
                    loadRecords(offset)
            }
        }))
        ViewUtils.findView(view, R.id.btRefresh).setOnClickListener {
            // Refresh drops everything loaded so far and starts again from offset 0, in the same
            // steps as the first load below.
            offset = 0
            records.clear()
            items.clear()
            loadRecords(offset)
        }

        offset = 0
        records.clear()
        items.clear()
        loadRecords(offset)
    }

    private fun loadRecords(offset: Int) {
        ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
        ViewUtils.findView(view, R.id.lnNoresult).visibility = View.GONE
        ViewUtils.findView(view, R.id.rv_content).visibility = View.VISIBLE
        // When offline, nothing is requested. The offline view replaces the list only if no
        // records are loaded yet.
        if (requireContext().let { NetworkUtils.isNetworkAvailable(it) }) {
            if (records.size == 0) {
                // With no records yet, the load-more row is shown while the first page is fetched.
                recordAdapter.setLoadMoreVisible(true)
            }
            if (mode == 1) {
                app.model2.ServerApi2.fetchRecordPage(requireActivity(), AppConfig.getCurrentProfile().user,
                    offset, object : ServerApi2.ListCallback {
                        override fun onError(code: Int, message: String?) {
                            hideLoading()
                            // An error leaves offset, records and canLoadMore unchanged, so the
                            // next load asks for the same offset again.
                            showErrorMessage(message)
                        }

                        override fun onSuccess(
                            count: Int, hasMore: Boolean, list: ArrayList<*>?
                        ) {
                            hideLoading()
                            // A null list is ignored: no view changes, and canLoadMore keeps its
                            // old value.
                            if (list != null) {
                                // An empty result with nothing loaded before shows the no-result
                                // view. An empty later page goes to the else branch, which only
                                // updates canLoadMore and the load-more row.
                                if (records.size == 0 && list.size == 0) {
                                    ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
                                    ViewUtils.findView(view, R.id.lnNoresult).visibility = View.VISIBLE
                                    ViewUtils.findView(view, R.id.rv_content).visibility = View.GONE
                                } else {
                                    recordAdapter.setLoadMoreVisible(false)
                                    canLoadMore = hasMore
                                    // Advanced by the raw list size, including entries that are
                                    // not Record, so the offset tracks the server's count.
                                    this@SelectRecordChildFragment.offset += list.size
                                    for (entry in list) {
                                        // Entries that are not Record are skipped, so items can
                                        // grow by less than offset does.
                                        if (entry is Record) {
                                            records.add(entry)
                                            var item: TransferItem = TransferItem(10)
                                            item.setDetail(entry)
                                            items.add(item)
                                        }
                                    }
                                    // The whole accumulated list is passed each time, not just the
                                    // new page.
                                    recordAdapter.setItems(items)
                                    recordAdapter.setLoadMoreVisible(hasMore)
                                }
                            }
                        }
                    })

            } else {
                // Same result handling as the mode 1 branch above; only the server call differs.
                app.model2.ServerApi2.fetchRecords(requireActivity(),
                    AppConfig.getCurrentProfile().user,
                    offset,
                    object : ServerApi2.ListCallback {
                        override fun onError(code: Int, message: String?) {
                            hideLoading()
                            showErrorMessage(message)
                        }

                        override fun onSuccess(
                            count: Int, hasMore: Boolean, list: ArrayList<*>?
                        ) {
                            hideLoading()
                            if (list != null) {
                                if (records.size == 0 && list.size == 0) {
                                    ViewUtils.findView(view, R.id.view_offline).visibility =
                                        View.GONE
                                    ViewUtils.findView(view, R.id.lnNoresult).visibility =
                                        View.VISIBLE
                                    ViewUtils.findView(view, R.id.rv_content).visibility =
                                        View.GONE
                                } else {
                                    recordAdapter.setLoadMoreVisible(false)
                                    canLoadMore = hasMore
                                    this@SelectRecordChildFragment.offset += list.size
                                    for (entry in list) {
                                        if (entry is Record) {
                                            records.add(entry)
                                            var item: TransferItem =
                                                TransferItem(10)
                                            item.setDetail(entry)
                                            items.add(item)
                                        }
                                    }
                                    recordAdapter.setItems(items)
                                    recordAdapter.setLoadMoreVisible(hasMore)
                                }
                            }
                        }
                    })

            }
        } else {
            if (records.size == 0) {
                ViewUtils.findView(view, R.id.view_offline).visibility = View.VISIBLE
                ViewUtils.findView(view, R.id.lnNoresult).visibility = View.GONE
                ViewUtils.findView(view, R.id.rv_content).visibility = View.GONE
            } else {
                // With records already on screen, being offline only shows an error and keeps the
                // list visible.
                showErrorMessage(getString(R.string.message_network_error))
            }
        }
    }
}
