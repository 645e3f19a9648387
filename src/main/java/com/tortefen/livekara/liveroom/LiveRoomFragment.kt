package com.tortefen.livekara.liveroom

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.image.DetailedResultCallback
import app.image.ResultCallback
import app.json.SafeJsonObject
import app.liveroom.RoomController
import app.model2.QueueEntry
import app.model2.Room
import app.model2.UserProfile
import app.util.ToastHelper
import app.util2.AppHelper
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import v9.AppConfig

/**
 * The live room screen hosted by MyRoomActivity. It takes the room's controller (the RoomController
 * kept in the session under "live_room", made here when missing), connects it to the room's
 * signaling server, joins the room and shows the room's name, its members, the song queue and the
 * chat. The user can post comments; leaving goes through MyRoomActivity.
 */
class LiveRoomFragment : BaseFragment(), RoomController.RoomCallback, RoomController.ChatListener,
    RoomController.MemberListener, RoomController.TurnListener, RoomController.RoomEventListener {

    companion object {
        fun newInstance(room: Room): LiveRoomFragment {
            val fragment = LiveRoomFragment()
            fragment.room = room
            return fragment
        }
    }

    val logTag = "VTLiveRoom"
    lateinit var room: Room
    private lateinit var controller: RoomController
    private val chatLines = ArrayList<String>()
    private var chatAdapter: ArrayAdapter<String>? = null
    private var joined = false

    val hostActivity: Activity?
        get() = activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_live_room, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_room_name)!!.text = room.name
        chatAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, chatLines)
        view.findViewById<ListView>(R.id.list_comments)!!.adapter = chatAdapter
        view.findViewById<View>(R.id.btn_send_comment)!!.setOnClickListener { sendComment() }
        view.findViewById<View>(R.id.btn_close_room)!!.setOnClickListener {
            (activity as? MyRoomActivity)?.showExitConfirmation()
        }

        var roomController = AppConfig.getLiveRoomController()
        if (roomController == null) {
            roomController = RoomController()
            AppConfig.getSessionConfig().putSafe(roomController, "live_room")
        }
        controller = roomController
        controller.setRoomCallback(this)
        controller.setChatListener(this)
        controller.setMemberListener(this)
        controller.setTurnListener(this)
        controller.setRoomEventListener(this)

        // The history kept by the controller (comments made before this screen opened) is shown
        // first.
        for (message in controller.messages) {
            addChatLine(message)
        }
        showStatus(getString(R.string.room_joining))
        val url = room.url
        if (AppHelper.isEmptyOrNull(url)) {
            showConnectErrorResource(R.string.room_error_could_no_join)
            return
        }
        // The room's address is stored as rtsp; the signaling link speaks rtmp.
        controller.enterRoom(requireActivity(), url!!.replace("rtsp", "rtmp"))
    }

    /** Joins the room on the connected controller; useDiamond pays the entry fee when one is due. */
    fun joinRoomFromCallback(useDiamond: Boolean) {
        controller.joinRoom(room, useDiamond, DetailedResultCallback { error, _ ->
            if (error != null) {
                AppHelper.logErrorWithTag(logTag, "join error " + error.errorMessage)
                showConnectError(error.errorMessage)
            } else {
                joined = true
                showStatus(null)
                refreshMembers()
                refreshQueue()
            }
        })
    }

    fun showConnectErrorResource(resId: Int) {
        showConnectError(getString(resId))
    }

    private fun showConnectError(message: String?) {
        showStatus(message)
        val host = activity
        if (host != null && message != null) {
            ToastHelper.showErrorToast(host, message)
        }
    }

    /**
     * Leaves the room on the server, then closes the controller's connection and drops it from
     * the session, so the next room starts on a new connection.
     */
    fun leaveRoom() {
        if (!this::controller.isInitialized) {
            return
        }
        val roomController = controller
        roomController.leaveRoom(ResultCallback { _ ->
            roomController.destroy()
        })
        if (AppConfig.getLiveRoomController() === roomController) {
            AppConfig.getSessionConfig().remove("live_room")
        }
    }

    private fun sendComment() {
        val input = view?.findViewById<EditText>(R.id.edt_comment) ?: return
        val text = input.text.toString().trim()
        if (text.isEmpty() || !joined) {
            return
        }
        input.setText("")
        controller.sendChat(text, 0, DetailedResultCallback { error, _ ->
            if (error != null) {
                showConnectError(error.errorMessage)
            }
        })
    }

    private fun showStatus(message: String?) {
        val status = view?.findViewById<TextView>(R.id.tv_room_status) ?: return
        status.text = message ?: ""
        status.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    /** A chat history entry is {is_gift, data}; data holds the sender ("User") and the text. */
    private fun addChatLine(message: SafeJsonObject) {
        val data = message.readObject("data") ?: message
        addChatData(data, message.readFlag("is_gift"))
    }

    private fun addChatData(data: SafeJsonObject, isGift: Boolean) {
        val sender = data.readObject("User")?.readString("Username") ?: ""
        val text = if (isGift) getString(R.string.room_gift_line, sender) else sender + ": " + data.readString("txt_data")
        chatLines.add(text)
        chatAdapter?.notifyDataSetChanged()
    }

    private fun refreshMembers() {
        val names = ArrayList<String>()
        synchronized(controller.members) {
            for (member in controller.members) {
                names.add(member.username ?: "")
            }
        }
        view?.findViewById<TextView>(R.id.tv_members)?.text = getString(R.string.room_members_line, names.size, names.joinToString(", "))
    }

    private fun refreshQueue() {
        val current = controller.getCurrentTurn()
        val lines = ArrayList<String>()
        if (current != null) {
            lines.add(getString(R.string.room_turn_now, turnTitle(current)))
        }
        synchronized(controller.approvedTurns) {
            for (turn in controller.approvedTurns) {
                if (turn !== current) {
                    lines.add(turnTitle(turn))
                }
            }
        }
        view?.findViewById<TextView>(R.id.tv_queue)?.text = lines.joinToString("\n")
    }

    private fun turnTitle(turn: QueueEntry): String {
        val song = turn.song?.name ?: turn.title ?: ""
        val singer = turn.user?.username ?: ""
        return "$song - $singer"
    }

    override fun onDestroyView() {
        if (this::controller.isInitialized) {
            controller.setChatListener(null)
            controller.setMemberListener(null)
            controller.setTurnListener(null)
            controller.setRoomEventListener(null)
        }
        chatAdapter = null
        super.onDestroyView()
    }

    // RoomController.RoomCallback
    override fun onError(errorMsg: String?) {
        showConnectError(errorMsg)
    }

    override fun onJoining() {
        showStatus(getString(R.string.room_joining))
    }

    override fun onLoggedIn() {
        AppHelper.logErrorWithTag(logTag, "logged in, joining")
        joinRoomFromCallback(false)
    }

    override fun onRoomDeleted(room: Room?, params: SafeJsonObject?) {
        (activity as? MyRoomActivity)?.leaveRoom()
    }

    // RoomController.ChatListener
    override fun onComment(room: RoomController?, comment: SafeJsonObject) {
        addChatData(comment, false)
    }

    override fun onGiftReceived(room: RoomController?, present: SafeJsonObject) {
        addChatData(present, true)
    }

    override fun onSpecialGift(room: RoomController?, comment: SafeJsonObject) {
        addChatData(comment, true)
    }

    // RoomController.MemberListener
    override fun onUserJoined(room: RoomController?, user: UserProfile?) = refreshMembers()
    override fun onUserLeft(room: RoomController?, user: UserProfile?) = refreshMembers()
    override fun onUserKicked(room: RoomController?, user: UserProfile?) = refreshMembers()
    override fun onMasterJoined(room: RoomController?) = refreshMembers()
    override fun onMasterLeft(room: RoomController?) = refreshMembers()
    override fun onModeratorSet(room: RoomController?, oldMod: UserProfile?) = refreshMembers()

    // RoomController.RoomEventListener
    override fun onRoomPointsUpdated(room: RoomController?, roomStat: SafeJsonObject?) {}
    override fun onUserPointsUpdated(room: RoomController?, userStat: SafeJsonObject?) {}
    override fun onMembersUpdated(room: RoomController?) = refreshMembers()
    override fun onModeratorChanged(room: RoomController?) = refreshMembers()

    // RoomController.TurnListener
    override fun onTurnsChanged(room: RoomController?) = refreshQueue()
    override fun onTurnBegin(room: RoomController?, turnId: String?) = refreshQueue()
    override fun onTurnRegistered(room: RoomController?, turn: QueueEntry?) = refreshQueue()
    override fun onTurnApproved(room: RoomController?, turn: QueueEntry?, approved: Boolean) = refreshQueue()
    override fun onTurnRemoved(room: RoomController?, turn: QueueEntry?, removeUser: Long) = refreshQueue()
    override fun onTurnRegisterSuccess(room: RoomController?, turn: QueueEntry?) = refreshQueue()
    override fun onTurnStarted(room: RoomController?, turn: QueueEntry?) = refreshQueue()
    override fun onTurnEnded(room: RoomController?, turn: QueueEntry?, reason: Int) = refreshQueue()
    override fun onTurnTimeout(room: RoomController?, turnId: String?) = refreshQueue()
}
