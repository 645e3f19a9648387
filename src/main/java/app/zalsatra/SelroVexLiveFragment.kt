/*
 * Lists songs for a live room, pages them in from one of several sources chosen by `mode`, and
 * lets the user register a singing turn with the room. `loadPage` dispatches on `mode` to server
 * calls, a search task or the saved recents. Each successful result goes through `renderSongs` or
 * `renderSongCollection`, which merge the page into `songs` and the adapter. Tapping sing runs
 * `onSingSong`, which checks the turn cap and builds `turn` in `startTurn`, downloads the media if
 * it is not cached, then `submitTurn` decodes the audio and calls `RoomController.registerTurn`,
 * reporting back through `callback`. `getInstance` must set `vtLiveRoom`, `mode` and `callback`
 * before `onActivityCreated` reads them.
 */
package app.zalsatra

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView.OnItemClickListener
import android.widget.AutoCompleteTextView
import android.widget.TextView.OnEditorActionListener
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.fragment.WebViewFragment
import com.tortefen.mykara.recorder.headset.CheckMicroActivity
import com.tortefen.mykara.utils.ActivityFragmentCarrier
import app.util.AppPreferences
import app.util.ToastHelper
import app.util.ViewUtils
import app.util.NetworkUtils
import app.util.KeyboardUtils
import audio.LatencyManager
import suggest.HistoryAdapter
import suggest.SuggestAdapter
import app.storage.MediaCache
import ui.download.DirectDownloadDialog
import ui.download.DownloadDialog
import ui.download.YoutubeDownloadDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.loader2.YoutubeSearch
import app.util2.AppHelper
import app.util2.FileUtils
import io.reactivex.disposables.CompositeDisposable
import app.liveroom.RoomController
import v9.AppConfig
import vtech.com.livekara.audioeffect.VTCoreAudio
import app.model2.BaseModel
import app.model2.Record as Performance
import app.model2.QueueEntry
import app.model2.ServerApi
import app.model2.ServerApi2
import app.model2.Song
import app.json.SafeJsonObject
import app.image.DetailedResultCallback
import app.event.ValueHolder
import app.util.LinearLoadMoreListener as EndlessScrollListener
import java.util.Collections
import java.util.Locale
import java.util.Vector

class SelroVexLiveFragment : BaseFragment() {
    /**
     * Selects the data source and the search UI: 1–3 load through `loadSongsByType`, 4 shows the
     * saved recents, and 5–7 show the search bar and load nothing until `query` is non-blank. It
     * defaults to 3 unless `getInstance` sets another value.
     */
    private var mode = 3
    /**
     * Set by `loadPage` before a request is dispatched and cleared by the render and error paths.
     * While it is true, further `loadPage` calls return at once, so scroll events cannot start
     * overlapping requests.
     */
    private var loading = false
    private var requesting = false
    /**
     * Whether the last page reported more data; the scroll listener asks for the next page only
     * while this is true.
     */
    private var hasMore = false
    /**
     * Reset to null whenever `searchSongs` starts again from offset 0.
     */
    private var searchToken: String? = null
    private lateinit var mSongAdapter: SongListAdapter
    private lateinit var historyAdapter: HistoryAdapter
    private var query = ""
    private lateinit var vtLiveRoom: RoomController
    /**
     * Called with the approval flag and the song after the server answers a registration with a
     * body; false means the turn is waiting for approval.
     */
    lateinit var callback: (Boolean, BaseModel?) -> Unit
    /**
     * Built in `startTurn` and read by `submitTurn`; a register path that runs before it is
     * assigned throws on the lateinit access.
     */
    private lateinit var turn: QueueEntry
    /**
     * Rows gathered across pages; its size is the offset the scroll listener passes for the next
     * page.
     */
    private val songs: MutableList<Song> = ArrayList()
    private var searchTask: YoutubeSearch? = null
    private val disposables = CompositeDisposable()
    /**
     * Set when `onEvent` receives holder number 52. Once it is true, `waitAndSubmitTurn` submits
     * at once instead of showing the loader and waiting.
     */
    private var reloadPending = false
    /**
     * The download dialog on screen, kept so `onEvent` can dismiss it; each dialog's completion
     * callback sets this back to null.
     */
    private var pendingDialog: DownloadDialog? = null
    private var permissions = arrayOf(Manifest.permission.CAMERA)

    /**
     * Masters can always register. Others are capped by room.songRegMax. The count adds this
     * user's approved turns with index 0 to every requesting turn with index 0. For example, with
     * a cap of 2, one approved turn plus one requesting turn gives 2 >= 2, so registration is
     * refused.
     */
    private fun canRegisterTurn(): Boolean {
        if (!vtLiveRoom.isMaster) {
            var myTurns = 0
            // `approvedTurns` must be non-null or `!!` throws. The loop returns early as soon as
            // the user's own count reaches the cap.
            for (turnEntry in vtLiveRoom.approvedTurns!!) {
                if (turnEntry.user.id == AppConfig.getCurrentProfile().user.id && turnEntry.index == 0) {
                    myTurns++
                    if (myTurns >= vtLiveRoom.room.songRegMax) {
                        return false
                    }
                }
            }
            var queuedTurns = 0
            // Pending turns are counted whatever their user, and a null list counts as empty.
            for (turnEntry in vtLiveRoom.pendingTurnsData.value.orEmpty()) {
                if (turnEntry.index == 0) {
                    queuedTurns++
                }
            }
            if (myTurns + queuedTurns >= vtLiveRoom.room.songRegMax) {
                return false
            }
        }
        return true
    }

    /**
     * Submits the prepared `turn`. Normally it shows the loader and posts `submitTurn` 100 ms
     * later on a Handler bound to the calling thread's looper. After a reload event it submits at
     * once on the current thread.
     */
    fun waitAndSubmitTurn() {
        if (!reloadPending) {
            showLoading()
            Handler().postDelayed(Runnable { submitTurn() }, 100)
        } else {
            submitTurn()
        }
    }

    /**
     * Decodes any cached source audio to raw PCM at the latency manager's sample rate, and for
     * semi songs also decodes the cached semi track. It then saves the song to recents and sends
     * the registration. Decoding runs synchronously on the caller's thread. The response hides the
     * loader on the UI thread. A success with null data does nothing more.
     */
    fun submitTurn() {
        val cachedPath = MediaCache.findCachedPathAbove(turn.song.source, MediaCache.maxBufferSize)
        if (cachedPath != null) {
            val pcmPath = turn.song.getPcmPath()
            // The directory for the PCM target is created before decoding writes into it.
            FileUtils.ensureDirectory(pcmPath)
            // Decoding runs only if the cached file still exists on disk.
            if (FileUtils.exists(cachedPath)) {
                VTCoreAudio.decodeAudioToRaw(cachedPath, pcmPath, LatencyManager.sampleRate)
            }
        }

        if (turn.song.isSemi) {
            val semiFile = MediaCache.findCachedPathAbove(turn.song.semiData.readString("semi_url"), MediaCache.maxBufferSize)
            if (semiFile != null) {
                // The output sits next to the cached file; for example `a.mp3` becomes
                // `a.mp3.raw`.
                VTCoreAudio.decodeAudioToRaw(semiFile, semiFile + ".raw", LatencyManager.sampleRate)
            }
        }
        AppConfig.getCurrentProfile().saveRecent(turn.song)
        vtLiveRoom.registerTurn(turn.song, turn.isSelfie, object : DetailedResultCallback {
            override fun onLoadedDetailed(err: app.model2.ApiError?, data: SafeJsonObject?) {
                activity?.runOnUiThread { hideLoading() }
                if (err == null) {
                    if (data != null) {
                        // A missing `data` flag reads as false, so the turn is reported as
                        // pending.
                        val ok = data.readFlagOr("data", false)
                        if (ok)
                            ToastHelper.showErrorToast(requireActivity(), getString(R.string.register_song_ok))
                        else
                            ToastHelper.showErrorToast(requireActivity(), getString(R.string.register_song_pending))
                        // The callback runs only for an error-free response with a body, whether
                        // the turn was approved or is pending.
                        callback(ok, turn.song)
                    }
                } else {
                    ToastHelper.showSuccessToast(requireActivity(), err.errorMessage)
                }
            }

        })
    }

    /**
     * Used for source type 0. A cached source is submitted at once. Otherwise the download dialog
     * runs, and the turn is submitted only when the download finishes without error. Errors with
     * code 2 show their message, and other errors show nothing.
     */
    fun registerSong(song: Song) {
        if (MediaCache.hasCachedFile(song.source)) {
            waitAndSubmitTurn()
        } else {
            val dialog = YoutubeDownloadDialog(requireActivity()) { err ->
                try {
                    if (err == null) {
                        waitAndSubmitTurn()
                    } else if (err.errorCode == 2) {
                        ToastHelper.showSuccessToast(requireActivity(), err.errorMessage)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                pendingDialog = null
            }
            pendingDialog = dialog
            dialog.show(song)
        }
    }

    /**
     * Dispatches on `sourceType`; types other than 0 and 2 register nothing.
     */
    fun registerSongByType(song: Song) {
        when (song.sourceType) {
            0 -> registerSong(song)
            2 -> registerRemoteSong(song)
        }
    }

    /**
     * A song with a non-empty `xml` also needs that file cached. An empty or null `xml` leaves
     * `xmlReady` true, so only the source is checked. When anything is missing, the direct
     * download dialog fetches it before the turn is submitted.
     */
    fun registerRemoteSong(song: Song) {
        var xmlReady = true
        if (!AppHelper.isEmptyOrNull(song.xml)) {
            xmlReady = MediaCache.hasCachedFile(song.xml)
        }
        if (MediaCache.hasCachedFile(song.source) && xmlReady) {
            waitAndSubmitTurn()
        } else {
            val dialog = DirectDownloadDialog(requireActivity()) { err ->
                if (err == null) {
                    waitAndSubmitTurn()
                } else if (err.errorCode == 2) {
                    ToastHelper.showSuccessToast(requireActivity(), err.errorMessage)
                }
                pendingDialog = null
            }
            pendingDialog = dialog
            dialog.show(song)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The adapter is built before `setupViews` attaches it to the list, then the first page is
        // loaded. `vtLiveRoom` and `mode` must already be set at this point.
        super.onActivityCreated(savedInstanceState)
        mSongAdapter = SongListAdapter(object : SongActionListener {
            override fun onRegisterSong(song: Song) {
                openSongPage(song)
            }

            // When `AppConfig.isTesting` is false, this enforces the cap and then either asks
            // selfie or audio-only through `SingSelfieDialog` (for a selfie room with camera
            // support) or starts audio-only straight away. Otherwise an action sheet chooses
            // soundcard off (1), soundcard on (2) or the tip page (3).
            override fun onSingSong(song: Song) {
                // Placeholder entry that opens the song picker instead of registering a turn
                if (song.id == 999999998L) {
                    showSelfieDialog()
                    return
                }
                if (!AppConfig.isTesting) {
                    if (canRegisterTurn()) {
                        if (vtLiveRoom.room.isSelfie && CheckMicroActivity.isCameraSupported()) {
                            val chooseDialog = SingSelfieDialog.newInstance(this@SelroVexLiveFragment) { result ->
                                if (result == 2) {
                                    AppConfig.getSessionConfig().putBoolean(false, "sing_with_selfie")
                                    AppConfig.setSoundcardEnabled(false)
                                    startTurn(song)
                                } else {
                                    // `context!!` throws if the fragment is detached when the
                                    // dialog answers.
                                    if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                        AppConfig.getSessionConfig().putBoolean(true, "sing_with_selfie")
                                        AppConfig.setSoundcardEnabled(false)
                                        startTurn(song)
                                    } else {
                                        requestCameraPermission(0)
                                    }
                                }
                            }
                            chooseDialog.show(fragmentManager(), "singselfie")
                        } else {
                            AppConfig.getSessionConfig().putBoolean(false, "sing_with_selfie")
                            AppConfig.setSoundcardEnabled(false)
                            startTurn(song)
                        }
                    } else {
                        showErrorMessage(String.format(getString(R.string.max_turn_register_mess), vtLiveRoom.room.songRegMax))
                    }
                } else {
                    val actionSheet = ActionSheetDialog.newInstance(this@SelroVexLiveFragment) { option ->
                        if (option == 1 || option == 2) {
                            if (canRegisterTurn()) {
                                if (option == 1) {
                                    AppConfig.setSoundcardEnabled(false)
                                } else {
                                    AppConfig.setSoundcardEnabled(true)
                                }
                                startTurn(song)
                            } else {
                                showErrorMessage(String.format(getString(R.string.max_turn_register_mess), vtLiveRoom.room.songRegMax))
                            }
                        }
                        if (option == 3) {
                            showTipDialog()
                        }
                    }
                    actionSheet.show(fragmentManager(), "actionsheet_choose")
                }
            }
        })
        setupViews()
        refreshSongs()
    }

    /**
     * Fills `turn` from the song, the current user and the selfie flag that callers store
     * beforehand. When offline it only shows an error. Type-0 songs register directly. Other songs
     * are saved to recents and reloaded from the server first, and the returned entity is
     * registered by its own `sourceType`.
     */
    private fun startTurn(song: Song) {
        turn = QueueEntry()
        turn.song = song
        turn.user = AppConfig.getCurrentProfile().user
        turn.isSelfie = AppConfig.getSessionConfig().readFlag("sing_with_selfie")
        if (NetworkUtils.isOnline(requireContext())) {
            if (song.sourceType == 0) {
                registerSongByType(song)
            } else {
                AppConfig.getCurrentProfile().saveRecent(song)
                ServerApi2.loadSong(requireActivity(), song, object : ServerApi2.ItemListCallback3 {
                    override fun onItemList(entity: BaseModel?, message: String?) {
                        if (entity != null) {
                            // The entity is cast to `Song`, so any other model type throws here.
                            registerSongByType(entity as Song)
                        } else {
                            showErrorMessage(message)
                        }
                    }
                })
            }
        } else {
            showErrorMessage(getString(R.string.internet_offline))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_song_book_live, container, false)
    }

    private fun openSongPage(song: Song) {
        ActivityFragmentCarrier.openPage(requireActivity(), song)
    }

    /**
     * Reloads the saved recents into the profile, then asks for the first page. Offset 0 makes the
     * render paths clear `songs` and replace the adapter contents.
     */
    private fun refreshSongs() {
        AppConfig.getCurrentProfile().loadRecents()
        loadPage(0)
    }

    /**
     * Delivered on the main thread only while the fragment is registered, which is between
     * `onResume` and `onPause`. A null holder throws at `!!`.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(value: ValueHolder?) {
        // Number 52 marks a reload and dismisses any open download dialog.
        if (value!!.number == 52) {
            reloadPending = true
            if (pendingDialog != null) {
                pendingDialog!!.dismiss()
            }
        }
    }

    private fun requestCameraPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(requireActivity(), permissions, requestCode)
    }

    override fun onPause() {
        super.onPause()
        // Exceptions from the bus are ignored, so pause and resume never fail on registration.
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Throwable) {
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            EventBus.getDefault().register(this)
        } catch (e: Throwable) {
        }
    }

    /**
     * Does nothing while a load is in flight. The loader shows only while `songs` is empty. When
     * offline, an empty list switches to the offline view, while a list that already has rows
     * keeps them and shows a toast.
     */
    private fun loadPage(offset: Int) {
        if (loading) {
            return
        }
        // `&&` binds tighter than `||`, so this reads "not mode 5, 6 or 7, or a non-blank query".
        // For example, mode 6 with an empty query skips loading, while mode 3 always loads.
        if (mode != 5 && mode != 7 && mode != 6 || query.isNotBlank()) {
            if ((mode == 5 || mode == 3 || mode == 1 || mode == 7 || mode == 2 || mode == 6) && songs.size == 0) {
                showLoading()
            }
            if (NetworkUtils.isOnline(requireContext())) {
                // `loading` is set only when a request is dispatched, so the offline branch leaves
                // it false.
                loading = true
                when (mode) {
                    1, 2, 3 -> loadSongsByType(offset)
                    4 -> loadSongsDelayed(offset)
                    5, 6, 7 -> loadByMode(offset)
                }
            } else {
                hideLoading()
                if (songs.size == 0) {
                    ViewUtils.findViewById(view, R.id.swipe_refresh_song).visibility = View.GONE
                    ViewUtils.findViewById(view, R.id.view_offline).visibility = View.VISIBLE
                    ViewUtils.findViewById(view, R.id.view_no_data).visibility = View.GONE
                } else {
                    ToastHelper.showSuccessToast(requireActivity(), getString(R.string.internet_offline))
                }
            }
        }
    }

    /**
     * Mode 1 searches, mode 2 pages records from the server by offset, and the remaining case
     * fetches live streams. The extra argument is 1 outside debug mode and 0 inside it.
     */
    private fun loadSongsByType(offset: Int) {
        if (mode == 1) {
            searchSongs(offset)
        } else if (mode == 2) {
            ServerApi2.loadRecordsFrom(activity, offset.toLong(), object : ServerApi2.RecordListCallback {
                override fun onResult(records: Vector<Performance>?, total: Long, hasNext: Boolean, error: String?) {
                    if (error != null) {
                        showLoadError(error)
                    } else {
                        renderSongs(hasNext, records, offset)
                    }
                }
            })
        } else {
            ServerApi.fetchLiveStreams(requireActivity(), offset, if (!AppConfig.isDebugMode()) 1 else 0, object : ServerApi.ListCallback {
                override fun onError(code: Int, message: String?) {
                    showLoadError(message)
                }

                override fun onSuccess(total: Int, hasMore: Boolean, data: ArrayList<*>?) {
                    renderSongCollection(hasMore, data, offset)
                }
            })
        }
    }

    /**
     * Mode 5 searches songs on the server with `query`, mode 6 searches records, and any other
     * mode uses the same `searchSongs` path as mode 1.
     */
    private fun loadByMode(offset: Int) {
        if (mode == 5) {
            ServerApi.searchSongs(requireActivity(), query, offset, if (!AppConfig.isDebugMode()) 1 else 0, object : ServerApi.ListCallback {
                override fun onError(code: Int, message: String?) {
                    showLoadError(message)
                }

                override fun onSuccess(total: Int, hasMore: Boolean, data: ArrayList<*>?) {
                    renderSongCollection(hasMore, data, offset)
                }
            })
        } else if (mode == 6) {
            ServerApi2.searchFrom(activity, query, offset.toLong(), object : ServerApi2.RecordListCallback {
                override fun onResult(records: Vector<Performance>?, total: Long, hasNext: Boolean, error: String?) {
                    if (error == null) {
                        renderSongs(hasNext, records, offset)
                    } else {
                        showLoadError(error)
                    }
                }
            })
        } else {
            searchSongs(offset)
        }
    }

    /**
     * Opens the soundcard documentation URL in a web view titled with the tip string and pushes it
     * onto the back stack.
     */
    private fun showTipDialog() {
        val url = AppConfig.getSoundcardDocUrl()
        AppConfig.isVietnamese()
        pushFragment(WebViewFragment.newInstanceWithTitle(url, getString(R.string.tip)), true)
    }

    /**
     * Pushes `SelroVexFragment` built with 1 and this room. A true result starts a turn with the
     * returned song and re-enables back navigation.
     */
    fun showSelfieDialog() {
        val pickerFragment = SelroVexFragment.newInstance(1, vtLiveRoom) { result, data ->
            if (result) {
                this.startTurn(data as Song)
                setBackEnabled(true)
            }
        }
        pushFragment(pickerFragment, true)
    }

    fun hasMore(): Boolean {
        return hasMore
    }

    /**
     * Turns each record into its song, attaching the record's url, edit effect and start offset as
     * semi data and the record itself as `collection`. Offset 0 replaces the list and later
     * offsets append to it. An empty page shows the no-data view only if nothing was loaded
     * before.
     */
    private fun renderSongs(hasMore: Boolean, records: Vector<Performance>?, offset: Int) {
        loading = false
        hideLoading()
        ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_song).isRefreshing = false
        ViewUtils.findViewById(view, R.id.swipe_refresh_song).visibility = View.VISIBLE
        ViewUtils.findViewById(view, R.id.view_offline).visibility = View.GONE
        ViewUtils.findViewById(view, R.id.view_no_data).visibility = View.GONE
        // The old loading row is removed before new rows go in, so at most one loading row trails
        // the list.
        mSongAdapter.removeLoadingItem()
        this.hasMore = hasMore
        // Clearing also happens when `records` is null; in that case `songs` ends up empty while
        // the adapter keeps its rows.
        if (offset == 0) {
            songs.clear()
        }
        if (records != null) {
            val pageSongs = ArrayList<Song>()
            for (performance in records) {
                val song = performance.song
                song.setSemi(performance.url, performance.editEffect, performance.startToAudio)
                song.collection = performance
                pageSongs.add(song)
            }
            if (records.size > 0) {
                songs.addAll(pageSongs)
                if (offset == 0) {
                    mSongAdapter.replaceSongs(pageSongs)
                } else {
                    mSongAdapter.addSongs(pageSongs)
                }
            } else if (songs.size == 0) {
                ViewUtils.findViewById(view, R.id.swipe_refresh_song).visibility = View.GONE
                ViewUtils.findViewById(view, R.id.view_offline).visibility = View.GONE
                ViewUtils.findViewById(view, R.id.view_no_data).visibility = View.VISIBLE
            }
            // A loading row is appended only when the server reports more pages.
            if (hasMore) {
                mSongAdapter.addLoadingItem()
            }
        }
    }

    /**
     * Same flow as `renderSongs`, but for lists that already hold `Song` objects. Each element is
     * cast, so an element of another type throws ClassCastException.
     */
    private fun renderSongCollection(hasMore: Boolean, data: Collection<*>?, offset: Int) {
        loading = false
        hideLoading()
        ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_song).isRefreshing = false
        ViewUtils.findViewById(view, R.id.swipe_refresh_song).visibility = View.VISIBLE
        ViewUtils.findViewById(view, R.id.view_offline).visibility = View.GONE
        ViewUtils.findViewById(view, R.id.view_no_data).visibility = View.GONE
        mSongAdapter.removeLoadingItem()
        this.hasMore = hasMore
        if (offset == 0) {
            songs.clear()
        }
        if (data != null) {
            val pageSongs: MutableList<Song> = ArrayList()
            for (s in data) {
                pageSongs.add(s as Song)
            }
            // For example, a page at offset 20 with 10 items appends them, `songs.size` becomes
            // 30, and the next scroll asks for offset 30.
            if (data.size > 0) {
                songs.addAll(pageSongs)
                if (offset == 0) {
                    mSongAdapter.replaceSongs(pageSongs)
                } else {
                    mSongAdapter.addSongs(pageSongs)
                }
            } else if (songs.size == 0) {
                ViewUtils.findViewById(view, R.id.swipe_refresh_song).visibility = View.GONE
                ViewUtils.findViewById(view, R.id.view_offline).visibility = View.GONE
                ViewUtils.findViewById(view, R.id.view_no_data).visibility = View.VISIBLE
            }
            if (hasMore) {
                mSongAdapter.addLoadingItem()
            }
        }
    }

    /**
     * Clears the loading state and the refresh spinner and shows the message; the list contents
     * stay as they were.
     */
    private fun showLoadError(message: String?) {
        loading = false
        hideLoading()
        ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_song).isRefreshing = false
        ToastHelper.showSuccessToast(requireActivity(), message)
    }

    /**
     * Shows the profile's saved recents as one page 100 ms later, always at offset 0 and with no
     * further pages.
     */
    private fun loadSongsDelayed(offset: Int) {
        Handler().postDelayed(Runnable { renderSongCollection(false, AppConfig.getCurrentProfile().recents, 0) }, 100)
    }

    /**
     * Lower-cases the query with the default locale. An empty keyword falls back to the server
     * group list. Otherwise a `YoutubeSearch` runs and its results render as a single page with no
     * further pages.
     */
    private fun searchSongs(offset: Int) {
        if (offset == 0) {
            searchToken = null
        }
        val keyword = query.lowercase(Locale.getDefault())
        if (AppHelper.isEmptyOrNull(keyword)) {
            loadSearchSongs(offset)
            return
        }
        val search = YoutubeSearch()
        searchTask = search
        search.start(requireActivity(), keyword, object : YoutubeSearch.SearchListener {
            override fun onResults(results: ArrayList<Song>?, error: String?) {
                if (results != null) {
                    renderSongCollection(false, results, offset)
                } else {
                    // A null result clears the loading state and shows the error text in a toast.
                    loading = false
                    hideLoading()
                    ToastHelper.showSuccessToast(activity, error)
                }
            }
        })
    }

    /**
     * Loads group 0 from the server at this offset; the second value of the result is ignored.
     */
    private fun loadSearchSongs(offset: Int) {
        requesting = true
        ServerApi2.loadGroup(requireActivity(), 0, offset.toLong()) { result, _, total, hasNext, error ->
            handleSearchResult(offset, result, total, hasNext, error)
        }
    }

    /**
     * `hasMore` is stored before rendering, so it reflects this response even when there is an
     * error.
     */
    private fun handleSearchResult(offset: Int, result: Vector<*>?, total: Long, hasNext: Boolean, error: String?) {
        hasMore = hasNext

        if (error == null) {
            if (result != null) {
                if (result.size != 0) {
                    renderSongCollection(hasMore, result, offset)
                } else {
                    // An empty result still renders, so an empty first page shows the no-data
                    // view.
                    renderSongCollection(hasMore, Vector<Any>(), offset)
                }
            }
        } else {
            loading = false
            hideLoading()
            // Every error is shown as the offline text, not as the server message.
            ToastHelper.showSuccessToast(activity, getString(R.string.internet_offline))
        }
    }

    /**
     * Swaps the history view for the result list and empties `songs`, so the next load starts
     * fresh.
     */
    private fun showSongList() {
        ViewUtils.findViewById(view, R.id.rv_history).visibility = View.GONE
        ViewUtils.findViewById(view, R.id.rv_song).visibility = View.VISIBLE
        songs.clear()
    }

    /**
     * Modes 5–7 get a search bar placed below the status bar, a suggestion drop-down and a history
     * list. A search can start from the keyboard, a suggestion or a history row, and each saves
     * the query under SONG_HISTORY, shows the list and reloads. Every mode then binds the song
     * list, endless scroll and pull-to-refresh.
     */
    private fun setupViews() {
        if (mode == 5 || mode == 6 || mode == 7) {
            mSongAdapter.setPlaceholderEnabled(false)
            val searchBar = ViewUtils.findViewById(view, R.id.action_bar_search)
            val btnCancel = ViewUtils.findViewById(view, R.id.btn_cancel)
            val edtSearch = ViewUtils.findViewById(view, R.id.edt_search) as AutoCompleteTextView
            val btnClear = ViewUtils.findViewById(view, R.id.btn_clear_text)
            val rvHistory = ViewUtils.findRecyclerView(view, R.id.rv_history)
            searchBar.visibility = View.VISIBLE
            val params = searchBar.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = ViewUtils.getStatusBarHeight(requireContext())
            searchBar.layoutParams = params
            btnCancel.setOnClickListener {
                requireActivity().onBackPressed()
                hideKeyboard()
            }
            // Returns true only for a non-blank search, which consumes the action. Blank input
            // shows an error and returns false.
            edtSearch.setOnEditorActionListener(OnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    query = v.text.toString().trim()
                    edtSearch.dismissDropDown()
                    if (!query.isBlank()) {
                        AppPreferences.addKeyedHistory(requireContext(), query, "SONG_HISTORY")
                        showSongList()
                        refreshSongs()
                        hideKeyboard()
                        return@OnEditorActionListener true
                    } else {
                        showErrorMessage(getString(R.string.please_input_search_text))
                    }
                }
                false
            })
            edtSearch.requestFocus()
            KeyboardUtils.showKeyboard(edtSearch)
            val size = Point()
            requireActivity().windowManager.defaultDisplay.getSize(size)
            // The drop-down is 40% of the screen height; for example, 2000 px gives 2000 / 2 * 80
            // / 100 = 800.
            edtSearch.setDropDownHeight(size.y / 2 * 80 / 100)
            edtSearch.setDropDownWidth(size.x)
            edtSearch.setAdapter(SuggestAdapter(requireContext()))
            edtSearch.setDropDownVerticalOffset(ViewUtils.dpToPx(0))
            edtSearch.onItemClickListener = OnItemClickListener { parent, view, position, id ->
                query = edtSearch.adapter.getItem(position) as String
                AppPreferences.addKeyedHistory(requireContext(), query, "SONG_HISTORY")
                showSongList()
                refreshSongs()
                hideKeyboard()
            }
            edtSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s.isNullOrEmpty()) {
                        btnClear.visibility = View.GONE
                    } else {
                        btnClear.visibility = View.VISIBLE
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            // Clearing the text returns to the history view.
            btnClear.setOnClickListener {
                edtSearch.setText("", false)
                showHistory()
            }
            historyAdapter = HistoryAdapter { item ->
                query = item
                edtSearch.setText(query)
                AppPreferences.addKeyedHistory(requireContext(), query, "SONG_HISTORY")
                showSongList()
                refreshSongs()
                hideKeyboard()
                // The drop-down is dismissed again 10 ms later, after `setText` has run.
                Handler().postDelayed({ edtSearch.dismissDropDown() }, 10)
            }
            rvHistory.setLayoutManager(LinearLayoutManager(requireContext()))
            rvHistory.setAdapter(historyAdapter)
            rvHistory.setHasFixedSize(true)
            showHistory()
        } else {
            ViewUtils.findViewById(view, R.id.action_bar_search).visibility = View.GONE
        }
        val rv = ViewUtils.findRecyclerView(view, R.id.rv_song)
        // Old scroll listeners are removed, so a second setup does not stack load-more callbacks.
        rv.clearOnScrollListeners()
        rv.setAdapter(mSongAdapter)
        rv.setLayoutManager(LinearLayoutManager(requireContext()))
        val layoutManager = rv.getLayoutManager() as LinearLayoutManager
        rv.addOnScrollListener(EndlessScrollListener(layoutManager, object : EndlessScrollListener.LoadMoreListener {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                if (hasMore()) {
                    // The next page starts at the number of rows already held.
                    loadPage(songs.size)
                }
            }
        }))
        ViewUtils.findViewById(view, R.id.btRefresh).setOnClickListener { refreshSongs() }
        ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_song).isRefreshing = false
        ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_song).setOnRefreshListener { refreshSongs() }
    }

    private fun showHistory() {
        ViewUtils.findViewById(view, R.id.rv_history).visibility = View.VISIBLE
        ViewUtils.findViewById(view, R.id.rv_song).visibility = View.GONE
        ViewUtils.findViewById(view, R.id.view_no_data).visibility = View.GONE
        ViewUtils.findViewById(view, R.id.view_offline).visibility = View.GONE
        // The stored list is reversed in place before display, so it must not be null.
        val history = AppPreferences.getKeyedHistory(requireContext(), "SONG_HISTORY")
        Collections.reverse(history)
        historyAdapter.setItems(history!!)
    }

    companion object Factory {
        /**
         * Creates the fragment and injects the room, mode and callback, which later code reads
         * without checks.
         */
        fun getInstance(vtLiveRoom: RoomController, mode: Int, callback: (Boolean, BaseModel?) -> Unit): SelroVexLiveFragment {
            val fragment = SelroVexLiveFragment()
            fragment.vtLiveRoom = vtLiveRoom
            fragment.mode = mode
            fragment.callback = callback
            return fragment
        }
    }
}
