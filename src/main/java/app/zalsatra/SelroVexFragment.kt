/*
 * Shows a paged list of songs for a live room, either as the default list or as a search screen
 * with history and suggestions, and hands the chosen song to a caller-supplied callback. Loading
 * runs through loadSongs, which calls either the server list or the search request; both callbacks
 * feed onSongsLoaded, which merges results into the songs list and the adapter. A scroll listener
 * then asks for the next page at offset songs.size. Picking a song goes through onSongSelected, a
 * turn-limit check, startSinging and dispatchSong, then a cache check or download dialog, and
 * finally selectSong. vtLiveRoom, callback and mode must be set, as newInstance does, before the
 * view is created.
 */
package app.zalsatra

import android.Manifest
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import app.util2.AppHelper
import ui.download.DirectDownloadDialog
import ui.download.DownloadDialog
import ui.download.YoutubeDownloadDialog
import app.event.ValueHolder
import app.flag.FlagSongFragment
import extensions.isNetworkAvailable
import app.util.KeyboardUtils
import app.image.ResultCallback
import app.liveroom.RoomController
import app.model2.ApiError
import app.model2.BaseModel
import app.model2.ServerApi2
import app.model2.Song
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.util.LinearLoadMoreListener as EndlessScrollListener
import v9.AppConfig
import app.storage.MediaCache
import suggest.HistoryAdapter
import suggest.SuggestAdapter
import app.util.AppPreferences
import app.util.ToastHelper
import app.util.ViewUtils
import java.util.ArrayList
import java.util.Collections
import java.util.Vector

/**
 * Open so subclasses can override selectSong and onSongSelected; onCreateView reads mode and the
 * song flow reads the lateinit fields, so an instance built without newInstance must set them
 * before being shown.
 */
open class SelroVexFragment : BaseFragment() {

    /**
     * Trimmed search text; while it is blank in search mode, loadSongs returns without requesting
     * anything.
     */
    private var query: String = ""

    /**
     * Last hasMore value passed to onSongsLoaded; it gates the scroll listener's next-page request
     * and whether a loading row is appended.
     */
    var hasMore: Boolean = false

    /**
     * Every song received so far across pages; its size is the offset for the next page and
     * decides between the offline or no-data panels and a toast.
     */
    private val songs = ArrayList<Song>()

    /**
     * Song chosen by onSongSelected; onSingClick reads it, so calling onSingClick before any
     * selection throws UninitializedPropertyAccessException.
     */
    lateinit var song: Song

    lateinit var vtLiveRoom: RoomController

    lateinit var callback: (success: Boolean, obj: BaseModel) -> Unit

    private lateinit var mSongAdapter: SongListAdapter

    private var reloadPending = false

    /**
     * Download dialog currently open, if any; onEvent dismisses it and the download callbacks
     * reset it to null.
     */
    var pendingDialog: DownloadDialog? = null

    private lateinit var historyAdapter: HistoryAdapter

    /**
     * MODE_DEFAULT or MODE_SEARCH; it picks the layout, the view wiring and which server request
     * loadSongs makes.
     */
    var mode = MODE_DEFAULT

    private var permissions = arrayOf(Manifest.permission.CAMERA)

    // Set while a page request is running
    private var isLoading = false

    /**
     * Runs on the main thread; only number 52 is handled, and a null argument throws because of
     * the !! assertion.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(data: ValueHolder?) {
        if (data!!.number == 52) {
            reloadPending = true
            pendingDialog?.dismiss()
        }
    }

    /**
     * The subscription exists only between onResume and onPause, so events posted while paused do
     * not reach this fragment; any Throwable from EventBus is swallowed.
     */
    override fun onPause() {
        super.onPause()
        try {
            EventBus.getDefault().unregister(this)
        } catch (ignored: Throwable) {
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            EventBus.getDefault().register(this)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * The search layout must also hold the views that setupViews uses only in search mode:
     * btn_clear_text, rv_history, and edt_search as an AutoCompleteTextView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mode == MODE_DEFAULT) {
            return inflater.inflate(R.layout.fragment_song_book_hvcsy, container, false)
        } else {
            return inflater.inflate(R.layout.fragment_song_book_hvcsy_search, container, false)
        }
    }

    /**
     * The adapter must exist before setupViews attaches it to rv_song, and the first load runs
     * last so its results find the views; in search mode that first load does nothing because
     * query is still blank.
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        applyTopMargin(R.id.action_bar_container, view)
        ViewUtils.findView(view, R.id.btn_back)
            ?.setOnClickListener(this::onBackButtonClick)
        // Register opens the flag screen only for a non-null song, while sing asserts non-null
        // with !!.
        mSongAdapter = SongListAdapter(object : SongActionListener {

            override fun onRegisterSong(song: Song?) {
                song?.let(this@SelroVexFragment::openSongDetail)
            }

            override fun onSingSong(song: Song?) {
                onSongSelected(song!!)
            }
        })
        mSongAdapter.setPlaceholderEnabled(false)
        setupViews()
        reloadFromStart()
    }

    /**
     * Resets isLoading so the next scroll or refresh can start a request, and stops both the
     * loading indicator and the pull-to-refresh spinner.
     */
    private fun showError(errorMessage: String) {
        isLoading = false
        hideLoading()
        ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_song).isRefreshing = false
        ToastHelper.showSuccessToast(requireActivity(), errorMessage)
    }

    /**
     * reqid is converted to Int and compared with zero: zero clears songs and replaces the adapter
     * contents, and any other value appends. For example, reqid 0 with 20 items leaves 20 songs,
     * and a following response with a non-zero reqid and 20 items leaves 40.
     */
    private fun onSongsLoaded(hasMore: Boolean, items: Collection<Song>?, reqid: Long) {
        try {
            isLoading = false
            val totalLoaded = reqid.toInt()
            hideLoading()
            ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_song).isRefreshing = false
            ViewUtils.findView(view, R.id.swipe_refresh_song).visibility = View.VISIBLE
            ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
            ViewUtils.findView(view, R.id.view_no_data).visibility = View.GONE
            // The old loading row is removed first and re-added at the end only when hasMore is
            // true, so at most one loading row stays at the bottom.
            mSongAdapter.removeLoadingItem()
            this.hasMore = hasMore
            if (totalLoaded == 0) {
                songs.clear()
            }
            // A null collection leaves the list as it was and adds no loading row, even when
            // hasMore is true.
            if (items != null) {
                // An empty page with no earlier songs shows the no-data panel; an empty page after
                // earlier songs changes nothing visible.
                if (items.size > 0) {
                    songs.addAll(items)
                    if (totalLoaded == 0) {
                        mSongAdapter.replaceSongs(items)
                    } else {
                        mSongAdapter.addSongs(items)
                    }
                } else if (songs.size == 0) {
                    //Show no data here
                    ViewUtils.findView(view, R.id.swipe_refresh_song).visibility = View.GONE
                    ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
                    ViewUtils.findView(view, R.id.view_no_data).visibility = View.VISIBLE
                }
                if (hasMore) {
                    // Show load more here
                    mSongAdapter.addLoadingItem()
                }
            }
        } catch (e: Throwable) {
            // isLoading was already cleared at the top, so a failure here still lets the next load
            // run.
            e.printStackTrace()
        }
    }

    private fun openSongDetail(song: Song) {
        pushFragment(FlagSongFragment.newSongFlagInstance(song), true)
    }

    /**
     * Search mode wires the editor action, suggestions, clear button and history list, while
     * default mode wires only the search button; both modes get endless scrolling and refresh.
     */
    private fun setupViews() {
        ViewUtils.findTextView(view, R.id.tv_title)?.let {
            it.isAllCaps = false
            it.text = getString(R.string.sing_with_casy)
        }
        val edtSearch = ViewUtils.findEditText(view, R.id.edt_search)
        val searchButton = ViewUtils.findView(view, R.id.btn_cancel)
        if (mode == MODE_SEARCH) {
            searchButton.setOnClickListener(this@SelroVexFragment::onSearchCancelClick)
            edtSearch.setOnEditorActionListener(this@SelroVexFragment::onSearchAction)
            edtSearch.requestFocus()
            KeyboardUtils.showKeyboard(edtSearch)
            val point = Point()
            requireActivity().windowManager.defaultDisplay.getSize(point)
            // The same edt_search view is cast here, so the search layout must declare it as an
            // AutoCompleteTextView or the cast throws ClassCastException.
            val searchAutoComplete: AutoCompleteTextView = ViewUtils.findView(view, R.id.edt_search) as AutoCompleteTextView
            // Integer math takes 80% of half the screen height: on a 1920 px tall display, 1920 /
            // 2 = 960, then 960 * 80 / 100 = 768 px.
            searchAutoComplete.dropDownHeight = (point.y / 2) * 80 / 100
            searchAutoComplete.dropDownWidth = point.x
            searchAutoComplete.setAdapter<SuggestAdapter>(SuggestAdapter(requireContext()))
            searchAutoComplete.dropDownVerticalOffset = ViewUtils.dpToPx(0)
            searchAutoComplete.onItemClickListener = AdapterView.OnItemClickListener {
                parent, itemView, position, id -> onSuggestionClick(searchAutoComplete, parent, itemView, position, id)
            }
            searchAutoComplete.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // The clear button is shown only while the field holds text.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s.isNullOrEmpty()) {
                        ViewUtils.findView(view, R.id.btn_clear_text).visibility = View.GONE
                    } else {
                        ViewUtils.findView(view, R.id.btn_clear_text).visibility = View.VISIBLE
                    }
                }

            })
            ViewUtils.findView(view, R.id.btn_clear_text).setOnClickListener {onClearTextClick(
                searchAutoComplete, it)}
            // Tapping a history entry follows the same steps as the search action: set the query,
            // record it, show the song list, reload, then close.
            historyAdapter = HistoryAdapter {
                query = it
                searchAutoComplete.setText(query)
                AppPreferences.addKeyedHistory(requireContext(), query, SEARCH_HISTORY_KEY)
                hideHistoryShowSongs()
                reloadFromStart()
                closeFragment(true)
            }
            ViewUtils.findRecyclerView(view, R.id.rv_history).apply {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = historyAdapter
                setHasFixedSize(true)
            }
            // History is shown first and rv_song is hidden until a search runs.
            loadHistory()
        } else {
            ViewUtils.findView(view, R.id.btn_search).setOnClickListener(this::onSearchButtonClick)
        }
        ViewUtils.findRecyclerView(view, R.id.rv_song).apply {
            // Removing earlier listeners keeps repeated setup from stacking several load-more
            // triggers.
            clearOnScrollListeners()
            adapter = mSongAdapter
            layoutManager = LinearLayoutManager(requireContext())
            addOnScrollListener(EndlessScrollListener(layoutManager as LinearLayoutManager, object : EndlessScrollListener.LoadMoreListener {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    if (hasMore) {
                        // Waits 100 ms, then loads from the current song count; the isLoading
                        // guard in loadSongs drops triggers that arrive while a request is
                        // running.
                        Handler().postDelayed({
                            loadSongs(songs.size)
                        }, 100)
                    }
                }
            }))
        }
        ViewUtils.findView(view, R.id.btRefresh).setOnClickListener(this::onRefreshClick)
        ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_song).apply {
            isRefreshing = false
            setOnRefreshListener(this@SelroVexFragment::onSwipeRefresh)
        }
    }

    private fun onRefreshClick(view: View?) {
        reloadFromStart()
    }

    private fun onSwipeRefresh() {
        reloadFromStart()
    }

    private fun onSearchCancelClick(view: View?) {
        requireActivity().onBackPressed()
        closeFragment(true)
    }

    /**
     * Returns true only for a non-blank search, which consumes the action; a blank query shows an
     * error and returns false, and other action IDs are ignored.
     */
    private fun onSearchAction(view: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            query = view?.text?.toString()?.trim()?: ""
            if (query.isNotBlank()) {
                AppPreferences.addKeyedHistory(requireContext(), query, SEARCH_HISTORY_KEY)
                hideHistoryShowSongs()
                reloadFromStart()
                closeFragment(true)
                return true
            } else {
                showErrorMessage(getString(R.string.please_input_search_text))
            }
        }
        return false
    }

    private fun onSuggestionClick(edtSearch: AutoCompleteTextView, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The suggestion adapter's items are cast to String, so it must supply strings.
        query = edtSearch.getAdapter().getItem(position) as String
        AppPreferences.addKeyedHistory(requireContext(), query, SEARCH_HISTORY_KEY)
        hideHistoryShowSongs()
        reloadFromStart()
        closeFragment(true)
    }

    /**
     * Passing false to setText clears the field without running the suggestion filter; history is
     * then shown again.
     */
    private fun onClearTextClick(edtSearch: AutoCompleteTextView, view: View?) {
        edtSearch.setText("", false)
        loadHistory()
    }

    private fun onSearchButtonClick(view: View?) {
        openSearch()
    }

    /**
     * Callers pass 0 or songs.size, an item offset. The guards run in order: a request in flight,
     * a blank search, then a spinner only for an empty search list. isLoading is set only when a
     * request is actually sent, and the callbacks clear it.
     */
    private fun loadSongs(page: Int) {
        if (isLoading) {
            return
        }
        if (mode == MODE_SEARCH && query.isBlank()) {
            return
        }
        if (mode == MODE_SEARCH && songs.size == 0) {
            showLoading()
        }
        val context = requireContext()
        if (isNetworkAvailable(context)) {
            isLoading = true
            if (mode == MODE_DEFAULT) {
                loadSongsFromServer(page)
            } else {
                loadSearchResults(page)
            }
        } else {
            // Offline, no request is sent and isLoading stays false; an empty list shows the
            // offline panel, and otherwise a toast appears.
            hideLoading()
            ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_song).isRefreshing = false
            if (songs.size == 0) {
                ViewUtils.findView(view, R.id.swipe_refresh_song).visibility =
                        View.GONE
                ViewUtils.findView(view, R.id.view_offline).visibility = View.VISIBLE
                ViewUtils.findView(view, R.id.view_no_data).visibility = View.GONE
            } else {
                ToastHelper.showSuccessToast(requireActivity(), getString(R.string.internet_offline))
            }
        }
    }

    /**
     * Shows history in place of the song list, reversing the stored list in place so the adapter
     * gets it in the opposite of its stored order.
     */
    private fun loadHistory() {
        ViewUtils.findView(view, R.id.rv_history).visibility = View.VISIBLE
        ViewUtils.findView(view, R.id.rv_song).visibility = View.GONE
        ViewUtils.findView(view, R.id.view_no_data).visibility = View.GONE
        ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
        val history: MutableList<String> = AppPreferences.getKeyedHistory(requireContext(), SEARCH_HISTORY_KEY)
        Collections.reverse(history)
        historyAdapter.setItems(history)
    }

    private fun reloadFromStart() {
        loadSongs(0)
    }

    /**
     * Clearing songs makes the next response start fresh and lets loadSongs show the spinner for
     * the first search page.
     */
    private fun hideHistoryShowSongs() {
        ViewUtils.findView(view, R.id.rv_history).visibility = View.GONE
        ViewUtils.findView(view, R.id.rv_song).visibility = View.VISIBLE
        songs.clear()
    }

    /**
     * The session is checked before the request; on success each song gets setHvcs(true) before
     * merging, and the vector is asserted non-null when there is no error message.
     */
    private fun loadSongsFromServer(page: Int) {
        AppConfig.checkSession()
        ServerApi2.loadSongs(activity, page) { vector: Vector<Song>?, model: BaseModel?, reqid: Long, hasMore: Boolean, errorMessage: String? ->
            if (errorMessage == null) {
                vector!!.forEach {
                    it.setHvcs(true)
                }
                onSongsLoaded(hasMore, vector, reqid)
            } else {
                showError(errorMessage)
            }
        }
    }

    /**
     * When a turn is available, the soundcard flag is cleared in the session config before singing
     * starts; otherwise the room's limit appears in the error message.
     */
    fun onSingClick() {
        if (hasTurnsAvailable()) {
            AppConfig.getSessionConfig().putBoolean(false, "soundcard")
            startSinging(song)
        } else {
            showErrorMessage(String.format(getString(R.string.max_turn_register_mess), vtLiveRoom.room.songRegMax))
        }
    }

    /**
     * Room masters are never limited. For others, the count is own approved turns with index 0
     * plus all pending turns with index 0. For example, with songRegMax 2, one own approved turn
     * and one pending turn give 2, so the result is false.
     */
    private fun hasTurnsAvailable(): Boolean {
        if (!vtLiveRoom.isMaster) {
            var currentTurns = 0
            vtLiveRoom.approvedTurns!!.forEach {
                if (it.user.id == AppConfig.getCurrentProfile().user.id && it.index == 0) {
                    currentTurns++
                    if (currentTurns >= vtLiveRoom.room.songRegMax) {
                        return false
                    }
                }
            }
            vtLiveRoom.pendingTurnsData.value.orEmpty().forEach {
                if (it.index == 0) {
                    currentTurns++
                }
            }
            if (currentTurns >= vtLiveRoom.room.songRegMax) {
                return false
            }
        }
        return true
    }

    private fun onBackButtonClick(view: View?) {
        requireActivity().onBackPressed()
        closeFragment(true)
    }

    /**
     * Song IDs are sent to the server before dispatch; offline, only an error message is shown.
     */
    private fun startSinging(song: Song) {
        val context = requireContext()
        if (isNetworkAvailable(context)) {
            ServerApi2.sendSongIds(activity, song, null)
            if (song.sourceType == 0) {
                dispatchSong(song)
            } else {
                dispatchSong(song)
            }
        } else {
            showErrorMessage(getString(R.string.internet_offline))
        }
    }

    /**
     * No error selects the song and error code 2 shows its message, while other codes end
     * silently; pendingDialog is cleared in every case.
     */
    private fun onSongCheckResult(song: Song, data: ApiError?) {
        if (data == null) {
            selectSong(song)
        } else if (data.errorCode == 2) {
            ToastHelper.showSuccessToast(requireActivity(), data.errorMessage)
        }
        pendingDialog = null
    }

    /**
     * The song counts as ready when its source is cached and its xml is either empty or cached
     * too; otherwise a direct download dialog runs, and its result is handled the same way as in
     * onSongCheckResult.
     */
    fun checkSongPermission(song: Song) {
        val local = song.source
        val localXml = song.xml
        if (MediaCache.hasCachedFile(local) && (AppHelper.isEmptyOrNull(localXml) || MediaCache.hasCachedFile(localXml))) {
            selectSong(song)
        } else {
            val dialogDownload = DirectDownloadDialog(
                    requireActivity(), object : ResultCallback {
                override fun onLoaded(data: ApiError?) {
                    if (data == null) {
                        selectSong(song)
                    } else if (data.errorCode == 2) {
                        ToastHelper.showSuccessToast(
                                requireActivity(),
                                data.errorMessage
                        )
                    }
                    pendingDialog = null
                }
            }
            )
            pendingDialog = dialogDownload
            dialogDownload.show(song)
        }
    }

    /**
     * sourceType 0 and 2 take different download paths, and any other value does nothing.
     */
    fun dispatchSong(song: Song) {
        when (song.sourceType) {
            0 -> checkAndSing(song)
            2 -> checkSongPermission(song)
        }
    }

    /**
     * Only the source file is checked here, not the xml.
     */
    fun checkAndSing(song: Song) {
        if (MediaCache.hasCachedFile(song.source)) {
            selectSong(song)
        } else {
            val dialogDownload = YoutubeDownloadDialog(
                requireActivity(),
                object : ResultCallback {
                    override fun onLoaded(data: ApiError?) {
                        onSongCheckResult(song, data)
                    }
                }
            )
            pendingDialog = dialogDownload
            dialogDownload.show(song)
        }
    }

    /**
     * Saves the song to the current profile's recents and then calls callback, which must already
     * be set.
     */
    open fun selectSong(song: Song) {
        AppConfig.getCurrentProfile().saveRecent(song)
        callback(true, song)
    }

    /**
     * Stores the song for onSingClick and clears the selfie flag before the turn check.
     */
    open fun onSongSelected(song: Song) {
        this.song = song
        AppConfig.getSessionConfig().putBoolean(false, "sing_with_selfie")
        onSingClick()
    }

    /**
     * The search screen shares this room and callback, so a song chosen there reaches the same
     * caller.
     */
    fun openSearch() {
        val fragment = newInstance(MODE_SEARCH, vtLiveRoom, callback)
        pushFragment(fragment, true)
    }

    private fun loadSearchResults(page: Int) {
        ServerApi2.searchRecords(requireActivity(), query, page) { vector: Vector<Song>?, model: BaseModel?, reqid: Long, hasMore: Boolean, errorMessage: String? ->
            if (errorMessage == null) {
                onSongsLoaded(hasMore, vector, reqid)
            } else {
                showError(errorMessage)
            }
        }
    }

    companion object {
        const val MODE_DEFAULT = 1

        const val MODE_SEARCH = 2

        const val SEARCH_HISTORY_KEY = "SONG_HISTORY"

        /**
         * Sets every lateinit field the song flow needs; mode should be one of the two constants
         * above.
         */
        fun newInstance(
            mode: Int,
            vtLiveRoom: RoomController,
            callback: (success: Boolean, obj: BaseModel) -> Unit
        ): SelroVexFragment {
            val fragment = SelroVexFragment()
            fragment.vtLiveRoom = vtLiveRoom
            fragment.callback = callback
            fragment.mode = mode
            return fragment
        }
    }
}
