package com.tortefen.livekara.liveroom

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import app.json.SafeJsonObject
import app.liveroom.RoomController
import app.model2.QueueEntry
import app.model2.UserProfile
import dranoren.HeartFloater
import v9.AppConfig

/**
 * A mode of the live room screen that takes over the room's content (the trial sing). The
 * fragment starts it (onStartRoom builds frameContent through initViews and buildRoomView, then
 * the fragment shows it), passes on pause, resume and back, and destroys it when the mode ends.
 * While it runs it listens to the room's RoomController itself; room changes are handed on to
 * the fragment on the next tick (refreshRoomState).
 */
abstract class BaseRoomController(val fragment: LiveRoomFragment) {

    val logTag = "VTLiveRoom"

    val activity: Activity
        get() = fragment.requireActivity()

    lateinit var roomController: RoomController

    /** The more-menu's sound button toggles the room's sound (true) or the backing music (false). */
    var soundMode = false

    /** The mode's own view; the fragment shows it over the room. */
    var frameContent: FrameLayout? = null
    var heartFloater: HeartFloater? = null
    var handler = Handler(Looper.getMainLooper())
    lateinit var tickTask: Runnable

    /** Kept alive, the fragment keeps the room's connection while this mode runs. */
    var keepAlive = false
        private set
    private var membersChanged = false
    private var turnsChanged = false

    fun setKeepAlive(keep: Boolean) {
        keepAlive = keep
    }

    /** Takes the room controller to listen to; without one the fragment's own is used. */
    fun attachRoom(room: RoomController?) {
        roomController = room ?: fragment.roomController()
    }

    fun roomEventListener(): RoomController.RoomEventListener {
        return object : RoomController.RoomEventListener {
            override fun onRoomPointsUpdated(room: RoomController?, roomStat: SafeJsonObject?) {}
            override fun onUserPointsUpdated(room: RoomController?, userStat: SafeJsonObject?) {}
            override fun onMembersUpdated(room: RoomController?) {
                membersChanged = true
            }
            override fun onModeratorChanged(room: RoomController?) {
                membersChanged = true
            }
        }
    }

    fun memberListener(): RoomController.MemberListener {
        return object : RoomController.MemberListener {
            override fun onUserJoined(room: RoomController?, user: UserProfile?) {
                membersChanged = true
            }
            override fun onUserLeft(room: RoomController?, user: UserProfile?) {
                membersChanged = true
            }
            override fun onUserKicked(room: RoomController?, user: UserProfile?) {
                membersChanged = true
                // The user kicked out of the room leaves the mode and the room.
                if (user != null && user.isSelf()) {
                    (fragment.activity as? MyRoomActivity)?.leaveRoom()
                }
            }
            override fun onMasterJoined(room: RoomController?) {
                membersChanged = true
            }
            override fun onMasterLeft(room: RoomController?) {
                membersChanged = true
            }
            override fun onModeratorSet(room: RoomController?, oldMod: UserProfile?) {
                membersChanged = true
            }
        }
    }

    fun turnListener(): RoomController.TurnListener {
        return object : RoomController.TurnListener {
            override fun onTurnsChanged(room: RoomController?) {
                turnsChanged = true
            }
            override fun onTurnBegin(room: RoomController?, turnId: String?) {
                turnsChanged = true
            }
            override fun onTurnRegistered(room: RoomController?, turn: QueueEntry?) {
                turnsChanged = true
            }
            override fun onTurnApproved(room: RoomController?, turn: QueueEntry?, approved: Boolean) {
                turnsChanged = true
            }
            override fun onTurnRemoved(room: RoomController?, turn: QueueEntry?, removeUser: Long) {
                turnsChanged = true
                this@BaseRoomController.onTurnRemoved(room, turn, removeUser)
            }
            override fun onTurnRegisterSuccess(room: RoomController?, turn: QueueEntry?) {
                turnsChanged = true
            }
            override fun onTurnStarted(room: RoomController?, turn: QueueEntry?) {
                turnsChanged = true
                onTurnChanged(room, turn, turn?.index ?: -1)
            }
            override fun onTurnEnded(room: RoomController?, turn: QueueEntry?, reason: Int) {
                turnsChanged = true
                onTurnChanged(room, turn, turn?.index ?: -1)
            }
            override fun onTurnTimeout(room: RoomController?, turnId: String?) {
                turnsChanged = true
            }
        }
    }

    /** Hands the room changes heard since the last tick on to the fragment. */
    fun refreshRoomState() {
        if (membersChanged || turnsChanged) {
            val members = membersChanged
            val turns = turnsChanged
            membersChanged = false
            turnsChanged = false
            activity.runOnUiThread { fragment.refreshRoomState(members, turns) }
        }
    }

    /** Turns the microphone's live monitoring on or off (session flag "mic_on"). */
    fun setMicEnabled(enabled: Boolean) {
        AppConfig.getSessionConfig().putBoolean(enabled, "mic_on")
    }

    /** The room's settings: the room edit screen. */
    fun showSettings() {
        fragment.openSettings()
    }

    abstract fun onStartRoom()

    abstract fun initViews()

    abstract fun buildRoomView()

    abstract fun updateMusic(toggle: Boolean)

    open fun onPause() {}

    open fun onResume() {}

    /** Hands the room's listeners back to the fragment. */
    open fun onDestroy() {
        fragment.restoreRoomListeners()
    }

    open fun onBackPressed(): Boolean = false

    open fun onRoomStopped() {}

    open fun onTurnChanged(room: RoomController?, q: QueueEntry?, turnIndex: Int) {}

    open fun onTurnRemoved(room: RoomController?, q: QueueEntry?, turnIndex: Long) {}
}
