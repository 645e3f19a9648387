/*
 * Shows a live room's song queue, with the approved turns in a list, a count of pending requests,
 * and actions to add, reorder, remove or prioritize turns. A fragment gets its room controller,
 * master flag and completion callback from Factory.create, before it is shown. onActivityCreated
 * then wires the views and subscribes to the controller's LiveData. Approved turns go from the
 * controller through submitTurns, which locks the current turn and numbers the rest, and then to
 * the adapter. User actions go through the adapter listener, action sheets and dialogs, which call
 * the controller and report back through completeCallback with 0 or 1.
 */
package app.liveroom.queue

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import app.image.DetailedResultCallback
import app.image.ResultCallback
import app.json.SafeJsonObject
import app.liveroom.RoomController
import app.util2.AppHelper
import app.model2.ApiError
import app.model2.HvProperty
import app.model2.QueueEntry
import app.model2.ServerApi2
import app.model2.UserProfile
import v9.AppConfig
import app.zalsatra.ActionSheetDialog
import app.zalsatra.SelroVexLiveFragment
import app.util.DragSwipeCallback
import app.util.ToastHelper
import app.util.ViewUtils
import chat.sheet.TurnActionSheet
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.fragment.WebViewFragment
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien
import songrequest.SongRequestFragment

class OrderSongFragment : BaseFragment() {

    /**
     * Assigned only in Factory.create; because it is lateinit, a fragment built any other way
     * throws on first access.
     */
    private lateinit var liveRoom: RoomController
    /**
     * Copied from the controller's isMaster; it gates the check-song button and whether rows can
     * be dragged and swiped.
     */
    private var liveRoomActive = false
    private lateinit var orderSongAdapter:TurnListAdapter

    private var requested = false
    /**
     * When true, onActivityCreated opens the take-priority screen as soon as the views are set up.
     */
    private var autoTakePriority = false

    /**
     * Receives 1 when the take-priority screen finishes and 0 once a soundcard choice has been
     * made or skipped.
     */
    lateinit var completeCallback: (Int) -> Unit
    /**
     * Holds whichever priority or push dialog is showing, so its buttons can dismiss it; the
     * dismiss listener resets it to null.
     */
    private var dialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_song, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ab = ViewUtils.findViewById(view, R.id.actionbar)
        val tvTitle = ViewUtils.findTextView(view, R.id.tv_title)
        val params = ab.layoutParams as ConstraintLayout.LayoutParams
        // Pushes the action bar down by the status bar height so that it is not drawn underneath
        // the status bar.
        params.topMargin = ViewUtils.getStatusBarHeight(requireContext())
        ab.layoutParams = params
        tvTitle.text = getString(R.string.order_song)

        val refresher = ViewUtils.findSwipeRefreshLayout(view, R.id.swipe_refresh_order_song)
        // Pull-to-refresh is off; the layout serves only as the list container whose visibility
        // submitTurns switches on.
        refresher.isEnabled = false

        val btnBack = ViewUtils.findViewById(view, R.id.btn_back)
        btnBack.setOnClickListener { requireActivity().onBackPressed() }

        // setupViews has to run before observeLiveRoom, because the observers call submitTurns,
        // which needs orderSongAdapter to be assigned already.
        setupViews()

        observeLiveRoom()

        if(autoTakePriority) {
            showTakePriorityDialog()
        }
    }


    private fun updateRequestCount(count: Int) {
        val tvNumRequest = ViewUtils.findTextView(view, R.id.tv_num_request)
        tvNumRequest.text = String.format("%d", count)
    }

    private fun observeLiveRoom() {
        // A single list is reused across emissions: each update clears and refills it, so
        // submitTurns always receives this same instance.
        val listRoomTurn = ArrayList<QueueEntry>()

        liveRoom.approvedTurnsData.observe(
            viewLifecycleOwner,
            Observer { list ->
                listRoomTurn.clear()
                listRoomTurn.addAll(list)
                submitTurns(listRoomTurn)
            })

        // Only the size of the pending list is used, to refresh the request counter.
        liveRoom.pendingTurnsData.observe(viewLifecycleOwner, Observer { list ->
            updateRequestCount(list.size)
        })
    }

    private fun setupViews() {
        ViewUtils.findTextView(view, R.id.tv_no_data).text = getString(R.string.no_selected_song)

        val btnSelectSong = ViewUtils.findViewById(view, R.id.btn_select_song)
        btnSelectSong.setOnClickListener { showTakePriorityDialog() }

        val btnCheckSong = ViewUtils.findViewById(view, R.id.btn_check_song)
        btnCheckSong.setOnClickListener { showSongChooser() }
        // The button shows only for the master, and only when the room checks songs or already has
        // pending turns. It is decided once at setup and stays as it is when the pending count
        // changes.
        if (liveRoomActive) {
            if (liveRoom.room.isCheckSong) {
                btnCheckSong.visibility = View.VISIBLE
            } else {
                if (liveRoom.pendingTurns.size > 0)
                    btnCheckSong.visibility = View.VISIBLE
                else
                    btnCheckSong.visibility = View.GONE
            }
        } else {
            btnCheckSong.visibility = View.GONE
        }

        val listener = object : TurnListAdapter.TurnListener {
            override fun onAddClick() {
                showGenderDialog()
            }

            override fun onTurnClick(vtRoomTurn: QueueEntry) {
                showMoreMenu(vtRoomTurn)
            }

            override fun onTurnSwiped(vtRoomTurn: QueueEntry, position: Int) {
                showRemoveConfirm(vtRoomTurn)
            }

            override fun onTurnDragged(vtRoomTurn: QueueEntry, position: Int) {
            }

            // A turn that has been given priority can't be dragged to another position.
            override fun canMoveTo(turn: QueueEntry, position: Int): Boolean {
                return !turn.isSetPriority
            }

            // The new position goes to the server. If that fails, the controller's approved list
            // is submitted again so the local move is undone. A null approvedTurns throws at !!,
            // and the surrounding catch swallows it.
            override fun onTurnMoved(vtRoomTurn: QueueEntry, fromPos: Int, toPos: Int) {
                AppHelper.log("onReorder " + vtRoomTurn.song.name + " from " + fromPos + " to " + toPos)
                    liveRoom.moveTurn(vtRoomTurn, toPos, object : ResultCallback {
                        override fun onLoaded(error: ApiError?) {
                            if (error != null) {
                                // The result may arrive off the main thread, so UI work is posted
                                // to it; when the fragment has no activity, nothing runs.
                                activity?.runOnUiThread {
                                    try {
                                        ToastHelper.showSuccessToast(
                                            requireActivity(), error.localizedMessage
                                        )
                                        val turns = liveRoom.approvedTurns!!
                                        submitTurns(turns)
                                    } catch (e: Throwable) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    })
            }
        }

        orderSongAdapter = TurnListAdapter(liveRoom, listener)
        val rvOrderSong = ViewUtils.findRecyclerView(view, R.id.rv_order_song)
        rvOrderSong.adapter = orderSongAdapter
        rvOrderSong.layoutManager = LinearLayoutManager(requireContext())
        // Drag and swipe gestures are attached only for the room master.
        if (liveRoomActive) {
            val callback = DragSwipeCallback(orderSongAdapter)

            val itemTouch = ItemTouchHelper(callback)
            itemTouch.attachToRecyclerView(rvOrderSong)
        }
    }


    /**
     * Renumbers and locks turns in place before handing them to the adapter. For example, [A, B,
     * C] with B as the current turn gives priorities 0, 1, 2 and locks only B. The empty-state
     * view is hidden on every call, whatever the list holds.
     */
    private fun submitTurns(approvedTurns: MutableList<QueueEntry>) {
        for (i in 0 until approvedTurns.size) {
            val room = approvedTurns[i]
            // Entries are matched by entryId, not by object identity.
            room.isLocked = room.entryId == liveRoom.currentTurn.entryId
            room.priority = i;
        }
        orderSongAdapter.submitTurns(approvedTurns)
        ViewUtils.findViewById(view, R.id.view_no_data).visibility = View.GONE
        ViewUtils.findViewById(view, R.id.swipe_refresh_order_song).visibility = View.VISIBLE
    }

    private fun showGenderDialog() {
        val dialog = VoiceGenderDialog.newInstance(this)
        // Stores true under "hatthu_nam" only when the male button was the view clicked; any other
        // view stores false. The soundcard sheet opens next.
        dialog.setCallback { view ->
                if (view.id == R.id.btn_giongnam)
                    AppConfig.getSessionConfig().putBoolean(true, "hatthu_nam")
                else
                    AppConfig.getSessionConfig().putBoolean(false, "hatthu_nam")
                showActionSheet()
            }
        // fragmentManager!! throws if the fragment is no longer attached.
        dialog.show(fragmentManager!!, "hatthu")
    }

    private fun showSongChooser() {
        this.showFragment(SongRequestFragment.newInstance(liveRoom), true);
    }

    private fun showTakePriorityDialog() {
        // The screen's uri and tag are ignored: finishing it disables back navigation and reports
        // 1.
        val fr = SelroVexLiveFragment.getInstance(liveRoom, 3) { uri, tag ->
            setBackEnabled(false)
            completeCallback.invoke(1)
        }
        requested = false

        this.showFragment(fr, true)
    }


    private fun showPurchaseTip() {
        val tipUrl = AppConfig.getSoundcardDocUrl()
        var languageCode = "vi"
        if (!AppConfig.isVietnamese()) {
            languageCode = "en";
        }
        // Opens the soundcard documentation URL in a web view titled with the tip string.
        val fr = WebViewFragment.newInstanceWithTitle(tipUrl, getString(R.string.tip))
        this.showFragment(fr, true)
    }

    private fun showActionSheet() {
        // In testing builds, codes 1 and 2 turn the soundcard off or on and complete with 0. Code
        // 3 shows the tip without completing, and any other code does nothing. Outside testing the
        // soundcard is turned off and completion is reported straight away.
        if (AppConfig.isTesting) {
            val actionSheet = ActionSheetDialog.newInstance(this, { code ->
                    if (code == 1 || code == 2) {
                        if (code == 1)
                            AppConfig.setSoundcardEnabled(false)
                        else
                            AppConfig.setSoundcardEnabled(true)

                        completeCallback.invoke(0)
                    }
                    if (code == 3) {
                        showPurchaseTip()
                    }
                })

            actionSheet.show(fragmentManager!!, "actionsheet_choose")
        }
        else {
            AppConfig.setSoundcardEnabled(false)
            completeCallback?.invoke(0)
        }
    }



    /**
     * Code 2 from the sheet is the push request and code 3 is removal. A user without an active
     * subscription and with zero free pushes, or anyone whose total free pushes are at most 0,
     * sees the explanation dialog. Otherwise an already prioritized turn gets an error and any
     * other turn gets the push confirmation. For example, a subscriber with 2 total free pushes
     * and an unprioritized turn reaches showPushDialog.
     */
    fun showMoreMenu(vtRoomTurn: QueueEntry) {
        val moreDialog =
            TurnActionSheet.create(liveRoom, vtRoomTurn, this, { v ->
                    if(v == 2) {
                        if (!AppConfig.getCurrentProfile().user.isSubscriptionActive() && AppConfig.getCurrentProfile().user.getPushTurnsFrees() == 0)
                                showPriorityDialog(vtRoomTurn)
                        else {
                            if (AppConfig.getCurrentProfile().user.pushTurnsTotalFrees <= 0)
                                showPriorityDialog(vtRoomTurn)
                            else {
                                if (vtRoomTurn.isSetPriority)
                                    showErrorMessage(getString(R.string.take_prior_pushed))
                                else
                                    showPushDialog(vtRoomTurn)
                            }
                        }
                    }
                    else if (v == 3) {
                        showRemoveConfirm(vtRoomTurn)
                    }
                })
        moreDialog.show(fragmentManager!!, "more_dlg")
    }

    /**
     * A loading indicator stays up until the server answers. On success the turn is marked
     * prioritized locally and the whole list is redrawn, and from then on canMoveTo refuses to
     * move it.
     */
    fun requestPriority(vtRoomTurn: QueueEntry) {
        showLoading()
        liveRoom.requestHighPriority(vtRoomTurn, object: DetailedResultCallback {
            override fun onLoadedDetailed(
                error: ApiError?,
                response: SafeJsonObject?,
            ) {
                dismissLoading()
                if (error != null)
                    showErrorMessage(error.errorMessage);
                else {
                    vtRoomTurn.isSetPriority = true
                    orderSongAdapter.notifyDataSetChanged()
                    showSuccessMessage(getString(R.string.success))
                }
            }
        })
    }

    /**
     * Reuses the take-priority layout, relabeling its push button as Close so that it only
     * dismisses.
     */
    fun showPriorityDialog(vtRoomTurn: QueueEntry) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        val view: View = LayoutInflater.from(requireContext()).inflate(R.layout.dlg_hv_takepriority, null)
        view.findViewById<View>(R.id.btnPush).setOnClickListener {
            dialog?.dismiss()
            dialog = null
        }
        view.findViewById<TextView>(R.id.btnPush).setText(requireContext().getText(R.string.close))
        val tvMsg: TextView = view.findViewById(R.id.tvMessage)
        val tvExtra: TextView = view.findViewById(R.id.tvMessageSub)
        // lowest membership level that allows pushing a turn, 0 when none does
        var minimumLevelId: Int = 0
        // Levels are checked in ascending order, and the first one whose property 5 is enabled
        // becomes the minimum. If only 4000 enables it, minimumLevelId is 4000.
        val levelOptions = arrayOf(2000, 3000, 4000)
        for (i in 0..2) {
            val levelInfo = AppConfig.getVipLevelInfo(levelOptions[i])
            val row: HvProperty? = levelInfo.findProperty(5)
            if (row != null && row.isEnabled) {
                minimumLevelId = levelOptions[i]
                break
            }
        }
        var message: String = requireContext().getString(R.string.hv_push_turn_explain_not_supported)
        // Zero means no level allows pushing. A user who is unsubscribed or below the minimum gets
        // upgrade text and buttons. A qualifying user gets the no-more-pushes message.
        if (minimumLevelId > 0) {
            val user: UserProfile = AppConfig.getCurrentProfile().user
            if (!user.isSubscriptionActive() || user.subscriptedType < minimumLevelId) {
                // Level 3000 fills a template with the names of both 3000 and 4000; levels 2000
                // and 4000 fill the single-name template with their own name.
                if (minimumLevelId == 3000) {
                    var strmsg: String =
                        requireContext().getString(R.string.hv_push_turn_explain_level_require_platinum_diamond)
                    strmsg = String.format(
                        strmsg,
                        AppConfig.getVipLevelName(3000),
                        AppConfig.getVipLevelName(4000)
                    )
                    message = strmsg
                } else {
                    var strmsg: String =
                        requireContext().getString(R.string.hv_push_turn_explain_level_require_diamond)
                    strmsg = String.format(strmsg, AppConfig.getVipLevelName(minimumLevelId))
                    message = strmsg
                }
                // Swaps the single close button for the cancel and upgrade pair, both of which
                // dismiss the dialog first.
                view.findViewById<View>(R.id.buttonUpgradeFrame).setVisibility(View.VISIBLE)
                view.findViewById<View>(R.id.btnPush).setVisibility(View.GONE)
                view.findViewById<View>(R.id.btnCancel).setOnClickListener {
                    dialog?.dismiss()
                    dialog = null
                }
                view.findViewById<View>(R.id.btnUpgrade).setOnClickListener {
                    dialog?.dismiss()
                    dialog = null
                    ActivityDangkyHoivien.openRegistration(requireActivity())
                }
            } else
                message = getString(R.string.hv_push_turn_nomore)
        } else message = requireContext().getString(R.string.hv_push_turn_explain_not_supported0)
        tvExtra.setText(message)
        // Clears the field when the dialog closes by any route, so it never points at a closed
        // dialog.
        builder.setOnDismissListener({ dialog -> this@OrderSongFragment.dialog = null })
        builder.setView(view)
        builder.setCancelable(true)
        // builder.show creates and displays the dialog in one step, and the result is kept so that
        // the buttons can dismiss it.
        this.dialog = builder.show()
    }

    /**
     * Confirmation before a push: the push button closes the dialog first and then calls
     * requestPriority.
     */
    fun showPushDialog(vtRoomTurn: QueueEntry) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        val view: View = LayoutInflater.from(requireContext()).inflate(R.layout.dlg_hv_takepriority, null)
        view.findViewById<View>(R.id.btnPush).setOnClickListener {
            dialog?.dismiss()
            dialog = null
            requestPriority(vtRoomTurn)
        }
        val tvMsg: TextView = view.findViewById(R.id.tvMessage)
        val tvExtra: TextView = view.findViewById(R.id.tvMessageSub)
        builder.setOnDismissListener({ dialog -> this@OrderSongFragment.dialog = null })
        builder.setView(view)
        builder.setCancelable(true)
        this.dialog = builder.show()
    }

    /**
     * After confirmation the turn is removed through the controller. When the removed turn had
     * priority and belonged to the current user, property 5, the same one checked in
     * showPriorityDialog, is rolled back, and the result of that call is ignored. A failed removal
     * shows the error text as a toast.
     */
    private fun showRemoveConfirm(vtRoomTurn: QueueEntry) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(R.string.room_remove_confirm)
        builder.setPositiveButton(R.string.agree) { dialog: DialogInterface, which: Int ->
            val act = requireActivity()
            liveRoom.removeTurn(
                vtRoomTurn,
                ResultCallback { error: ApiError? ->
                    if (error == null) {
                        if(vtRoomTurn.isSetPriority && vtRoomTurn.user.isSelf) {
                            ServerApi2.submitPropertyRollback(act, 5, true, object: ServerApi2.ResultCallback {
                                override fun onSuccess(resCode: Int, res: Any?) {
                                }
                                override fun onError(errCode: Int, err: String?) {
                                    //NOP
                                }
                            })
                        }
                    }
                    else
                        ToastHelper.showSuccessToast(act, error.errorMessage)
                }
            )
        }.setNegativeButton(R.string.cancel, null)
        builder.create().show()
    }

    companion object Factory {
        /**
         * The only place that sets liveRoom and completeCallback; call it instead of the
         * constructor so both lateinit fields are set.
         */
        fun create(liveRoom: RoomController, complete: (Int) -> Unit): OrderSongFragment {
            val fr = OrderSongFragment()
            fr.liveRoom = liveRoom
            fr.liveRoomActive = liveRoom.isMaster
            fr.completeCallback = complete;
            return fr
        }
    }


}
