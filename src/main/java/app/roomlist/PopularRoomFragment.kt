/*
 * Shows one paged list of rooms whose source is chosen by the integer "type" argument: 1 to 4 each
 * pick a fixed server listing, and 5 runs a keyword search backed by a history list.
 * onActivityCreated reads the type, builds the RoomAdapter and wires the views. loadRooms then
 * dispatches to one ServerApi call whose callback hands the page to showRooms, which switches
 * between the list, offline and no-data views and feeds the adapter. The rooms list mirrors what
 * the adapter shows, and its size becomes the offset for the next load-more request. Swipe
 * refresh, the retry button and each new search restart from offset 0.
 */
package app.roomlist

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.utils.ActivityFragmentCarrier
import app.dialog2.ShareMenuHelper
import app.event.ValueHolder
import app.model2.Room
import app.model2.ServerApi
import app.model2.UserProfile
import v9.AppConfig
import app.util.AppPreferences
import app.util.ToastHelper
import app.util.ViewUtils
import app.util2.AppHelper
import app.util.KeyboardUtils
import app.util.LinearLoadMoreListener
import app.util.NetworkUtils
import org.greenrobot.eventbus.EventBus
import suggest.HistoryAdapter
import java.util.Collections

class PopularRoomFragment : BaseFragment() {
    companion object {
        /**
         * type = 1 is hot room
         * type = 2 is popular room
         * type = 3 is new room
         * type = 4 is friend room
         * type = 5 is room search
         */
        fun newInstance(typeCate: Int): PopularRoomFragment {
            // The type is stored in the arguments under "type" and read back in onActivityCreated;
            // an absent value reads as 0, which matches none of the loaders in loadRooms.
            val f = PopularRoomFragment()
            val b = Bundle()
            b.putInt("type", typeCate)
            f.arguments = b
            return f
        }
    }

    /**
     * Stays 0 until onActivityCreated reads the argument; loading, view setup, showRooms and the
     * load-more offset all branch on it.
     */
    private var roomType = 0
    /**
     * Mirrors the adapter's rows without the loading placeholder; for types 1 and 2 the first page
     * also holds a leading blank Room, which is why the load-more offset subtracts one.
     */
    private val rooms: ArrayList<Room> = ArrayList()
    lateinit var roomAdapter: RoomAdapter

    /**
     * The hasMore flag from the last server answer; load-more only sends a request while it is
     * true, and showRooms appends a loading row when it is.
     */
    var hasMore = false
        private set

    private var pendingReward = false

    /**
     * Assigned only in the type 5 branch of setupViews, so showSearchHistory and anything else
     * touching it must stay limited to search mode.
     */
    private lateinit var historyAdapter: HistoryAdapter
    /**
     * Current search term, set by an IME search or a history pick; loadRooms skips the request
     * while it is blank.
     */
    private var keyword = ""

    /**
     * Fetches through fetchRankingPage; on error it clears the loader and the swipe spinner and
     * toasts the message, leaving any existing rows in place.
     */
    private fun loadHotRooms(page: Int) {
        ServerApi.fetchRankingPage(requireActivity(), page, object : ServerApi.ListCallback {
            override fun onError(code: Int, msg: String?) {
                hideLoading()
                ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_room).isRefreshing = false
                ToastHelper.showSuccessToast(requireActivity(), msg)
            }

            override fun onSuccess(code: Int, hasMore: Boolean, list: ArrayList<*>?) {
                showRooms(list, hasMore, page)
            }
        })
    }

    /**
     * Requests through fetchFriendsPage; unlike the other loaders, it shows a toast on error only
     * when the message is non-null.
     */
    private fun loadNewRooms(page: Int) {
        ServerApi.fetchFriendsPage(requireActivity(), page, object : ServerApi.ListCallback {
            override fun onError(code: Int, msg: String?) {
                hideLoading()
                ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_room).isRefreshing = false
                msg?.let {
                    ToastHelper.showSuccessToast(requireActivity(), it)
                }
            }

            override fun onSuccess(code: Int, hasMore: Boolean, list: ArrayList<*>?) {
                showRooms(list, hasMore, page)
            }
        })
    }

    /**
     * page is an item offset, not a page number: 0 refreshes and replaces the list, and any other
     * value appends to it.
     */
    private fun loadRooms(page: Int) {
        if (roomType == 5 && keyword.isBlank()) {
            ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_room).isRefreshing = false
            return
        }
        // The full-screen loader appears only when nothing is shown yet, so a load-more or
        // pull-to-refresh over existing rows relies on the footer row or the swipe spinner
        // instead.
        if (rooms.size == 0 && roomType > 0) {
            showLoading()
        }

        // A roomType outside 1 to 5 matches no branch, so no request is sent.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            when (roomType) {
                // hot room
                1 -> loadHotRooms(page)
                // popular room
                2 -> loadPopularRooms(page)
                // New room
                3 -> loadNewRooms(page)
                // friend room
                4 -> loadFriendRooms(page)
                // search room
                5 -> searchRooms(page)
            }
        } else {
            // Offline with nothing loaded, the list is swapped for the offline view, whose
            // btRefresh button retries; with rows already shown, they are kept and only a toast
            // appears.
            hideLoading()
            ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_room).isRefreshing = false
            if (rooms.size == 0) {
                ViewUtils.findView(view, R.id.swipe_refresh_room).visibility = View.GONE
                ViewUtils.findView(view, R.id.view_offline).visibility = View.VISIBLE
                ViewUtils.findView(view, R.id.view_no_data).visibility = View.GONE
            } else {
                ToastHelper.showSuccessToast(requireActivity(), getString(R.string.internet_offline))
            }
        }
    }

    /**
     * Clears rooms before a new search so that loadRooms sees an empty list and shows the
     * full-screen loader; the adapter rows themselves are replaced once showRooms receives offset
     * 0.
     */
    private fun showRoomList() {
        ViewUtils.findView(view, R.id.rv_history).visibility = View.GONE
        ViewUtils.findView(view, R.id.rv_room).visibility = View.VISIBLE
        rooms.clear()
    }

    /**
     * Uses fetchPage for the friend listing, with the same error handling as the hot list.
     */
    private fun loadFriendRooms(page: Int) {
        ServerApi.fetchPage(requireActivity(), page, object : ServerApi.ListCallback {
            override fun onSuccess(code: Int, hasMore: Boolean, list: ArrayList<*>?) {
                showRooms(list, hasMore, page)
            }

            override fun onError(code: Int, msg: String?) {
                hideLoading()
                ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_room).isRefreshing = false
                ToastHelper.showSuccessToast(requireActivity(), msg)
            }
        })
    }

    /**
     * Common success path for every loader. It first drops the trailing loading row left by the
     * previous request, then records hasMore and, on offset 0, resets rooms.
     */
    private fun showRooms(listObj: ArrayList<*>?, hasMore: Boolean, page: Int) {
        hideLoading()
        ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_room).isRefreshing = false
        ViewUtils.findView(view, R.id.swipe_refresh_room).visibility = View.VISIBLE
        ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
        ViewUtils.findView(view, R.id.view_no_data).visibility = View.GONE
        roomAdapter.removeLoadingItem()
        this.hasMore = hasMore
        if (page == 0) {
            rooms.clear()
        }
        listObj?.let {
            val list = ArrayList<Room>()
            // For types 1 and 2 the first page gets a leading Room() row; the adapter draws a row
            // whose id is 0 with the welcome layout.
            if (page == 0) {
                if (roomType == 1 || roomType == 2) {
                    list.add(Room())
                }
            }
            for (obj in listObj) {
                list.add(obj as Room)
            }
            // Tests the server list, not list, so a first page that would hold only the extra
            // blank row still counts as empty. Example: type 1, offset 0, 20 results gives 21
            // rows, which go to setRooms and into rooms.
            if (listObj.size > 0) {
                rooms.addAll(list)
                if (page == 0) {
                    roomAdapter.setRooms(list)
                } else {
                    roomAdapter.appendRooms(list)
                }
            } else {
                // An empty result hides the list and shows the no-data view, with the
                // type-specific text set in setupViews.
                if (listObj.size == 0) {
                    ViewUtils.findView(view, R.id.swipe_refresh_room).visibility = View.GONE
                    ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
                    ViewUtils.findView(view, R.id.view_no_data).visibility = View.VISIBLE
                }
            }
            // Added after the rows so the placeholder sits last, where removeLoadingItem looks for
            // it on the next answer; a null listObj skips this whole block, so only the cleanup
            // above runs.
            if (hasMore) {
                roomAdapter.addLoadingItem()
            }
        }
    }

    /**
     * Restarts from offset 0; any exception thrown while starting the load is printed and does not
     * reach the click or refresh listener that called it.
     */
    private fun refreshRooms() {
        try {
            loadRooms(0)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the history list in place of results; the stored list is reversed in place before it
     * reaches the adapter, so entries appear in the opposite of stored order.
     */
    private fun showSearchHistory() {
        ViewUtils.findView(view, R.id.rv_history).visibility = View.VISIBLE
        ViewUtils.findView(view, R.id.rv_room).visibility = View.GONE
        ViewUtils.findView(view, R.id.view_no_data).visibility = View.GONE
        ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
        var historyList = AppPreferences.getKeyedHistory(
                requireContext(), "ROOM_HISTORY")
        Collections.reverse(historyList)
        historyAdapter.setItems(historyList)
    }

    /**
     * Must run after roomAdapter is created and the view exists, since it attaches the adapter and
     * looks up every view through view. Type 4 shows the titled bar, type 5 the search bar, and
     * the other types neither.
     */
    private fun setupViews() {
        // Action bar
        val actionBar = ViewUtils.findView(view, R.id.actionbar)
        val tvTitle = ViewUtils.findTextView(view, R.id.tv_title)
        val actionBarSearch = ViewUtils.findView(view, R.id.action_bar_search)
        val btBack = ViewUtils.findView(view, R.id.btn_back)
        val btnCancel = ViewUtils.findView(view, R.id.btn_cancel)
        val edtSearch = ViewUtils.findEditText(view, R.id.edt_search)
        val btnClearText = ViewUtils.findView(view, R.id.btn_clear_text)
        if (roomType == 4) {
            actionBar.visibility = View.VISIBLE
            actionBarSearch.visibility = View.GONE
            // Pushes the title bar below the status bar by setting its top margin to the status
            // bar height.
            val layoutParams = actionBar.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = ViewUtils.getStatusBarHeight(requireContext())
            actionBar.layoutParams = layoutParams
            tvTitle.text = getString(R.string.friend_s_room)
            btBack.setOnClickListener {
                requireActivity().onBackPressed()
            }
        } else if (roomType == 5) {
            actionBarSearch.visibility = View.VISIBLE
            actionBar.visibility = View.GONE
            // Cancel leaves the screen and hides the keyboard.
            btnCancel.setOnClickListener {
                requireActivity().onBackPressed()
                hideKeyboard()
            }
            edtSearch.setOnEditorActionListener { textView, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The trimmed text becomes keyword and is saved under ROOM_HISTORY; the
                    // results list then replaces the history list and loads from offset 0.
                    // Returning true consumes the search action.
                    keyword = textView.text.toString().trim()
                    AppPreferences.addKeyedHistory(requireContext(), keyword, "ROOM_HISTORY")
                    showRoomList()
                    refreshRooms()
                    hideKeyboard()
                    true
                } else {
                    false
                }
            }
            edtSearch.requestFocus()
            edtSearch.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The clear button shows while the field holds any text and hides once it is
                    // empty.
                    if (!s.isNullOrEmpty()) {
                        btnClearText.visibility = View.VISIBLE
                    } else {
                        btnClearText.visibility = View.GONE
                    }
                }
            })
            // Clearing the field also brings back the history list; keyword keeps its last value
            // until another search sets it.
            btnClearText.setOnClickListener {
                ViewUtils.findEditText(view, R.id.edt_search).setText("")
                showSearchHistory()
            }
            KeyboardUtils.showKeyboard(edtSearch)

            // Tapping a history entry runs the same steps as an IME search with that entry, saving
            // it to history again.
            historyAdapter = HistoryAdapter {
                keyword = it
                edtSearch.setText(keyword)
                AppPreferences.addKeyedHistory(requireContext(), keyword, "ROOM_HISTORY")
                showRoomList()
                refreshRooms()
                hideKeyboard()
            }

            val readRecentRv = ViewUtils.findRecyclerView(view, R.id.rv_history)
            readRecentRv.layoutManager = LinearLayoutManager(requireContext())
            readRecentRv.adapter = historyAdapter
            readRecentRv.setHasFixedSize(true)

            // History is shown first, so search mode sends no request until a term is chosen;
            // onActivityCreated also skips the loader for this type.
            showSearchHistory()
        } else {
            actionBar.visibility = View.GONE
            actionBarSearch.visibility = View.GONE
        }
        // List
        val rv = ViewUtils.findRecyclerView(view, R.id.rv_room)
        // Removes earlier scroll listeners so that only one load-more listener can send requests
        // for this list.
        rv.clearOnScrollListeners()
        rv.adapter = roomAdapter
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.setHasFixedSize(true)

        val layoutManager = rv.layoutManager as LinearLayoutManager
        rv.addOnScrollListener(LinearLoadMoreListener(layoutManager, object : LinearLoadMoreListener.LoadMoreListener {
            override fun onLoadMore(totalItemsCount: Int, listPosition: Int) {
                // The number of rooms already held, not counting the blank welcome row, is used as
                // the offset for the next request. For example, 20 rooms loaded gives loadRooms(20).
                if (hasMore) {
                    val offset = if ((roomType == 1 || roomType == 2) && rooms.isNotEmpty()) rooms.size - 1 else rooms.size
                    loadRooms(offset)
                }
            }
        }))

        // The retry button on the offline view reloads from offset 0.
        ViewUtils.findView(view, R.id.btRefresh).setOnClickListener {
            refreshRooms()
        }

        // No data
        val tvNoData = ViewUtils.findTextView(view, R.id.tv_no_data)
        tvNoData.text = when (roomType) {
        // hot room
            1 -> getString(R.string.no_hot_room)
        // popular room
            2 -> getString(R.string.no_popular_room)
        // New room
            3 -> getString(R.string.no_new_room)
        // friend room
            4 -> getString(R.string.no_friend_room)
            5 -> getString(R.string.no_search_room)
            else -> ""
        }

        ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_room).isRefreshing = false
        // Each pull-to-refresh first notifies EventBus subscribers, then reloads from offset 0.
        ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_room).setOnRefreshListener {
            EventBus.getDefault().post(
                    ValueHolder(
                            69, null))
            refreshRooms()
        }
    }

    /**
     * Fetches through fetchBlockedPage for type 2, with the same error handling as the hot list.
     */
    private fun loadPopularRooms(page: Int) {
        ServerApi.fetchBlockedPage(requireActivity(), page, object : ServerApi.ListCallback {
            override fun onError(code: Int, msg: String?) {
                hideLoading()
                ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_room).isRefreshing = false
                ToastHelper.showSuccessToast(requireActivity(), msg)
            }

            override fun onSuccess(code: Int, hasMore: Boolean, list: ArrayList<*>?) {
                showRooms(list, hasMore, page)
            }
        })
    }

    /**
     * Sends the current keyword with the offset through fetchSongsByKey; results go through
     * showRooms like those of any other type.
     */
    private fun searchRooms(page: Int) {
        ServerApi.fetchSongsByKey(requireActivity(), keyword, page, object : ServerApi.ListCallback {
            override fun onSuccess(code: Int, hasMore: Boolean, list: ArrayList<*>?) {
                showRooms(list, hasMore, page)
            }

            override fun onError(code: Int, msg: String?) {
                hideLoading()
                ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_room).isRefreshing = false
                ToastHelper.showSuccessToast(requireActivity(), msg)
            }
        })
    }

    /**
     * roomType must be read before the adapter and setupViews, which branch on it. The first load
     * is posted 600 ms later on a Handler; for type 5 it returns at once, because keyword is still
     * blank.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        roomType = arguments?.getInt("type") ?: 0

        roomAdapter = RoomAdapter(object : RoomAdapter.Listener {
            override fun onAccountClick(account: UserProfile) {
                // Tapping an account opens its profile only when it is not the signed-in user.
                if (account.id != AppConfig.getCurrentProfile().user.id) {
                    ActivityFragmentCarrier.openProfile(activity, account)
                }
            }

            override fun onRoomShare(room: Room) {
                ShareMenuHelper.showPlaylistMenu(requireActivity(), room)
            }

            override fun onRoomClick(room: Room?) {
                joinRoomById(room)
            }

            override fun onRoomEnter(room: Room?) {
                enterRoom(room)
            }
        })
        setupViews()
        if (roomType != 5) {
            showLoading()
        }
        Handler().postDelayed({ refreshRooms() }, 600)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_popular_room, container, false)
    }

    /**
     * When pendingReward is set, it is cleared first, so each setting leads to at most one claim
     * attempt; the claim is sent only when online and when the profile holds item 1300, and the
     * outcome is only logged.
     */
    override fun onStart() {
        super.onStart()
        AppHelper.log("onResume")
        if (pendingReward) {
            pendingReward = false
            if (NetworkUtils.isNetworkAvailable(requireContext())) {
                val reward = AppConfig.getCurrentProfile().findItemById(1300)
                if (reward != null) {
                    ServerApi.claimReward(requireActivity(), reward,
                            null, object : ServerApi.ObjectCallback {
                        override fun onError(code: Int, msg: String?) {
                            AppHelper.log("saveActivityReward failed")
                        }

                        override fun onSuccess(code: Int, obj: Any?) {
                            AppHelper.log("saveActivityReward success")
                        }
                    })
                }
            }
        }
        // Rebinds every row each time the fragment starts.
        if (roomAdapter != null) {
            roomAdapter.notifyDataSetChanged()
        }
    }
}
