package com.tortefen.livekara.liveroom

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import app.liveroom.queue.OrderSongFragment
import songrequest.SongRequestFragment
import androidx.appcompat.app.AlertDialog
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.utils.ActivityFragmentCarrier
import android.widget.FrameLayout
import android.view.SurfaceView
import android.view.SurfaceHolder
import android.view.animation.Animation
import app.effect2.EffectManagerFragment
import app.model2.ApiError
import app.model2.FeedCache
import app.storage.MediaCache
import app.util2.HttpResponse
import app.util2.HttpTransfer
import com.tortefen.livekara.create.CreateRoomFragment
import kotlin.jvm.internal.Ref
import video.LiveStreamPlayer
import androidx.fragment.app.Fragment
import v9.AppConfig

/**
 * The live room screen hosted by MyRoomActivity. It takes the room's controller (the RoomController
 * kept in the session under "live_room", made here when missing), connects it to the room's
 * signaling server, joins the room and shows the room's name, its members, the song queue and the
 * chat. The user can post comments, pick a song to sing (queued as a turn), send the host a gift
 * and open the members panel (profiles, and kicking for the host); the host also checks the
 * song requests. When the user's own turn begins, LiveRoomPublisher takes over the screen: it
 * plays the instrumental on VTCoreAudio, records and streams the voice, and ends the turn when it
 * is over or the user stops; the trial sing (HatthuRoomController) is shown the same way. Leaving
 * goes through MyRoomActivity.
 */
class LiveRoomFragment : BaseFragment(), RoomController.RoomCallback, RoomController.ChatListener,
    RoomController.MemberListener, RoomController.TurnListener, RoomController.RoomEventListener,
    RoomController.MediaListener, LiveRoomPage {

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
    /** The user's own turn, while it is being sung. */
    private var publisher: LiveRoomPublisher? = null
    /** The mode that has taken over the room's content (the trial sing), while it runs. */
    private var roomMode: BaseRoomController? = null
    private var trialGuest = false
    /** The player of the MC's live broadcast, while one is shown. */
    private var videoPlayer: LiveStreamPlayer? = null
    private var mcSurfaceCallback: VideoSurfaceCallback? = null
    private val handler = Handler(Looper.getMainLooper())

    val hostActivity: Activity?
        get() = activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_live_room, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showRoomName()
        chatAdapter = ArrayAdapter(requireContext(), R.layout.item_room_comment, chatLines)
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
        view.findViewById<View>(R.id.btn_more)!!.setOnClickListener {
            val sheet = LiveRoomActionSheet.newInstance(controller, true, this)
            sheet.setClickCallback(ActionClickListener(this))
            sheet.show(parentFragmentManager, "")
        }
        AppConfig.getSessionConfig().putBoolean(true, "sound_on")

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
        controller.setMediaListener(this)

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

    fun roomController(): RoomController = controller

    /** Closes the singer's own turn screen (LiveRoomPublisher) and shows the room again. */
    fun closeRoom() {
        stopSinging()
        refreshQueue()
    }

    /** The publisher's streams have stopped; the turn's status line is cleared. */
    fun onPublisherStopped() {
        showStatus(null)
    }

    /**
     * Starts the trial sing (HatthuRoomController) over the room: its view covers the room's
     * content until it ends. A guest plays back the last take instead of recording.
     */
    fun startTrialSing(isGuest: Boolean) {
        if (!joined || roomMode != null) {
            return
        }
        stopSinging()
        val mode = HatthuRoomController(this)
        mode.setGuest(isGuest)
        trialGuest = isGuest
        roomMode = mode
        mode.onStartRoom()
        val container = view?.findViewById<FrameLayout>(R.id.room_mode_container) ?: return
        container.addView(mode.frameContent)
        container.visibility = View.VISIBLE
    }

    /** Ends the running mode and shows the room again. */
    private fun endRoomMode(restart: Boolean) {
        val mode = roomMode ?: return
        roomMode = null
        mode.onDestroy()
        val container = view?.findViewById<FrameLayout>(R.id.room_mode_container)
        if (container != null) {
            container.removeAllViews()
            container.visibility = View.GONE
        }
        if (restart && mode is HatthuRoomController) {
            startTrialSing(trialGuest)
        }
    }

    /** Back to the room's karaoke content, when this screen is still shown. */
    fun switchToKaraokeIfVisible() {
        if (isVisible) {
            endRoomMode(false)
        }
    }

    /** Back to the room after the mode's own handling (its dialog or tick) has finished. */
    fun switchToMcSoloLater() {
        handler.post { endRoomMode(false) }
    }

    /** Runs the mode again from its start. */
    fun restartRoom() {
        endRoomMode(true)
    }

    /** The room's listeners come back to this screen when a mode ends. */
    fun restoreRoomListeners() {
        if (!this::controller.isInitialized) {
            return
        }
        controller.setChatListener(this)
        controller.setMemberListener(this)
        controller.setTurnListener(this)
        controller.setRoomEventListener(this)
        refreshMembers()
        refreshQueue()
    }

    /** Room changes heard by a running mode. */
    fun refreshRoomState(members: Boolean, turns: Boolean) {
        if (members) {
            refreshMembers()
        }
        if (turns) {
            refreshQueue()
        }
    }

    override fun onPause() {
        super.onPause()
        roomMode?.onPause()
        publisher?.onPause()
    }

    override fun onResume() {
        super.onResume()
        roomMode?.onResume()
        publisher?.onResume()
    }

    override fun onBackPressed(): Boolean {
        val singing = publisher
        if (singing != null) {
            return singing.handleBackPress()
        }
        val mode = roomMode
        if (mode != null) {
            return mode.onBackPressed()
        }
        return super.onBackPressed()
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
                // A broadcast the MC started before this user joined is shown too.
                showBroadcast()
            }
        })
    }

    /** Shows the MC's broadcast when one is on in the room. */
    private fun showBroadcast() {
        controller.checkBroadcast { errorMessage, url, _, _ ->
            if (errorMessage == null && url != null) {
                activity?.runOnUiThread { openMcPlayer(url) }
            }
        }
    }

    fun getMcLiveStreamPlayer(): LiveStreamPlayer? = videoPlayer

    /** The room menu's player button: closes the MC's broadcast shown in the room, or shows it again. */
    fun closeMcPlayer() {
        if (videoPlayer != null) {
            stopMcStreamer()
        } else {
            showBroadcast()
        }
    }

    /**
     * The room menu's "Be the MC": the camera choice, then the request (the host's is taken at once, a member's waits for
     * the host). On the MC's own menu it reads "MC off" and ends the MC through the room's controller.
     */
    private fun becomeMc() {
        if (!joined) {
            return
        }
        if (AppConfig.getSessionConfig().readFlag("mcPublishing")) {
            controller.kickCurrentMc(ResultCallback { error ->
                if (error != null) {
                    activity?.let { ToastHelper.showErrorToast(it, error.errorMessage) }
                } else {
                    AppConfig.getSessionConfig().putBoolean(false, "mcPublishing")
                }
            })
            return
        }
        CameraActionSheet.newInstance(this) { isSelfie ->
            controller.registerMc(isSelfie) { errorMessage, accepted, _ ->
                val host = activity
                if (errorMessage != null && host != null) {
                    ToastHelper.showErrorToast(host, errorMessage)
                }
                AppConfig.getSessionConfig().putBoolean(accepted, "mcPublishing")
            }
        }.show(parentFragmentManager, "")
    }

    /**
     * The room's settings: the room edit screen. It closes back to the room; an edited room is saved, a deleted one
     * deleted (then the room closes), through the room's controller.
     */
    fun openSettings() {
        val form = CreateRoomFragment.newInstance(room)
        form.setOnFinished { _, edited ->
            popBackStack(false)
            if (edited != null && edited.isDeleted) {
                controller.deleteRoom(DetailedResultCallback { error, _ ->
                    if (error != null) showConnectError(error.errorMessage) else (activity as? MyRoomActivity)?.leaveRoom()
                })
            } else if (edited != null) {
                controller.saveSettings(edited, ResultCallback { error -> if (error != null) showConnectError(error.errorMessage) else showRoomName() })
            }
        }
        pushFragment(form, true)
    }

    /** The room menu's sound button: the backing music of the turn or trial sing shown, otherwise the MC's sound. */
    private fun showSoundOptions(toggle: Boolean) {
        val singing = publisher
        val mode = roomMode
        if (singing != null) {
            singing.toggleMusic(toggle)
        } else if (mode != null) {
            mode.updateMusic(toggle)
        } else {
            val on = !AppConfig.getSessionConfig().readFlag("sound_on")
            AppConfig.getSessionConfig().putBoolean(on, "sound_on")
            videoPlayer?.setAudioGain(9f, if (on) 0.9f else 0f)
        }
    }

    /** The room menu's effects: the user's effects, as the room form opens them. */
    private fun showEffects() {
        val effects = EffectManagerFragment.create()
        effects.loadMore = AppConfig.getCurrentProfile().isCurrentRoomOwner(room)
        pushFragment(effects, true)
    }

    /** The room menu's news board (MelmeVanFragment), unless the host blocked this user. */
    private fun showMelmeVan() {
        checkBlockedAndOpen(room)
    }

    /** The window that shows the MC's broadcast. */
    private val videoFrame: View
        get() = requireView().findViewById(R.id.mc_video_surface)

    /** Fits the MC's window to the broadcast's picture; its width stays. */
    private fun setVideoSize(width: Int, height: Int) {
        if (width > 0) {
            val params = videoFrame.layoutParams
            params.height = videoFrame.width * height / width
            videoFrame.layoutParams = params
        }
    }

    /** Shows or hides the room's own controls (hidden while a panel covers the bottom). */
    fun setControlsVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.room_controls)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The window that shows the singer's own camera during a selfie turn. */
    fun selfieContainer(): View = requireView().findViewById(R.id.selfie_container)

    /** Shows the MC's broadcast; the player starts once the video surface exists (VideoSurfaceCallback). */
    private fun openMcPlayer(url: String) {
        stopMcStreamer()
        val surface = view?.findViewById<SurfaceView>(R.id.mc_video_surface) ?: return
        videoPlayer = LiveStreamPlayer()
        videoPlayer!!.setAudioGain(9f, if (AppConfig.getSessionConfig().readFlag("sound_on")) 0.9f else 0f)
        val source = Ref.ObjectRef<String>()
        source.element = url
        val callback = VideoSurfaceCallback(this, surface, source)
        mcSurfaceCallback = callback
        surface.holder.addCallback(callback)
        surface.visibility = View.VISIBLE
        AppConfig.getSessionConfig().putBoolean(true, "mcPlaying")
    }

    /** Stops the MC's broadcast shown in the room and frees its player. */
    fun stopMcStreamer() {
        val surface = view?.findViewById<SurfaceView>(R.id.mc_video_surface)
        val callback = mcSurfaceCallback
        if (surface != null) {
            if (callback != null) {
                surface.holder.removeCallback(callback)
            }
            surface.visibility = View.GONE
        }
        mcSurfaceCallback = null
        videoPlayer?.stop()
        videoPlayer?.release()
        videoPlayer = null
        AppConfig.getSessionConfig().putBoolean(false, "mcPlaying")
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
        stopSinging()
        if (!this::controller.isInitialized) {
            return
        }
        val roomController = controller
        AppConfig.getSessionConfig().putBoolean(false, "mcPublishing")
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

    fun openMembersPanel() {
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

    /**
     * The room's song queue (OrderSongFragment). It reports 1 when its song picker registered a
     * turn, and 0 when the user chose the voice for the trial sing, which then starts here.
     */
    private fun openSongPicker() {
        if (!joined) {
            return
        }
        pushFragment(OrderSongFragment.create(controller) { code ->
            activity?.runOnUiThread {
                closeScreensOverRoom()
                if (code == 0) {
                    startTrialSing(false)
                }
            }
        }, true)
    }

    /**
     * Removes the screens opened over the room (the queue and the song picker it adds) and takes back presses again
     * (the picker stops them when it sends a request).
     */
    private fun closeScreensOverRoom() {
        val manager = activity?.let { (it as androidx.fragment.app.FragmentActivity).supportFragmentManager } ?: return
        setBackEnabled(true)
        manager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = manager.beginTransaction()
        for (screen in manager.fragments) {
            if (screen !== this && screen is BaseFragment) {
                transaction.remove(screen)
            }
        }
        transaction.commitAllowingStateLoss()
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

    /**
     * As the app's other gift senders (RecordPlaybackView.sendGift): priced in diamonds when the present has a diamond
     * price, else in beans; too little is refused with the app's dialog; the server charges the sender and credits the
     * host (Gift.php, the room as target), then the gift is given in the room.
     */
    private fun sendGift(present: ShopItem2, peer: UserProfile) {
        val user = AppConfig.getCurrentProfile().user
        val inDiamonds = present.getDiscountedDiamonds() > 0
        if (if (inDiamonds) user.diamonds < present.getDiscountedDiamonds() else user.beans < present.beans) {
            AppHelper.showDialogOnUiThread(requireActivity(), getString(if (inDiamonds) R.string.not_enough_diamond else R.string.not_enough_beans),
                getString(R.string.buy_more), getString(if (inDiamonds) R.string.earn_diamonds else R.string.earn_beans), getString(R.string.cancel),
                AppHelper.ButtonCallback { if (it == 1) { if (inDiamonds) openPurchaseDiamond() else openNorbeZo() } })
            return
        }
        ServerApi2.sendPresent(requireActivity(), present, 1, room, peer, null, ServerApi2.TextCallback { message ->
            if (message != null) {
                showConnectError(message)
                return@TextCallback
            }
            controller.sendGift(present, peer, 1, ResultCallback { error ->
                if (error != null) {
                    showConnectError(error.errorMessage)
                } else {
                    chatLines.add(getString(R.string.room_gift_line, user.username ?: ""))
                    chatAdapter?.notifyDataSetChanged()
                }
            })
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
        val singing = publisher
        if (singing != null) {
            // The publisher asks first, then ends the turn and closes itself.
            singing.showExitDialog(true, false)
            return
        }
        showStatus(null)
        val current = controller.getCurrentTurn() ?: return
        controller.endTurn(current.entryId, 0)
        view?.findViewById<View>(R.id.btn_end_turn)?.visibility = View.GONE
    }

    /**
     * Starts the user's own turn: LiveRoomPublisher builds its screen over the room and sings the
     * turn (the instrumental that the song picker decoded, song.getPcmPath()).
     */
    private fun startOwnTurn(turnId: String?) {
        val current = controller.getCurrentTurn() ?: return
        if (turnId == null || turnId != current.entryId || current.user == null || !current.user.isSelf()) {
            return
        }
        stopSinging()
        endRoomMode(false)
        closeScreensOverRoom()
        val singing = LiveRoomPublisher(this)
        publisher = singing
        singing.start()
        val container = view?.findViewById<FrameLayout>(R.id.room_mode_container) ?: return
        container.addView(singing.rootView)
        container.visibility = View.VISIBLE
    }

    /** Ends the publisher, if one runs, and removes its screen. */
    private fun stopSinging() {
        val singing = publisher ?: return
        publisher = null
        singing.destroyPublisher()
        val container = view?.findViewById<FrameLayout>(R.id.room_mode_container)
        if (container != null) {
            container.removeAllViews()
            container.visibility = View.GONE
        }
    }

    private fun turnTitle(turn: QueueEntry): String {
        val song = turn.song?.name ?: turn.title ?: ""
        val singer = turn.user?.username ?: ""
        return "$song - $singer"
    }

    override fun onDestroyView() {
        roomMode?.onDestroy()
        roomMode = null
        stopSinging()
        stopMcStreamer()
        if (this::controller.isInitialized) {
            controller.setRoomCallback(null)
            controller.setChatListener(null)
            controller.setMemberListener(null)
            controller.setTurnListener(null)
            controller.setRoomEventListener(null)
            controller.setMediaListener(null)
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
    /** A member was removed by the host; when it is this user, the kick is remembered (re-entry waits for the cooldown) and the room closes. */
    override fun onUserKicked(room: RoomController?, user: UserProfile?) {
        if (user != null && user.isSelf()) {
            AppConfig.getCurrentProfile().recordKick(this.room)
            activity?.let { ToastHelper.showErrorToast(it, getString(R.string.you_have_been_kick_out_room)) }
            (activity as? MyRoomActivity)?.leaveRoom()
            return
        }
        refreshMembers()
    }
    override fun onMasterJoined(room: RoomController?) = refreshMembers()
    override fun onMasterLeft(room: RoomController?) = refreshMembers()
    override fun onModeratorSet(room: RoomController?, oldMod: UserProfile?) {
        refreshMembers()
        publisher?.roomInfoView?.updateModInfo()
    }

    // RoomController.RoomEventListener
    override fun onRoomPointsUpdated(room: RoomController?, roomStat: SafeJsonObject?) {}
    override fun onUserPointsUpdated(room: RoomController?, userStat: SafeJsonObject?) {}
    override fun onMembersUpdated(room: RoomController?) = refreshMembers()
    /** Also heard when the host saved the room's settings (save_settings): its name may have changed. */
    override fun onModeratorChanged(room: RoomController?) {
        refreshMembers()
        showRoomName()
    }

    private fun showRoomName() {
        view?.findViewById<TextView>(R.id.tv_room_name)?.text = room.name
    }

    // RoomController.MediaListener
    override fun onMcRegistered(room: RoomController?, turn: QueueEntry?) = refreshQueue()

    override fun onMcBroadcastStarted(room: RoomController?, mc: UserProfile?, url: String?, isSelft: Boolean) {
        if (url != null) {
            openMcPlayer(url)
        }
    }

    /** The room's MC ended (ended, kicked or left): the broadcast shown closes and this user is no MC. */
    override fun onMcBroadcastStopped(room: RoomController?, mc: UserProfile?, url: String?) {
        AppConfig.getSessionConfig().putBoolean(false, "mcPublishing")
        stopMcStreamer()
    }

    /** The host accepted this user's MC request: the user is the room's MC. */
    override fun onMcApproved(room: RoomController?, url: String?, isSelft: Boolean) {
        AppConfig.getSessionConfig().putBoolean(true, "mcPublishing")
        refreshQueue()
    }

    // RoomController.TurnListener
    override fun onTurnsChanged(room: RoomController?) = refreshQueue()
    override fun onTurnBegin(room: RoomController?, turnId: String?) {
        refreshQueue()
        startOwnTurn(turnId)
    }
    override fun onTurnRegistered(room: RoomController?, turn: QueueEntry?) = refreshQueue()
    override fun onTurnApproved(room: RoomController?, turn: QueueEntry?, approved: Boolean) = refreshQueue()
    override fun onTurnRemoved(room: RoomController?, turn: QueueEntry?, removeUser: Long) = refreshQueue()
    override fun onTurnRegisterSuccess(room: RoomController?, turn: QueueEntry?) = refreshQueue()
    override fun onTurnStarted(room: RoomController?, turn: QueueEntry?) = refreshQueue()
    override fun onTurnEnded(room: RoomController?, turn: QueueEntry?, reason: Int) = refreshQueue()
    override fun onTurnTimeout(room: RoomController?, turnId: String?) = refreshQueue()

    // Shared callback that ignores the received list
    private object EmptyListHandler : (ArrayList<QueueEntry>) -> Unit {
        override fun invoke(list: ArrayList<QueueEntry>) {
            onListUpdated(list)
        }

        fun onListUpdated(list: ArrayList<QueueEntry>) {
        }
    }

    // ==================== CLASSES AUXILIARES ====================
    private class ShowViewListener(private val view: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            view.visibility = View.VISIBLE
        }
        override fun onAnimationEnd(animation: Animation?) {
            view.visibility = View.VISIBLE
        }
        override fun onAnimationRepeat(animation: Animation?) {}
    }

    /**
     * The view is already gone when the callback runs. A null callback only hides the view.
     */
    private class HideViewCallbackListener(
        private val view: View,
        private val callback: (() -> Unit)?
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            view.visibility = View.GONE
            callback?.invoke()
        }
        override fun onAnimationRepeat(animation: Animation?) {}
    }

    private class NoOpAnimationListener : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {}
        override fun onAnimationRepeat(animation: Animation?) {}
    }

    /**
     * This always hides videoFrame, whatever triggered it.
     */
    private class HideViewAction(private val fragment: LiveRoomFragment) : () -> Unit {
        fun hideView() {
            fragment.videoFrame.visibility = View.GONE
        }

        override fun invoke() {
            hideView()
        }
    }

    private class PlayerEventListenerA : FeedCache.FeedListener {
        override fun onLoaded() {}
        override fun onFailed() {}
    }

    private class PlayerEventListenerB : FeedCache.FeedListener {
        override fun onLoaded() {}
        override fun onFailed() {}
    }

    class VideoSurfaceCallback(
        private val fragment: LiveRoomFragment,
        private val videoSurface: SurfaceView,
        private val url: Ref.ObjectRef<String>
    ) : SurfaceHolder.Callback {

        override fun surfaceCreated(holder: SurfaceHolder) {
        }

        /**
         * This can fire more than once for one surface. The player always gets the current surface;
         * the isPlaying check keeps a running player from getting a new source. It throws if
         * videoPlayer is null.
         */
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            fragment.requireActivity().runOnUiThread {
                val newPlayer = fragment.videoPlayer!!
                newPlayer.setSurface(videoSurface.holder.surface)
                if (!newPlayer.isPlaying) {
                    newPlayer.setOnVideoSizeChangedListener { width, height ->
                        fragment.setVideoSize(width, height)
                    }
                    // url is a shared reference, so the value held when the surface changes is
                    // played, not the one held at construction.
                    newPlayer.setDataSource(url.element)
                    newPlayer.play()
                }
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
        }
    }

    /**
     * This handles the ids sent by LiveRoomActionSheet's buttons. Any other id, or a null view,
     * does nothing.
     */
    class ActionClickListener(private val fragment: LiveRoomFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            when {
                v?.id == R.id.btn_setting -> {
                    fragment.openSettings()
                }
                v?.id == R.id.btn_sound -> {
                    fragment.showSoundOptions(true)
                }
                v?.id == R.id.become_mc -> {
                    fragment.becomeMc()
                }
                v?.id == R.id.close_mc_player -> {
                    fragment.closeMcPlayer()
                }
                v?.id == R.id.btn_effect -> {
                    fragment.showEffects()
                }
                v?.id == R.id.btn_news_board -> {
                    fragment.showMelmeVan()
                }
            }
        }
    }

    /**
     * This behaves the same as HideViewCallbackListener: the view is hidden before the callback
     * runs.
     */
    private class HideViewCallbackAltListener(
        private val view: View,
        private val callback: (() -> Unit)?
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            view.visibility = View.GONE
            callback?.invoke()
        }
        override fun onAnimationRepeat(animation: Animation?) {}
    }

    /**
     * The view is made visible at the start so it shows while animating, and set visible again at
     * the end.
     */
    private class ShowViewOnStartListener(private val view: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            view.visibility = View.VISIBLE
        }
        override fun onAnimationEnd(animation: Animation?) {
            view.visibility = View.VISIBLE
        }
        override fun onAnimationRepeat(animation: Animation?) {}
    }

    private class AvatarLoadListener(private val fragment: LiveRoomFragment) : ResultCallback {
        /**
         * Only a failed load produces a message, and a successful one is silent.
         */
        override fun onLoaded(error: ApiError?) {
            if (error != null) {
                ToastHelper.showSuccessToast(fragment.getActivity(), error.errorMessage)
            }
        }
    }
    private class FileDownloadListener(
        private val path: String,
        private val callback: (String?) -> Unit
    ) : HttpTransfer.TransferListener {
        override fun onSuccess(transfer: HttpTransfer?, response: HttpResponse?) {
            // A body of 100 * 1024 = 102400 bytes or less counts as a failure and yields null. On
            // success the callback gets the cache lookup result, which may itself be null.
            if (response != null && response.length > 100 * 1024) {
                MediaCache.saveBytes(response.bytes, 0, response.length, path)
                val cached = MediaCache.findCachedPathAbove(path, MediaCache.maxBufferSize)
                callback(cached)
            } else {
                callback(null)
            }
        }
        override fun onError(transfer: HttpTransfer?, error: String?) {
            callback(null)
        }
        override fun onProgress(transfer: HttpTransfer?, current: Int, total: Int) {
        }
    }
}
