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
import app.chat.FirebaseChatService
import app.json.SafeJsonObject
import app.liveroom.RoomController
import app.model2.QueueEntry
import app.model2.Room
import app.model2.ServerApi2
import app.model2.ShopItem2
import app.model2.UserProfile
import app.roommate.ui.RoommatePanel
import app.util.ToastHelper
import app.util2.AppHelper
import app.zalsatra.SelroVexLiveFragment
import songrequest.SongRequestFragment
import androidx.appcompat.app.AlertDialog
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.utils.ActivityFragmentCarrier
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import v9.AppConfig

/**
 * The live room screen hosted by MyRoomActivity. It takes the room's controller (the RoomController
 * kept in the session under "live_room", made here when missing), connects it to the room's
 * signaling server, joins the room and shows the room's name, its members, the song queue and the
 * chat. The user can post comments, pick a song to sing (queued as a turn), send the host a gift
 * and open the members panel (profiles, and kicking for the host); the host also checks the
 * song requests. Leaving goes through MyRoomActivity.
 */
class LiveRoomFragment : BaseFragment(), RoomController.RoomCallback, RoomController.ChatListener,
    RoomController.MemberListener, RoomController.TurnListener, RoomController.RoomEventListener,
    LiveRoomPage {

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
    private var membersPanel: RoommatePanel? = null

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
        view.findViewById<View>(R.id.btn_sing)!!.setOnClickListener { openSongPicker() }
        view.findViewById<View>(R.id.btn_gift)!!.setOnClickListener { chooseGift() }
        view.findViewById<View>(R.id.btn_members)!!.setOnClickListener { openMembersPanel() }
        view.findViewById<View>(R.id.btn_end_turn)!!.setOnClickListener { endOwnTurn() }
        view.findViewById<View>(R.id.btn_requests)!!.setOnClickListener {
            pushFragment(SongRequestFragment.newInstance(controller), true)
        }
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
                view?.findViewById<View>(R.id.btn_requests)?.visibility = if (controller.isMaster()) View.VISIBLE else View.GONE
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
        if (joined) {
            joined = false
            roomController.leaveRoom(ResultCallback { _ ->
                roomController.destroy()
            })
        } else {
            roomController.destroy()
        }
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

    private fun openMembersPanel() {
        if (!joined || membersPanel != null) {
            return
        }
        val panel = RoommatePanel(requireContext(), controller, this)
        membersPanel = panel
        val container = view?.findViewById<FrameLayout>(R.id.panel_container) ?: return
        container.addView(panel.root)
        container.visibility = View.VISIBLE
    }

    // LiveRoomPage
    override fun closePanel() {
        membersPanel = null
        val container = view?.findViewById<FrameLayout>(R.id.panel_container) ?: return
        container.removeAllViews()
        container.visibility = View.GONE
    }

    override fun getHostContext(): Activity? = activity

    override fun getHostFragment(): Fragment = this

    override fun handleProfileResult(user: UserProfile?) {
        val host = activity ?: return
        FirebaseChatService.openConversation(user, host)
    }

    override fun openUserProfile(user: UserProfile?, mode: Int) {
        val host = activity ?: return
        ActivityFragmentCarrier.openProfile(host, user)
    }

    /** The live song picker registers the chosen song as a turn, then hands back to the room. */
    private fun openSongPicker() {
        if (!joined) {
            return
        }
        pushFragment(SelroVexLiveFragment.getInstance(controller, 3) { _, _ ->
            fragmentManager?.popBackStack()
        }, true)
    }

    /** Lists the presents that can be given to the room's host and sends the chosen one. */
    private fun chooseGift() {
        val host = room.getHostUser()
        if (!joined || host == null) {
            return
        }
        ServerApi2.requestPresents(requireContext(), host, object : ServerApi2.ItemsListener {
            override fun onSuccess(state: Int, items: ArrayList<ShopItem2>?, shownItems: ArrayList<ShopItem2>?, gifts: ArrayList<SafeJsonObject>?) {
                val presents = shownItems ?: items ?: return
                val context = context ?: return
                if (presents.isEmpty()) {
                    return
                }
                val names = presents.map { it.name ?: "" }.toTypedArray()
                AlertDialog.Builder(context)
                    .setTitle(R.string.room_gift)
                    .setItems(names) { _, which -> sendGift(presents[which], host) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }

            override fun onError(state: Int, message: String?) {
                showConnectError(message)
            }
        })
    }

    private fun sendGift(present: ShopItem2, peer: UserProfile) {
        controller.sendGift(present, peer, 1, ResultCallback { error ->
            if (error != null) {
                showConnectError(error.errorMessage)
            } else {
                chatLines.add(getString(R.string.room_gift_line, AppConfig.getCurrentProfile().user.username ?: ""))
                chatAdapter?.notifyDataSetChanged()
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
        // Received gifts carry the sender as a UserProfile; comments carry its summary JSON.
        val userValue = data.readRaw("User")
        val sender = (if (userValue is UserProfile) userValue.username else data.readObject("User")?.readString("Username")) ?: ""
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
        // The singer of the current turn ends it (reason 0: the song is over).
        val ownTurn = current != null && current.user != null && current.user.isSelf()
        view?.findViewById<View>(R.id.btn_end_turn)?.visibility = if (ownTurn) View.VISIBLE else View.GONE
    }

    private fun endOwnTurn() {
        val current = controller.getCurrentTurn() ?: return
        controller.endTurn(current.entryId, 0)
        view?.findViewById<View>(R.id.btn_end_turn)?.visibility = View.GONE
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
    /** Link errors may come from the connection's own thread. */
    override fun onError(errorMsg: String?) {
        activity?.runOnUiThread { showConnectError(errorMsg) }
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
