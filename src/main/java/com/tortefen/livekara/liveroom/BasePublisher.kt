package com.tortefen.livekara.liveroom

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import app.image.ResultCallback
import app.liveroom.RoomController
import app.liveroom.ui.CommentAdapter
import app.liveroom.ui.RoomInfoView
import app.model2.QueueEntry
import app.util.ToastHelper
import app.util2.AppHelper
import com.tortefen.mykara.R
import dranoren.HeartFloater
import v9.AppConfig

/**
 * The singer's own turn, shown by LiveRoomFragment over the room while it lasts. start() builds
 * the view (setupRootView, then setupLiveRoomView with the room's header and chat) and begins
 * publishing (startPublisher); the room's turn events for this turn come back through
 * turnDidRemove, turnDidStop and turnDidFinish. destroyPublisher hands the room's listeners back
 * to the fragment.
 */
abstract class BasePublisher(val fragment: LiveRoomFragment) {

    val logTag = "VTLiveRoom"

    val activity: Activity
        get() = fragment.requireActivity()

    val session: RoomController = fragment.roomController()

    /** The publisher's whole view; the fragment shows it over the room. */
    var rootView: FrameLayout? = null
    lateinit var roomInfoView: RoomInfoView
    lateinit var commentAdapter: CommentAdapter
    lateinit var commentListView: ListView
    var handler = Handler(Looper.getMainLooper())
    var tickRunnable = Runnable {}
    var overlayController: HeartFloater? = null
    var backgroundIndex = 0
    var lastBackgroundChangeTime = 0L

    var requestCountView: TextView? = null
    var roomUsersButton: View? = null
    var listUsersView: View? = null
    var bigPresentView: View? = null
    var flyMessageView: View? = null
    var userJoinsView: View? = null
    var userJoinsEffectView: View? = null
    var flyRegisterSongView: View? = null

    /** The "waiting for the room" cover shown until the turn list arrives. */
    val waitingView: View
        get() = rootView!!.findViewById(R.id.waiting_view)

    private var listenerMode = false
    private var selfieStreamEnabled = false

    private val turnListener = object : RoomController.TurnListener {
        override fun onTurnsChanged(room: RoomController?) = refreshTimeline()
        override fun onTurnBegin(room: RoomController?, turnId: String?) {}
        override fun onTurnRegistered(room: RoomController?, turn: QueueEntry?) = refreshTimeline()
        override fun onTurnApproved(room: RoomController?, turn: QueueEntry?, approved: Boolean) = refreshTimeline()
        override fun onTurnRemoved(room: RoomController?, turn: QueueEntry?, removeUser: Long) {
            turnDidRemove(room, turn, removeUser)
        }
        override fun onTurnRegisterSuccess(room: RoomController?, turn: QueueEntry?) = refreshTimeline()
        override fun onTurnStarted(room: RoomController?, turn: QueueEntry?) = refreshTimeline()
        override fun onTurnEnded(room: RoomController?, turn: QueueEntry?, reason: Int) {
            turnDidFinish(room, turn, reason)
        }
        override fun onTurnTimeout(room: RoomController?, turnId: String?) {
            turnDidStop(room, turnId)
        }
    }

    /** Builds the view and starts publishing the current turn. */
    fun start() {
        setupRootView()
        setupLiveRoomView()
        startPublisher()
    }

    open fun setupRootView() {}

    open fun setupLiveRoomView() {}

    /** Takes the room's turn events for the duration of the turn. */
    open fun startPublisher() {
        session.setTurnListener(turnListener)
        lastBackgroundChangeTime = System.currentTimeMillis()
    }

    /** The turn's streaming link is set up; the room's queue is shown as it stands now. */
    fun onPublisherReady() {
        AppHelper.logErrorWithTag(logTag, "publisher ready")
        refreshTimeline()
    }

    /** Shows the number of song requests waiting for the host. */
    fun refreshTimeline() {
        requestCountView?.text = String.format("%d", session.getPendingTurns().size)
    }

    /** A listener hears the turn without the singer's controls (effects, mic-out, stop). */
    fun setListenerMode(listener: Boolean) {
        listenerMode = listener
        val visibility = if (listener) View.GONE else View.VISIBLE
        rootView?.findViewById<View>(R.id.effect)?.visibility = visibility
        rootView?.findViewById<View>(R.id.register_song_frame)?.visibility = visibility
    }

    /** Whether the selfie (camera) window may be shown for this turn. */
    fun setSelfieStreamEnabled(enabled: Boolean) {
        selfieStreamEnabled = enabled
        if (!enabled) {
            fragment.selfieContainer().visibility = View.GONE
        }
    }

    /** True while the turn being played is this user's own. */
    fun isSinging(): Boolean {
        val turn = session.getCurrentTurn()
        return !listenerMode && turn != null && turn.user != null && turn.user.isSelf()
    }

    fun isPaused(): Boolean = !fragment.isResumed

    fun openUsersInRoom() {
        fragment.openMembersPanel()
    }

    /** The room's settings: the room edit screen. */
    fun openSettings() {
        fragment.openSettings()
    }

    /** The host removes the room's moderator. */
    fun kickModerator() {
        session.kickModerator(ResultCallback { error ->
            if (error != null) {
                activity.runOnUiThread { ToastHelper.showErrorToast(activity, error.errorMessage) }
            }
        })
    }

    /** Leaves the room; after a dialog (now = false) the leave waits for it to close. */
    fun leaveRoom(now: Boolean) {
        if (now) {
            fragment.closeRoom()
        } else {
            handler.postDelayed({ fragment.closeRoom() }, 100)
        }
    }

    open fun handleBackPress(): Boolean = false

    /** The headset was plugged or unplugged (session flag "headset"). */
    open fun onHeadsetChangedState() {}

    open fun onPause() {}

    open fun onResume() {}

    open fun turnDidRemove(roomSession: RoomController?, turn: QueueEntry?, time: Long) {
        refreshTimeline()
    }

    open fun turnDidStop(roomSession: RoomController?, turnId: String?) {}

    open fun turnDidFinish(roomSession: RoomController?, turn: QueueEntry?, status: Int) {}

    open fun isMusicEnabled(): Boolean = true

    open fun toggleMusic(toggle: Boolean) {}

    open fun hideWaitingView() {}

    /** Stops the ticks and hands the room's listeners back to the fragment. */
    open fun destroyPublisher() {
        handler.removeCallbacks(tickRunnable)
        session.setTurnListener(null)
        fragment.restoreRoomListeners()
    }
}
