/*
 * Shows a dialog of actions on one queued turn in a live room: taking priority and removing the
 * turn. Factory.create sets the room, the turn and the callback. onViewCreated reads the current
 * profile to fill the priority label and to hide rows the viewer may not use. Each button sends
 * its index to the callback and then dismisses: 2 for priority, 3 for removal.
 */
package chat.sheet

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseDialogFragment
import app.liveroom.RoomController
import app.logging.Logger2
import app.model2.QueueEntry
import v9.AppConfig
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment

class TurnActionSheet : BaseDialogFragment() {
    /**
     * Set only by Factory.create, like turn and onCallback; onViewCreated reads them, so the sheet
     * must come from create.
     */
    lateinit var liveroom: RoomController
    lateinit var turn: QueueEntry
    private var hostFragment: BaseFragment? = null
    private lateinit var onCallback: (index: Int) -> Unit

    /*
       Life cycle
       ---------------------------------------------
    */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ReportDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_sheet_order, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        Logger2.log("onDismiss")
    }

    override fun onPause() {
        super.onPause()
        Logger2.log("onPause")
    }

    private fun onTakePriorityClick() {
        // Index 2 means take priority; the callback runs before dismiss.
        onCallback(2)
        dismiss()
    }

    private fun onRemoveTurnClick() {
        // Index 3 means remove this turn from the queue.
        onCallback(3)
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val currentUser = AppConfig.getCurrentProfile().user

        // The free push count fills the label only when positive; zero or a negative count shows
        // as 0, so -2 shows 0 and 3 shows 3.
        if (currentUser.getPushTurnsTotalFrees() > 0) {
            ViewUtils.findTextView(view, R.id.tvTakePriority).text = String.format(getString(R.string.btn_take_priority), currentUser.getPushTurnsTotalFrees())
        } else {
            ViewUtils.findTextView(view, R.id.tvTakePriority).text = String.format(getString(R.string.btn_take_priority), 0)
        }

        // Neu turn ma khong phai cua currentUser
        if (turn.user.getId() != currentUser.getId()) {
            // An dong 'lay uu tien'
            ViewUtils.findView(view, R.id.uutien_frame).visibility = View.GONE
        }

        // Neu currentUser la ma hoac turn cua currentUser
        val show = !(!liveroom.isInRoom() || !liveroom.isMaster && turn.user.getId() == liveroom.getRoom().getHostUser().getId()) || AppConfig.getCurrentProfile().user.getId() == turn.user.getId()
        // Because && binds before ||, show is true when the viewer is in the room and is either
        // master or not viewing the host's turn, or when the turn is the viewer's own. Example: in
        // the room, not master, a turn owned by the host and a viewer who is not the host gives
        // false, so the remove row is hidden. A viewer's own turn shows the row even outside the
        // room.
        if (show) {
            ViewUtils.findView(view, R.id.remove_frame).visibility = View.VISIBLE
        } else {
            ViewUtils.findView(view, R.id.remove_frame).visibility = View.GONE
        }

        // Both listeners are set whatever the rows' visibility.
        ViewUtils.findView(view, R.id.btnTakePriority).setOnClickListener { onTakePriorityClick() }
        ViewUtils.findView(view, R.id.btnRemoveTurn).setOnClickListener { onRemoveTurnClick() }
    }



    /*
       Inner class
       ---------------------------------------------
    */

    companion object Factory {
        /**
         * Builds the sheet and sets its fields; the caller still has to show it.
         */
        fun create(liveroom: RoomController, turn: QueueEntry, parentFragment: BaseFragment, callback: (index: Int) -> Unit): TurnActionSheet {
            val sheet = TurnActionSheet()
            sheet.liveroom = liveroom
            sheet.turn = turn
            sheet.hostFragment = parentFragment
            sheet.onCallback = callback
            return sheet
        }
    }
}
