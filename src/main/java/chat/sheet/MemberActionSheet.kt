/*
 * Shows a dialog of actions on one club member and reports the chosen action to the caller through
 * a callback. Factory.create fills in the member, the club and the callback before the dialog is
 * shown. onViewCreated then decides which moderator rows are visible. Each action click invokes
 * the callback with an index and the member, then dismisses: index 1 for both moderator actions, 2
 * for removal from the group. Cancel dismisses without calling back.
 */
package chat.sheet

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseDialogFragment
import app.logging.Logger2
import app.model2.Club
import app.model2.UserProfile
import app.util.ThemeHelper
import app.util.ViewUtils
import com.tortefen.mykara.R

class MemberActionSheet : BaseDialogFragment() {
    /**
     * Set only by Factory.create, like chatGroup and onCallback; reading any of them before that
     * throws UninitializedPropertyAccessException, so the sheet must be built through create
     * rather than the bare constructor.
     */
    lateinit var account: UserProfile
    lateinit var chatGroup: Club
    /**
     * Receives the action index and the same member that the sheet was created for.
     */
    private lateinit var onCallback: (index: Int, account: UserProfile) -> Unit

    /*
       Life cycle
       ---------------------------------------------
    */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run here, before the dialog is created, or the theme would not be applied.
        setStyle(STYLE_NORMAL, R.style.ReportDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_sheet_membermore, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        Logger2.log("onDismiss")
    }

    override fun onPause() {
        super.onPause()
        Logger2.log("onPause")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvAppointAsMod = ViewUtils.findTextView(view, R.id.tvAppointAsMod)
        val deAppointAsMod = ViewUtils.findTextView(view, R.id.deAppointAsMod)
        val removeMod = ViewUtils.findView(view, R.id.removeMod)
        val appointMod: View = ViewUtils.findView(view, R.id.appointMod)
        // Both moderator labels take the action bar color of the current theme.
        tvAppointAsMod.setTextColor(ThemeHelper.getActionBarColor(context))
        deAppointAsMod.setTextColor(ThemeHelper.getActionBarColor(context))

        // Neu mode la admin
        if (chatGroup.getAdmin().isSelf()) {
            // Neu la mod roi
            if (chatGroup.isModOrAdmin(account.getId())) {
                // The viewer is admin and the member already holds a mod or admin role, so only
                // the remove row shows, and only it gets a listener.
                removeMod.visibility = View.VISIBLE
                appointMod.visibility = View.GONE
                removeMod.setOnClickListener { onRemoveModClick() }
            } else {
                // The viewer is admin and the member is an ordinary member, so only the appoint
                // row shows and gets a listener.
                removeMod.visibility = View.GONE
                appointMod.visibility = View.VISIBLE
                appointMod.setOnClickListener { onAppointModClick() }
            }
        } else {
            // Neu khong phai la admin
            removeMod.visibility = View.GONE
            // A non-admin sees neither moderator row, and neither row gets a click listener.
            appointMod.visibility = View.GONE
        }
        // The remove-from-group and cancel rows are wired in every case; nothing here hides the
        // remove row, whatever the viewer's role.
        ViewUtils.findView(view, R.id.removeFromGroup).setOnClickListener { onRemoveFromGroupClick() }
        ViewUtils.findView(view, R.id.cancelFrame).setOnClickListener { onCancelClick() }
    }

    /*
       User interaction
       ---------------------------------------------
    */

    private fun onAppointModClick() {
        // Index 1 marks a moderator change; the callback runs before dismiss, while the sheet is
        // still attached.
        onCallback(1, account)
        dismiss()
    }

    private fun onRemoveModClick() {
        // Sends the same index 1 as appointing, so the index alone does not say which moderator
        // change was picked.
        onCallback(1, account)
        dismiss()
    }

    private fun onRemoveFromGroupClick() {
        onCallback(2, account)
        dismiss()
    }

    private fun onCancelClick() {
        dismiss()
    }



    /*
       Inner class
       ---------------------------------------------
    */

    companion object Factory {
        /**
         * Builds the sheet and sets all three lateinit fields; it does not show the dialog, so the
         * caller must still show the returned sheet.
         */
        fun create(account: UserProfile, chatGroup: Club, callback: (index: Int, account: UserProfile) -> Unit): MemberActionSheet {
            val actionsheet = MemberActionSheet()
            actionsheet.account = account
            actionsheet.chatGroup = chatGroup
            actionsheet.onCallback = callback
            return actionsheet
        }
    }
}
