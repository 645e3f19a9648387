/*
 * Lets the user start a new message: a web page is loaded into the web_content container, and the
 * write button opens a bottom sheet with four targets. Each sheet entry calls openCreateOption
 * with its index and then dismisses the sheet. openCreateOption either pushes a CmhEditFragment
 * set up with that index and an optional payload, or first routes through a friend picker, a
 * record selector or a no-room dialog. The header's done icon opens the history screen, and the
 * back icon forwards to the activity's back handling. initWebContent runs from onActivityCreated,
 * so the inflated view already exists when it looks up the write button.
 */
package app.message.create

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import app.cmh.history.HistoryFragment
import app.friends.AccountsCallback
import app.friends.FriendFinderFragment
import app.model2.UserProfile
import v9.AppConfig
import app.util.ViewUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tortefen.livekara.create.CreateRoomActivity
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.fragment.WebViewFragment
import app.util.NetworkUtils
import com.bumptech.glide.request.RequestOptions as ImageOptions
import com.bumptech.glide.Glide as ImageLoader
import com.bumptech.glide.signature.ObjectKey as CacheKey
import java.util.Vector

class CreateCmhFragment : BaseFragment() {
    /**
     * Uses replace rather than add, so running it again still leaves a single WebViewFragment in
     * the container.
     */
    private fun initWebContent() {
        val fragment = WebViewFragment.newInstance(AppConfig.getScreenTakeOwnerUrl())
        childFragmentManager.beginTransaction().replace(R.id.web_content, fragment).commit()

        // view is the root returned by onCreateView, and the layout is expected to contain
        // btn_write_cmh_message.
        ViewUtils.findView(
            view, R.id.btn_write_cmh_message
        ).setOnClickListener { onWriteCmhClick(it) }
    }

    private fun onWriteCmhClick(view: View) {
        showActionSheet()
    }

    // 0: community, 1: friend, 2: record, 3: room
    private fun openCreateOption(optionId: Int) {
        // Indexes outside 0..3 match no branch and do nothing.
        when (optionId) {
            0 -> {
                val editor = CmhEditFragment()
                // Community messages carry no payload, so null is passed as the second argument.
                editor.setup(optionId, null)
                pushFragment(editor, true)
            }

            1 -> {
                val finder = FriendFinderFragment()
                // The callback receives the picked accounts and uses only the first one; a null or
                // empty list does nothing, so the picker stays open.
                finder.configure(
                    105,
                    object : AccountsCallback {
                        override fun onAccountsLoaded(accounts: Vector<UserProfile>?) {
                            if (accounts != null && accounts.size > 0) {
                                val user = accounts[0]
                                val editor = CmhEditFragment()
                                editor.setup(1, user)
                                // The picker is popped first, and the editor is pushed from a
                                // runnable posted about 5 ms later, so the push runs on a later
                                // message-loop turn than the pop; any exception from that delayed
                                // push is swallowed.
                                popBackStack(false)
                                Handler().postDelayed({
                                    try {
                                        pushFragment(editor, true)
                                    } catch (e: Throwable) {
                                    }
                                }, 5)
                            }
                        }
                    }
                )
                // The picker is pushed right away; the callback above fires only later, after a
                // selection.
                pushFragment(finder, true)
            }

            2 -> {
                // Record selection is handled by SelectRecordFragment; no editor is created here.
                pushFragment(SelectRecordFragment(), true)
            }

            3 -> {
                // Only a user with a live room gets an editor set up with that room; otherwise a
                // dialog offers to create one.
                if (AppConfig.getCurrentProfile().hasLiveRoom()) {
                    val editor = CmhEditFragment()
                    editor.setup(optionId, AppConfig.getCurrentProfile().user.myRoom)
                    pushFragment(editor, true)
                } else {
                    showNoRoomDialog()
                }
            }
        }
    }

    private fun onHistoryClick(view: View) {
        openHistory()
    }

    private fun onBackClick(view: View) {
        requireActivity().onBackPressed()
    }

    /**
     * Builds a new sheet on each call and passes the dialog to every handler, so each handler can
     * dismiss it.
     */
    private fun showActionSheet() {
        val dialog = BottomSheetDialog(requireContext(), R.style.SheetDialog)
        val contentView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_create_cmh_action_sheet, null)
        dialog.setContentView(contentView)

        contentView.findViewById<View>(R.id.action_cmh_community)!!
            .setOnClickListener { onCommunityClick(dialog, it) }
        contentView.findViewById<View>(R.id.action_cmh_friend)!!
            .setOnClickListener { onFriendClick(dialog, it) }
        contentView.findViewById<View>(R.id.action_cmh_record)!!
            .setOnClickListener { onRecordClick(dialog, it) }
        contentView.findViewById<View>(R.id.action_cmh_room)!!
            .setOnClickListener { onRoomClick(dialog, it) }
        contentView.findViewById<View>(R.id.btn_cancel)!!
            .setOnClickListener { onCancelClick(dialog, it) }

        // The room thumbnail is shown only when the profile has a room; thumbnailVersion is the
        // Glide signature, so a new version bypasses the cached image for the same URL.
        val imgMyRoom: android.widget.ImageView =
            contentView.findViewById(R.id.img_my_room)!!
        if (AppConfig.getCurrentProfile().user.myRoom != null) {
            NetworkUtils.show(imgMyRoom)
            ImageLoader.with(requireContext())
                .load(AppConfig.getCurrentProfile().user.myRoom.thumbnail)
                .apply(
                    ImageOptions()
                        .centerCrop()
                        .signature(CacheKey(AppConfig.getCurrentProfile().user.myRoom.thumbnailVersion))
                )
                .into(imgMyRoom)
        } else {
            NetworkUtils.hide(imgMyRoom)
        }

        dialog.show()
    }

    private fun onCommunityClick(dialog: BottomSheetDialog, view: View) {
        // The option is opened before the sheet is dismissed, so the push starts while the sheet
        // is still showing.
        openCreateOption(0)
        dialog.dismiss()
    }

    private fun onFriendClick(dialog: BottomSheetDialog, view: View) {
        openCreateOption(1)
        dialog.dismiss()
    }

    private fun onRecordClick(dialog: BottomSheetDialog, view: View) {
        openCreateOption(2)
        dialog.dismiss()
    }

    private fun onRoomClick(dialog: BottomSheetDialog, view: View) {
        openCreateOption(3)
        dialog.dismiss()
    }

    private fun onCancelClick(dialog: BottomSheetDialog, view: View) {
        dialog.dismiss()
    }

    private fun openHistory() {
        val dst = HistoryFragment()
        pushFragment(dst, true)
    }

    private fun showNoRoomDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(R.string.you_have_no_room_want_to_create)
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(
            R.string.ok
        ) { dialog, which -> OnNoRoomConfirm(dialog, which) }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Starts CreateRoomActivity as a new screen; the dialog and button index arguments are not
     * used.
     */
    private fun OnNoRoomConfirm(dialog: DialogInterface, which: Int) {
        val intent = Intent(requireContext(), CreateRoomActivity::class.java)
        requireContext().startActivity(intent)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initWebContent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_create_cmh, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHeaderTitle(getString(R.string.send_cmh_title_fragment))
        // imgDone and imgBack belong to the base class header; here the done icon is turned into a
        // history button.
        imgDone.apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_history_cmh)
            setOnClickListener { onHistoryClick(it) }
        }
        imgBack.setOnClickListener { onBackClick(it) }
    }
}
