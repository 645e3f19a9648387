/*
 * Hosts a live room screen. launch stores the chosen room in the session config and starts the
 * activity. onCreate reads that room back, or the user's own room when the myroom extra is set,
 * puts a LiveRoomFragment over the content view and starts listening for phone call state. An
 * off-hook call, a confirmed exit or a successful switch to another room all end in leaveRoom,
 * which stops call listening, tells the fragment to leave and finishes the activity. While
 * resumed, the activity takes EventBus events for song bonuses and room switches. It also runs the
 * audio and camera permission flow, using session config keys to carry the pending action and a
 * delegated callback across the system request.
 */
package com.tortefen.livekara.liveroom

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.callbacks.StatusCallback
import app.event.ValueHolder
import app.json.RoomEntryManager
import app.json.SafeJsonObject
import app.model2.BaseModel
import app.model2.Room
import app.model2.ServerApi2
import v9.AppConfig
import app.urlscheme.UrlScheme
import app.util.ToastHelper
import app.util2.AppHelper
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.BaseActivity
import com.tortefen.mykara.chat.views.ViewChatScreen
import com.tortefen.mykara.recorder.PlayerActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyRoomActivity : BaseActivity() {
    /**
     * Session config key for the action int that is shown again in the audio rationale after a
     * denied request.
     */
    private val afterPermissionAction = "action_after_permission"
    /**
     * Session config key for a StatusCallback that gets 1 or 0 when the audio request result
     * arrives.
     */
    private val delegateAfterPermissionAction = "action_delegate_after_permission"
    /**
     * Request codes that onRequestPermissionsResult matches to tell an audio result from a camera
     * result.
     */
    private val audioPermissionRequestCode = 1001
    private val cameraPermissionRequestCode = 1002
    private val audioPermissions =
        arrayOf(android.Manifest.permission.RECORD_AUDIO)
    private val delegatedAudioPermissions =
            arrayOf(android.Manifest.permission.RECORD_AUDIO)

    private var cameraPermissions =
        arrayOf(android.Manifest.permission.CAMERA)

    /**
     * Kept so that stopCallStateUpdates can unregister the same listener that onCreate registered;
     * it stays null if that registration failed.
     */
    private var callStateListener: CallStateListener? = null

    fun handleUrlScheme(urlScheme: UrlScheme) {

    }

    /**
     * Idle is only logged. Off-hook goes through the companion to leaveRoomSafely, so any outgoing
     * or answered call closes the room.
     */
    inner class CallStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    Log.d("CallRecorder", "CALL_STATE_IDLE")
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    Log.d("CallRecorder", "CALL_STATE_OFFHOOK")
                    onCallOffHook(this@MyRoomActivity)
                }
                TelephonyManager.CALL_STATE_RINGING -> {
                    Log.d("CallRecorder", "CALL_STATE_RINGING")
                    onCallRinging(this@MyRoomActivity)
                }
            }
        }
    }

    private fun ignoreRinging() {

    }


    companion object {
        /**
         * The room is passed through the session config under "joining_room", not as an intent
         * extra. The "myroom" flag is added only when the room's id matches the current user's own
         * room, and onCreate then reads user.myRoom instead. For example, if both ids are 42 the
         * flag is true; if the user has no room, the flag is never added.
         */
        fun launch(room: Room, activity: Activity) {
            val newRoom = Intent(activity, MyRoomActivity::class.java)
            AppConfig.getSessionConfig().putSafe(room, "joining_room")
            if(AppConfig.getCurrentProfile().user.myRoom != null) {
                if(room.getId() == AppConfig.getCurrentProfile().user.myRoom.getId()) {
                    newRoom.putExtra("myroom", true)
                }
            }
            activity.startActivity(newRoom)
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.hold)
            PlayerActivity.releaseCurrentView()
        }

        private fun onCallOffHook(currentActivity: MyRoomActivity?) {
            currentActivity?.leaveRoomSafely()
        }

        private fun onCallRinging(currentActivity: MyRoomActivity?) {
            currentActivity?.ignoreRinging()
        }

        /**
         * Uses a Handler on the calling thread, here the main thread from the dialog click, to run
         * the join 150 ms later instead of inside the click callback.
         */
        private fun onRoomConfirmed(room: Room, activity: MyRoomActivity, dialog: DialogInterface, which: Int) {
            val handler = android.os.Handler()
            handler.postDelayed({
                joinRoom(room, activity)
            }, 150)
        }

        private fun joinRoom(room: Room, activity: MyRoomActivity) {
            RoomEntryManager.getInstance().joinRoom(room, activity, StatusCallback { status, message ->
                onJoinResult(activity, status, message)
            })
        }

        /**
         * Status 1 closes this room through leaveRoom. Any other status leaves the current room
         * open.
         */
        private fun onJoinResult(activity: MyRoomActivity, status: Int, message: String?) {
            if(status == 1) {
                activity.leaveRoom()
            }
        }

        private fun onExitConfirmed(activity: MyRoomActivity, dialogInterface: DialogInterface, which: Int) {
            activity.leaveRoom()
        }

        private fun onExitCancelled(dialogInterface: DialogInterface, which: Int) {

        }

        private fun onAudioRationaleConfirmed(activity: MyRoomActivity, dialog: DialogInterface, which: Int) {
            activity.requestAudioPermission()
        }

        private fun onAudioRationaleDismissed(dialog: DialogInterface, which: Int) {

        }

        private fun onCameraRationaleConfirmed(activity: MyRoomActivity, dialog: DialogInterface, which: Int) {
            activity.requestCameraPermission()
        }

        private fun onCameraRationaleDismissed(dialog: DialogInterface, which: Int) {

        }

    }

    lateinit var rootFragment: LiveRoomFragment

    /**
     * Runs on the main thread and only while the activity is registered, that is, between onResume
     * and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ValueHolder) {
        if(event.number == 60) {
            // get extra information about the bonus of completing the song
            val responsePayload = event.value as SafeJsonObject

            val bonusExps = responsePayload.optInt("Exps")
            val bonusBeans = responsePayload.optInt("Beans")
            val bonusCoins = responsePayload.optInt("Bonus_Sang")
            val expsFactor: Double = responsePayload.optDouble("factor_beans")

            // Only one message is shown, and the first positive value decides which: coins, then
            // beans, then exps. For example, coins 0, beans 5 and exps 20 pick the second
            // template, filled with the user's level, 20 and 5. If all three are zero or missing,
            // no toast appears.
            if(bonusCoins > 0) {
                val templatePattern = getString(R.string.bonus_when_song_completed_kc_dkn_dau)
                val msg = String.format(templatePattern,
                    AppConfig.getCurrentProfile().user.getExpLevel(),
                    bonusCoins,
                    bonusExps,
                    bonusBeans)
                ToastHelper.showErrorToast(this, msg)
            } else if(bonusBeans > 0){
                val templatePattern = getString(R.string.bonus_when_song_completed_dkn_dau)
                val msg = String.format(templatePattern, AppConfig.getCurrentProfile().user.getExpLevel(), bonusExps, bonusBeans)
                ToastHelper.showErrorToast(this, msg)
            } else if(bonusExps > 0) {
                val templatePattern = getString(R.string.bonus_when_song_completed_dkn)
                val msg = String.format(templatePattern, AppConfig.getCurrentProfile().user.getExpLevel(), bonusExps)
                ToastHelper.showErrorToast(this, msg)
            }
        } else if(event.number == 117) {
            // The event value must be a Room here, or the cast throws.
            showEnterNewRoomDialog(event.value as Room)
        }
    }

    /**
     * The OK button joins the new room after a delay. Cancel only closes the dialog.
     */
    fun showEnterNewRoomDialog(room: Room) {
        val templatePattern = getString(R.string.room_enter_newroom_confirmation_message)
        val msg = String.format(templatePattern, room.name, room.getCurrentUser().username)
        val activity = this
        androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok) {
                    dialog, which -> onRoomConfirmed(room, activity, dialog, which)
                }.create().show()
    }

    /**
     * Called from the phone state callback, so any throwable from leaveRoom is printed and not
     * passed on.
     */
    private fun leaveRoomSafely() {
        try {
            this.leaveRoom()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Call updates stop first so that no further call event re-enters this path while it runs.
     * rootFragment must already be set, which onCreate only does after it has found a room.
     */
    fun leaveRoom() {
        stopCallStateUpdates()
        rootFragment.leaveRoom()
        this.finish()
    }

    /**
     * LISTEN_NONE removes the listener. When no listener was ever registered, nothing is done.
     */
    private fun stopCallStateUpdates() {
        try {
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            callStateListener?.let { telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun hasAudioPermission(): Boolean {
        val requestToRecord =
                ContextCompat.checkSelfPermission(this, audioPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, audioPermissions[0]) == PackageManager.PERMISSION_GRANTED
        return requestToRecord
    }

    /**
     * Returns true only when both the camera and the record-audio permissions are granted. This is
     * the check used after a camera request.
     */
    fun hasCameraPermission(): Boolean {
        val requestToRecord =
            ContextCompat.checkSelfPermission(this, cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, audioPermissions[0]) == PackageManager.PERMISSION_GRANTED
        return requestToRecord
    }

    /**
     * OK leaves the room. Back only closes the dialog.
     */
    fun showExitConfirmation() {
        val confirmDialog = androidx.appcompat.app.AlertDialog.Builder(this)
        confirmDialog.setTitle(R.string.room_exit_confirmation_title)
        confirmDialog.setMessage(R.string.room_exit_confirmation_message)
        val activity = this
        confirmDialog.setPositiveButton(R.string.ok) {
            dialogInterface, which -> onExitConfirmed(activity, dialogInterface, which)
        }
        confirmDialog.setNegativeButton(R.string.back) {
            dialogInterface, which -> onExitCancelled(dialogInterface, which)
        }
        confirmDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only a successful image pick. The original image path is forwarded to listeners
        // as event 114, and a failure while reading the result is printed and not passed on.
        if (requestCode == ViewChatScreen.REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            if (isDestroyed) {
                return
            }
            try {
                AppHelper.logError("picked image: " + data!!.extras)
                val fileName = data!!.getStringExtra("original_image_path")
                fileName.let  {
                    EventBus.getDefault().post(ValueHolder(114, it))
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Back goes through handlers in this order: the inherited backEnabled gate, the most recently
     * added back handler, the fragment back stack, the root fragment, and finally the exit
     * confirmation. The first one that takes the press stops the rest.
     */
    override fun onBackPressed() {
        if (!backEnabled) {
            return
        }

        if(backPressHandlers.size > 0 && backPressHandlers[backPressHandlers.size - 1].consumeBack()) {
            return
        }

        if (supportFragmentManager.popBackStackImmediate()) {
            return
        }

        if (rootFragment.onBackPressed()) {
            return
        }

        showExitConfirmation()
        return
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The black status bar, keep-screen-on flag and layout flags are set before any content is
        // added.
        setStatusBarColorCompat(0xFF000000.toInt())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        val myroom = intent.getBooleanExtra("myroom", false)
        var room: Room? = null

        // Any failure while reading the room leaves room null and finishes the activity below.
        // This covers a missing profile, a missing session value or a value that is not a Room.
        try {
            if(myroom) {
                room = AppConfig.getCurrentProfile().user.myRoom
            } else {
                room = AppConfig.getSessionConfig().get("joining_room") as Room
            }
        } catch (e: Throwable) {

        }

        if(room == null) {
            this.finish()
            return
        }
        ServerApi2.refreshUserInfo(this, AppConfig.getCurrentProfile().user, object : ServerApi2.ItemListCallback3 {
            override fun onItemList(item: BaseModel?, err: String?) {

            }

        })
        // The fragment is created only after a room is confirmed, so rootFragment is set on every
        // path that does not finish early.
        rootFragment = LiveRoomFragment.newInstance(room)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(android.R.id.content, rootFragment)
        transaction.commit()

        // Call-state registration sits in its own try, so a failure only leaves callStateListener
        // null and the room still opens.
        try {
            Binder.clearCallingIdentity()
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            callStateListener = CallStateListener()
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Unregistering here, paired with registering in onResume, limits event handling to the
     * foreground activity. Errors are ignored, such as unregistering when registration had failed.
     */
    override fun onPause() {
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Throwable) {

        }
        super.onPause()
    }

    override fun onDestroy() {
        stopCallStateUpdates()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On an audio result, a pending delegated callback is removed before it is called, so it
        // runs only once. It gets 1 when permission was granted and 0 when it was denied. A denial
        // also shows the rationale again with the stored action.
        if (requestCode == audioPermissionRequestCode) {
            if (hasAudioPermission()) {
                EventBus.getDefault().post(ValueHolder(51, null))
                if (AppConfig.getSessionConfig().hasValue(delegateAfterPermissionAction)) {
                    val chatRoom = AppConfig.getSessionConfig().readValue(delegateAfterPermissionAction) as StatusCallback
                    AppConfig.getSessionConfig().remove(delegateAfterPermissionAction)
                    chatRoom.onStatus(1, null)
                }
            } else {
                if (AppConfig.getSessionConfig().hasValue(delegateAfterPermissionAction)) {
                    val chatRoom = AppConfig.getSessionConfig().readValue(delegateAfterPermissionAction) as StatusCallback
                    AppConfig.getSessionConfig().remove(delegateAfterPermissionAction)
                    chatRoom.onStatus(0, null)
                }
                showAudioPermissionRationale(AppConfig.getSessionConfig().readInt(afterPermissionAction))
            }
        } else if (requestCode == cameraPermissionRequestCode) {
            if(hasCameraPermission()) {
                EventBus.getDefault().post(ValueHolder(51, null))
            }
        }
    }

    /**
     * Errors are ignored, for example when the activity is already registered on EventBus.
     */
    override fun onResume() {
        try {
            EventBus.getDefault().register(this)
        } catch (e: Throwable) {

        }
        super.onResume()
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
    }

    /**
     * The action is stored first, so a later denial can show this rationale again with the same
     * action. OK asks for the permission again; Cancel does nothing.
     */
    fun showAudioPermissionRationale(action: Int) {
        AppConfig.getSessionConfig().putSafe(action, afterPermissionAction)
        val dialog = AlertDialog.Builder(this)
        val templatePattern = getString(R.string.need_permission_audio_record)
        val msg = String.format(templatePattern, getString(R.string.app_name))
        dialog.setMessage(msg)
        val activity = this
        dialog.setPositiveButton(R.string.ok) { dialog, which ->
            onAudioRationaleConfirmed(activity, dialog, which)
        }
        dialog.setNegativeButton(R.string.cancel) {
            dialog, which -> onAudioRationaleDismissed(dialog, which)
        }
        dialog.create().show()
    }

    /**
     * Writes the action to the same session key as the audio rationale. OK asks for the camera
     * permission; Cancel does nothing.
     */
    fun showCameraPermissionRationale(action: Int) {
        val dialog = AlertDialog.Builder(this)
        val templatePattern = getString(R.string.need_permission_camera)
        val msg = String.format(templatePattern, getString(R.string.app_name))
        dialog.setMessage(msg)
        val activity = this
        dialog.setPositiveButton(R.string.ok) { dialog, which ->
            onCameraRationaleConfirmed(activity, dialog, which)
        }
        dialog.setNegativeButton(R.string.cancel) {
            dialog, which -> onCameraRationaleDismissed(dialog, which)
        }
        dialog.create().show()
        AppConfig.getSessionConfig().putSafe(action, afterPermissionAction)
    }

    /**
     * The result comes back in onRequestPermissionsResult under cameraPermissionRequestCode.
     */
    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(this, cameraPermissions, cameraPermissionRequestCode)
    }

    private fun requestAudioPermission() {
        ActivityCompat.requestPermissions(this, audioPermissions, audioPermissionRequestCode)
    }
}
