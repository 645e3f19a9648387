/*
 * A live-room action sheet dialog that shows sound, MC, player, settings, effect and news-board
 * actions. Factory.newInstance stores the room controller, sound mode and parent fragment before
 * the sheet is shown. onViewCreated reads session flags and compares the host and current turn
 * with the current profile, then sets which rows are visible and what they say. Each button hands
 * the tapped view to the one click callback and closes the sheet, so setClickCallback should be
 * called before the user can tap.
 */
package com.tortefen.livekara.liveroom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseDialogFragment
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import app.liveroom.RoomController
import v9.AppConfig
import app.util.ViewUtils

class LiveRoomActionSheet : BaseDialogFragment(){

    private var liveRoom : RoomController? = null;
    private var parentFragment: BaseFragment? = null
    /**
     * True makes the sound row use the "sound_on" flag and sound strings; false makes it use
     * "music_on" and the music strings.
     */
    private var soundMode : Boolean = true;
    /**
     * Read only in onViewCreated, so it must be set before the view is created; false hides the
     * become-MC row.
     */
    var mcEnabled = true

    /**
     * One listener serves every row, and it receives the tapped view, so the caller can tell the
     * action apart by the view's id.
     */
    fun setClickCallback(listener : View.OnClickListener) {
        clickCallback = listener
    }

    private var clickCallback : View.OnClickListener? = null

    /**
     * The label offers the opposite of the current state: with the flag on it shows the "off"
     * text, and with the flag off it shows the "on" text.
     */
    private fun updateSoundLabel() {
        val textView : TextView = ViewUtils.findTextView(getView(), R.id.tv_sound_setting)
        val imgSound:ImageView=ViewUtils.findImageView(view,R.id.btn_sound)
        if (soundMode) {
            val isEnabled = AppConfig.getSessionConfig().readFlag("sound_on")
            if (isEnabled) {
                textView.text = getString(R.string.sound_off)
                imgSound.setImageResource(R.drawable.actionsheet_tatnhac3x)
            } else {
                textView.text = getString(R.string.sound_on)
                imgSound.setImageResource(R.drawable.actionsheet_batnhac3x)
            }
        }
        else {
            val isEnabled = AppConfig.getSessionConfig().readFlag("music_on")
            if (isEnabled) {
                textView.text = getString(R.string.sound_off_music)
                imgSound.setImageResource(R.drawable.actionsheet_tatnhac3x)
            } else {
                textView.text = getString(R.string.sound_on_music)
                imgSound.setImageResource(R.drawable.actionsheet_batnhac3x)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment applies the style when it builds its dialog, so setStyle must run before
        // that, here in onCreate.
        setStyle(STYLE_NORMAL, R.style.ReportDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.liveroom_action_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // liveRoom is set only by newInstance, and these fields are not kept in arguments, so an
        // instance built any other way closes at once.
        if (liveRoom==null) {
            dismiss()
            return
        }
        val btnSound : View = ViewUtils.findViewById(view, R.id.btn_sound)
        val btnBecomeMc : View = ViewUtils.findViewById(view, R.id.become_mc)
        val mcTitle : TextView = ViewUtils.findTextView(view, R.id.become_mc_title)
        val btnClosePlayer : View = ViewUtils.findViewById(view, R.id.close_mc_player)
        val btnSetting : View = ViewUtils.findViewById(view, R.id.btn_setting)
        btnSound.setOnClickListener {
            dismiss()
        }
        updateSoundLabel()
        var hasSetting=true
        // Settings stay shown only when the room and its current user exist, that user is the
        // watching profile, and there is no active turn or the turn's singer is someone else.
        val room = liveRoom!!.getRoom()
        if (room!=null) {
            val currentUser=room.getHostUser()
            if (currentUser!=null) {
                val isMaster = currentUser.id==AppConfig.getCurrentProfile().user.id
                if (isMaster) {
                    val activeTurn=liveRoom!!.getCurrentTurn()
                    // Example: the viewer is the host and is also singing the active turn, so
                    // settings are hidden.
                    if (activeTurn!=null && activeTurn.user.id==AppConfig.getCurrentProfile().user.id) {
                        hasSetting=false
                    }
                }
                else {
                    hasSetting = false
                }
            }
            else {
                hasSetting = false
            }
        }
        else {
            hasSetting = false
        }

        btnBecomeMc.setOnClickListener { 
            clickCallback?.onClick(btnBecomeMc)
            dismiss()
        }

        // A missing flag reads as false.
        val mcPublishing = AppConfig.getSessionConfig().readFlagOr("mcPublishing",false)
        val mcPlaying = AppConfig.getSessionConfig().readFlagOr("mcPlaying",false)

        if (!mcEnabled) {
            btnBecomeMc.visibility = View.GONE
        }
        else {
            btnBecomeMc.visibility = View.VISIBLE
            if (mcPublishing) {
                val btnTitle = requireActivity().getText(R.string.action_mc_off)
                mcTitle.text = btnTitle
                // While publishing, the close-player row is hidden; the mcPlaying block below
                // changes its text but never shows it again.
                btnClosePlayer.visibility = View.GONE
            }
            else {
                val btnTitle = requireActivity().getText(R.string.action_mc)
                mcTitle.text = btnTitle
            }
        }

        // This runs after the mcEnabled block, so playing hides become-MC even when MC is enabled;
        // with both flags true, both rows end up hidden.
        if (mcPlaying) {
            val text : TextView = btnClosePlayer.findViewById(R.id.mc_turnon)
            text.text = requireActivity().getString(R.string.action_mc_close_player)
            btnBecomeMc.visibility = View.GONE
        }
        else {
            val text : TextView = btnClosePlayer.findViewById(R.id.mc_turnon)
            text.text = requireActivity().getString(R.string.action_mc_turnon_player)
        }

        btnClosePlayer.setOnClickListener {
            clickCallback?.onClick(btnClosePlayer)
            dismiss()
        }

        if (hasSetting) {
            btnSetting.setOnClickListener {
                clickCallback?.onClick(btnSetting)
                dismiss()
            }
        }
        else {
            // The whole frame is hidden, not only the button, and no listener is attached.
            ViewUtils.findViewById(view, R.id.setting_frame).visibility=View.GONE
        }
        // This replaces the listener set earlier. The label is refreshed only when a callback ran,
        // so it can show any flag the callback changed; the sheet closes either way.
        btnSound.setOnClickListener {
            if (clickCallback!=null) {
                clickCallback?.onClick(btnSound)
                updateSoundLabel()
            }
            dismiss()
        }

        ViewUtils.findViewById(view, R.id.btn_effect).setOnClickListener {
            clickCallback?.onClick(ViewUtils.findViewById(view, R.id.btn_effect))
            dismiss()
        }

        ViewUtils.findViewById(view, R.id.btn_news_board).setOnClickListener {
            clickCallback?.onClick(ViewUtils.findViewById(view, R.id.btn_news_board))
            dismiss()
        }
    }

    companion object Factory {
        /**
         * These fields are assigned directly rather than through arguments, so they exist only on
         * this instance.
         */
        fun newInstance(liveroom: RoomController, soundMode: Boolean,  parentFragment: BaseFragment): LiveRoomActionSheet {
            val dialog = LiveRoomActionSheet()
            dialog.liveRoom = liveroom
            dialog.parentFragment = parentFragment
            dialog.soundMode = soundMode
            return dialog
        }
    }
}
