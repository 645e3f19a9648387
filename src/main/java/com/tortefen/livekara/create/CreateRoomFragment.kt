/*
 * A fragment that either creates a new live karaoke room or edits an existing one, working on the
 * single `room` object. `newInstance` decides the mode, `onActivityCreated` fills in defaults, and
 * `setupViews` binds the form to `room`; `validateAndRun` copies the form back into `room` before
 * any submit. When creating, the flow runs confirm dialog → `createRoom` → `ServerApi.updateRoom`
 * → `createOrUpdateRoom` (cover upload, moderator list) → `startLiveRoom` → `roomListener` →
 * `onLiveRoomResult` → `controller.createRoom`, and then `MyRoomActivity` opens. When editing, it
 * saves by handing `room` to the `onFinished` callback after an optional cover upload.
 * `room.modIds` holds the moderator ids and `room.members` their profiles, and `updateModUi`
 * redraws the moderator list from `room.members`.
 */
package com.tortefen.livekara.create

import app.accountlist.AccountRowBinder
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import app.callbacks.StatusCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tortefen.livekara.liveroom.MyRoomActivity
import com.tortefen.mykara.BaseApplication
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity
import app.effect2.EffectManagerFragment
import app.event.ValueHolder
import app.util2.AppHelper
import app.json.SafeJsonObject
import app.liveroom.RoomController
import app.model2.ActivityStore
import app.model2.ApiError
import app.model2.ApiPaths
import app.model2.BaseModel
import app.model2.Room
import app.model2.ServerApi
import app.model2.ServerApi2
import app.model2.UserProfile
import app.util.NetworkUtils
import org.greenrobot.eventbus.EventBus
import app.image.ResultCallback
import v9.AppConfig
import app.net.UploadHelper
import app.net.UploadListener
import app.util.ToastHelper
import app.util.ViewUtils
import java.util.Locale

class CreateRoomFragment : BaseFragment() {

    /**
     * Host callback, invoked with this fragment and either null (back pressed) or `room` (saved,
     * or marked deleted). When it is unset, the back button finishes the host activity instead.
     */
    private var onFinished: ((Any, Room?) -> Unit)? = null
    val logTag = "CreateRoom"

    /**
     * Set by `newInstance` in edit mode; in create mode `onActivityCreated` builds it with
     * defaults. Every form handler reads and writes this same instance.
     */
    lateinit var room: Room
    /**
     * True only when `newInstance` got no room. In that case the button shows the creation cost,
     * and the delete and auto-renew rows are hidden.
     */
    private var createMode = false
    /**
     * Local path of the cover chosen in `onActivityResult`. A non-empty value triggers an upload
     * in both flows, and the create button refuses to proceed without one.
     */
    private var coverPath: String? = null
    /**
     * Decides whether the "from camera" row appears in the photo sheet.
     */
    private var hasCamera = false
    /**
     * The create-room confirmation dialog, kept so that its own inflated buttons can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Pixels to push the scroll view down. The back and camera buttons are pulled up by the same
     * amount so that they stay in place on screen.
     */
    private var topOffset = 0
    /**
     * Compared with the request code in `onRequestPermissionsResult` to recognise the camera
     * request started by `requestCameraPermission`.
     */
    private val permissionRequestCode = 2004
    private var permissions = arrayOf(Manifest.permission.CAMERA)
    /**
     * Rebuilt on every `showPhotoSheet` call; the picker rows dismiss it after launching the
     * picker.
     */
    lateinit var bottomSheet: BottomSheetDialog
    /**
     * Count of profile fetches started by `loadModInfos` that have not answered yet; the moderator
     * list is redrawn when it reaches zero.
     */
    var pendingCount = 0
    /**
     * Attached by `startLiveRoom`. A successful login and an error both go to `onLiveRoomResult`,
     * where a null error means success.
     */
    private var roomListener: RoomController.RoomCallback = object : RoomController.RoomCallback {
        override fun onJoining() {}
        override fun onLoggedIn() {
            AppHelper.logErrorWithTag(logTag, "liveRoomDidConnected")
            onLiveRoomResult(null)
        }
        override fun onError(error: String?) {
            AppHelper.logErrorWithTag(logTag, "liveRoomDidDisconnectWithError: $error")
            onLiveRoomResult(error)
        }
        override fun onRoomDeleted(room: Room, results: SafeJsonObject) {}
    }

    fun setOnFinished(cb: (Any, Room?) -> Unit) {
        onFinished = cb
    }

    fun getOnFinished(): ((Any, Room?) -> Unit)? {
        return onFinished
    }

    fun setTopOffset(offset: Int) {
        topOffset = offset
    }

    /**
     * Needs the inflated view, so it relies on `onCreateView` having run. Defaults go on `room`
     * before `setupViews`, because `setupViews` reads those fields to fill the form.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hasCamera = requireActivity().packageManager.hasSystemFeature("android.hardware.camera.any") ||
                requireActivity().packageManager.hasSystemFeature("android.hardware.camera.front")
        // Only create mode reaches this, because edit mode receives its room from `newInstance`.
        // Defaults: one song registration per user, free activity on, and at most 5 moderators.
        if (!::room.isInitialized) {
            room = Room()
            room.diamonds = 10
            room.songRegMax = 1
            room.isFreeActivity = true
            room.maxMod = 5
        }
        if (topOffset > 0) {
            val main = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            main.topMargin = topOffset
            ViewUtils.findView(view, R.id.scrollView).layoutParams = main
            val backParams = ViewUtils.findView(view, R.id.btn_back).layoutParams as ConstraintLayout.LayoutParams
            // Worked example: at density 2, `dpToPx(35)` is 70, so a `topOffset` of 24 leaves a 46
            // px margin inside the shifted layout.
            backParams.topMargin = ViewUtils.dpToPx(35) - topOffset
            ViewUtils.findView(view, R.id.btn_back).layoutParams = backParams
            val cameraParams = ViewUtils.findView(view, R.id.btn_camera).layoutParams as ConstraintLayout.LayoutParams
            cameraParams.topMargin = ViewUtils.dpToPx(35) - topOffset
            ViewUtils.findView(view, R.id.btn_camera).layoutParams = cameraParams
        }
        setupViews()
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_room, group, false)
    }

    /**
     * 4053 is the request code that both callers pass to `showPhotoSheet`. The path comes from the
     * picker's cropped result first, then from the intent data URI, then from the action string
     * parsed as a URI. The image is only previewed here; it is uploaded on submit.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4053 && resultCode == Activity.RESULT_OK && data != null) {
            coverPath = ImagePickerActivity.PickerResult(data).getCroppedImagePath()
            if (coverPath == null) {
                data.data?.let { uri ->
                    coverPath = uri.path
                } ?: Uri.parse(data.action)?.let { uri ->
                    coverPath = uri.path
                }
            }
            val opt = RequestOptions.centerCropTransform()
            Glide.with(BaseApplication.getInstance())
                .load(coverPath)
                .apply(opt)
                .into(ViewUtils.findImageView(view, R.id.img_room_cover))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Accepts only a single granted result for the one CAMERA permission; a denial simply does
        // nothing.
        if (requestCode == permissionRequestCode && grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showPhotoSheet(4053)
        }
    }

    /**
     * Runs after the server accepts `updateRoom` with the active state. It makes sure a
     * `RoomController` exists, storing a new one in the session config under "live_room" when none
     * is found.
     */
    private fun createOrUpdateRoom() {
        var controller = AppConfig.getLiveRoomController()
        if (controller == null) {
            controller = RoomController()
            AppConfig.getSessionConfig().putSafe(controller, "live_room")
        }

        // Every current member profile is sent as a moderator id.
        val ids = ArrayList<Long>()
        for (member in room.members) {
            ids.add(member.id)
        }
        // The cover upload is not awaited: its result is only logged and never holds back entering
        // the room.
        if (!AppHelper.isEmptyOrNull(coverPath)) {
            UploadHelper.uploadLiveRoomImage(AppConfig.getCurrentProfile(), room.id, coverPath, object : UploadListener {
                override fun onProgress(requestId: Int, cur: Long, max: Long) {}
                override fun onError(requestId: Int, reason: String?) {
                    AppHelper.log("upload Room Cover Failed")
                }

                override fun onSuccess(response: Int, result: String?) {
                    AppHelper.log("upload Room Cover Success")
                }
            })
        }

        // With moderators, the room is entered only after `setRoomMods` reports a null result. A
        // non-null result is shown as an error and loading is hidden. With no moderators, the room
        // is entered straight away.
        if (ids.size > 0) {
            AppHelper.log("list Mod size = " + ids.size)
            ServerApi.setRoomMods(requireActivity(), room, ids, object : StatusCallback {
                override fun onStatus(id: Int, res: String?) {
                    AppHelper.log("setMods onActionCompleted = $res")
                    if (res == null) {
                        startLiveRoom(controller)
                    } else {
                        hideLoading()
                        ToastHelper.showErrorToast(requireActivity(), res)
                    }
                }
            })
        } else {
            startLiveRoom(controller)
        }
    }

    /**
     * Both rows open `ImagePickerActivity` in crop mode with an 18:9 aspect ratio and 1024×512
     * output. They differ only in `EXTRA_TYPE_PICKER` (2 for the camera row, 1 for the library
     * row). The chosen image comes back to `onActivityResult` under `requestId`.
     */
    private fun showPhotoSheet(requestId: Int) {
        bottomSheet = BottomSheetDialog(requireContext(), R.style.SheetDialog)
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.menu_take_photo_gift, null)
        if (!hasCamera) {
            view.findViewById<View>(R.id.lnFromCamera)!!.setVisibility(View.GONE)
        }
        view.findViewById<View>(R.id.lnFromCamera)!!.setOnClickListener {
            val intent = Intent(activity, ImagePickerActivity::class.java)
            intent.putExtra("EXTRA_TYPE_PICKER", 2)
            intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP)
            intent.putExtra("aspectX", 18)
            intent.putExtra("aspectY", 9)
            intent.putExtra("outputX", 1024)
            intent.putExtra("outputY", 512)
            startActivityForResult(intent, requestId)
            bottomSheet.dismiss()
        }
        view.findViewById<View>(R.id.lnFromLib)!!.setOnClickListener {
            val intent = Intent(activity, ImagePickerActivity::class.java)
            intent.putExtra("EXTRA_TYPE_PICKER", 1)
            intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP)
            intent.putExtra("aspectX", 18)
            intent.putExtra("aspectY", 9)
            intent.putExtra("outputX", 1024)
            intent.putExtra("outputY", 512)
            startActivityForResult(intent, requestId)
            bottomSheet.dismiss()
        }
        bottomSheet.setContentView(view)
        bottomSheet.show()
    }

    /**
     * The CAMERA permission is required before the sheet opens, even for the library option.
     * Without it, the request is made and `onRequestPermissionsResult` opens the sheet once it is
     * granted.
     */
    private fun openCameraOrPicker() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showPhotoSheet(4053)
        } else {
            requestCameraPermission(permissionRequestCode)
        }
    }

    /**
     * The moderator section is shown only while the room-operate switch is off, and
     * `mode_container` is rebuilt from empty on every call. Passing true lets `loadModInfos` add
     * cached profiles and start fetches for missing ones. Fetches that complete call back here
     * with false, so they do not start a second round.
     */
    private fun updateModUi(loadMissingProfiles: Boolean) {
        if (!ViewUtils.findCheckBox(view, R.id.btn_switch_room_operate).isChecked()) {
            ViewUtils.findTextView(view, R.id.tv_verify_song_des).setText(getString(R.string.verify_song_des_on))
            ViewUtils.findView(view, R.id.view_mod_room).visibility = View.VISIBLE
            ViewUtils.findView(view, R.id.mode_container).visibility = View.VISIBLE
            // `setChecked` notifies the listener that `setupViews` attaches only when the state
            // actually changes. That listener stores the state back into `room.modEnable`, so a
            // repeat call does not fire it again.
            ViewUtils.findCheckBox(view, R.id.btn_switch_mod_room).setChecked(room.modEnable)
            ViewUtils.findViewGroup(view, R.id.mode_container).removeAllViews()

            if (ViewUtils.findCheckBox(view, R.id.btn_switch_mod_room).isChecked()) {
                if (loadMissingProfiles) {
                    loadModInfos()
                }
                // Read after `loadModInfos`, so profiles it found in the cache are already drawn
                // in this pass.
                val list = room.members
                if (list != null) {
                    // Counts null entries too, so each row's index matches its position in
                    // `room.members`, which `confirmRemoveMod` relies on.
                    var index = 0
                    for (member in list) {
                        val item = member
                        if (item != null) {
                            val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_mod_room, ViewUtils.findViewGroup(view, R.id.mode_container), false)
                            AccountRowBinder(itemView, index).bind(item) { clickedIndex ->
                                confirmRemoveMod(clickedIndex)
                            }
                            ViewUtils.findViewGroup(view, R.id.mode_container).addView(itemView)
                        }
                        index++
                    }
                }
                // The "add" tile appears while there is room for more moderators: with `maxMod` 5,
                // three members show the tile and five do not.
                if (list == null || list.size < room.maxMod) {
                    val addView = LayoutInflater.from(requireContext()).inflate(R.layout.item_add_mod_room, ViewUtils.findViewGroup(view, R.id.mode_container), false)
                    addView.setOnClickListener {
                        showModSelector()
                    }
                    ViewUtils.findViewGroup(view, R.id.mode_container).addView(addView)
                }
            }
        } else {
            ViewUtils.findView(view, R.id.view_mod_room).visibility = View.GONE
            ViewUtils.findView(view, R.id.mode_container).visibility = View.GONE
            ViewUtils.findTextView(view, R.id.tv_verify_song_des).setText(getString(R.string.verify_song_des))
        }
    }

    /**
     * For each id in `modIds` without a matching member, a profile cached in `ActivityStore` is
     * appended directly. Otherwise a placeholder holding only the id is stored and refreshed from
     * the server. Each answer, failed or not, lowers `pendingCount`, and the last one schedules a
     * redraw, so a single failure cannot block it.
     */
    private fun loadModInfos() {
        pendingCount = 0
        for (modId in room.modIds) {
            var found = false
            for (member in room.members) {
                if (modId != null && member.id == modId) {
                    found = true
                    break
                }
            }
            if (!found) {
                var cachedMember = ActivityStore.findById(modId!!)
                if (cachedMember == null) {
                    cachedMember = UserProfile()
                    cachedMember.id = modId
                    ActivityStore.addEntry(cachedMember, true)
                    pendingCount++
                    ServerApi2.refreshUserInfo(requireActivity(), cachedMember, object : ServerApi2.ItemListCallback3 {
                        override fun onItemList(response: BaseModel?, error: String?) {
                            if (error == null) {
                                // Reads the store again by id to pick up the entry that
                                // `refreshUserInfo` filled in.
                                val freshMember: UserProfile = ActivityStore.findById(modId)!!
                                updateMember(freshMember)
                                pendingCount--
                                if (pendingCount <= 0) {
                                    postModRefresh()
                                }
                            } else {
                                pendingCount--
                                if (pendingCount <= 0) {
                                    postModRefresh()
                                }
                            }
                        }
                    })
                } else {
                    updateMember(cachedMember)
                }
            }
        }
    }

    /**
     * Appends only when no member already has that id, which keeps `room.members` unique by id.
     */
    private fun updateMember(member: UserProfile) {
        var isDuplicate = false
        for (existing in room.members) {
            if (existing.id == member.id) {
                isDuplicate = true
                break
            }
        }
        if (!isDuplicate) {
            room.members.add(member)
        }
    }

    /**
     * Fetch callbacks may arrive off the main thread, so the redraw is posted to the UI thread. It
     * is skipped when the fragment has no activity.
     */
    private fun postModRefresh() {
        activity?.runOnUiThread { refreshModListOnUi() }
    }

    private fun refreshModListOnUi() {
        updateModUi(false)
    }

    /**
     * Merges the ids returned by `AddModDialog` into `room.modIds` without duplicates, then
     * redraws with fetching on. For example, `[7, 9]` merged with `[9, 12]` gives `[7, 9, 12]`.
     */
    private fun showModSelector() {
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        AddModDialog.newInstance(activity, room, createMode) { result ->
            val modIds = room.modIds
            for (sourceId in result) {
                var duplicate = false
                for (targetId in modIds) {
                    if (sourceId == targetId) {
                        duplicate = true
                        break
                    }
                }
                if (!duplicate) {
                    modIds.add(sourceId)
                }
            }
            updateModUi(true)
        }.show(transaction, "add_mod")
    }

    /**
     * Reached only from the create button when no cover has been picked; OK goes straight into
     * picking a photo.
     */
    private fun showNoCoverDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(R.string.no_cover_room_error)
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            openCameraOrPicker()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> }
        builder.show()
    }

    private fun openRoomEffect() {
        val fragment = EffectManagerFragment.create()
        // Extra loading in the effects screen is enabled only when the current profile owns this
        // room.
        fragment.loadMore = AppConfig.getCurrentProfile().isCurrentRoomOwner(room)
        pushFragment(fragment, true)
    }

    private fun startLiveRoom(controller: RoomController) {
        controller.setRoomCallback(roomListener)
        var url = room.url
        url = url!!.replace("rtsp", "rtmp")
        controller.enterRoom(activity, url)
    }

    /**
     * Copies the form into `room` field by field and stops at the first invalid value, hiding
     * loading and showing a toast; `onValid` runs synchronously only when everything passes. The
     * name and description are written to `room` before their checks, so a failed check still
     * leaves those fields changed.
     */
    private fun validateAndRun(onValid: () -> Unit) {
        // Trimmed and upper-cased in the default locale, so " my room " is stored as "MY ROOM".
        val name = ViewUtils.findEditText(view, R.id.edt_room_title).text.toString().trim().uppercase(Locale.getDefault())
        room.name = name
        if (name.isBlank()) {
            hideLoading()
            ToastHelper.showErrorToast(requireActivity(), getString(R.string.name_room_invalid))
            return
        }
        val desc = ViewUtils.findEditText(view, R.id.edt_room_description).text.toString().trim()
        room.description = desc
        if (desc.isBlank()) {
            hideLoading()
            ToastHelper.showErrorToast(requireActivity(), getString(R.string.description_room_invalid))
            return
        }
        room.isSelfie = ViewUtils.findCheckBox(view, R.id.btn_switch_selfie).isChecked()
        if (ViewUtils.findCheckBox(view, R.id.btn_switch_private).isChecked()) {
            room.password = ViewUtils.findEditText(view, R.id.edt_password).text.toString()
            // A private room needs a password of exactly 4 characters: "123" and "12345" fail,
            // "1234" passes. Public rooms store an empty string.
            if (room.password!!.length != 4) {
                hideLoading()
                ToastHelper.showErrorToast(requireActivity(), getString(R.string.password_room_invalid))
                return
            }
        } else {
            room.password = ""
        }
        room.isFreeActivity = ViewUtils.findCheckBox(view, R.id.btn_switch_room_operate).isChecked()
        room.isCheckSong = ViewUtils.findCheckBox(view, R.id.btn_switch_verify_song).isChecked()
        room.modEnable = ViewUtils.findCheckBox(view, R.id.btn_switch_mod_room).isChecked()
        // A thumbnail URL is derived only when a new cover was picked and the room already has a
        // positive id. Otherwise the thumbnail is left untouched.
        if (!AppHelper.isEmptyOrNull(coverPath) && room.id > 0) {
            room.thumbnail = UploadHelper.getLiveRoomUrl(room.id)
        }
        onValid()
    }

    /**
     * Listeners are attached before the edit-mode `setChecked` calls, so switching privacy on also
     * reveals the password field. The password field is hidden first and shown again only through
     * that listener.
     */
    private fun setupViews() {
        ViewUtils.findView(view, R.id.btn_back).setOnClickListener {
            if (onFinished != null) {
                onFinished?.invoke(this, null)
            } else {
                requireActivity().finish()
                requireActivity().overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom)
            }
        }

        if (createMode) {
            ViewUtils.findView(view, R.id.btn_camera).visibility = View.VISIBLE
            ViewUtils.findView(view, R.id.btn_camera).setOnClickListener { openCameraOrPicker() }
        } else {
            ViewUtils.findView(view, R.id.btn_camera).visibility = View.VISIBLE
            ViewUtils.findView(view, R.id.btn_camera).setOnClickListener { openCameraOrPicker() }
        }

        if (room.isSelfie) {
            ViewUtils.findTextView(view, R.id.tv_func_selfie_des).setText(getString(R.string.allow_turn_on_camera))
            ViewUtils.findCheckBox(view, R.id.btn_switch_selfie).setChecked(true)
        } else {
            ViewUtils.findTextView(view, R.id.tv_func_selfie_des).setText(getString(R.string.allow_turn_on_camera_disabled))
            ViewUtils.findCheckBox(view, R.id.btn_switch_selfie).setChecked(false)
        }

        ViewUtils.findCheckBox(view, R.id.btn_switch_selfie).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                ViewUtils.findTextView(view, R.id.tv_func_selfie_des).setText(getString(R.string.allow_turn_on_camera))
            } else {
                ViewUtils.findTextView(view, R.id.tv_func_selfie_des).setText(getString(R.string.allow_turn_on_camera_disabled))
            }
        }

        ViewUtils.findCheckBox(view, R.id.btn_switch_private).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                ViewUtils.findView(view, R.id.view_input_pass_room).visibility = View.VISIBLE
                ViewUtils.findTextView(view, R.id.tv_func_private_des).setText(getString(R.string.function_private_des_on))
            } else {
                ViewUtils.findView(view, R.id.view_input_pass_room).visibility = View.GONE
                ViewUtils.findTextView(view, R.id.tv_func_private_des).setText(getString(R.string.function_private_des))
            }
        }
        ViewUtils.findView(view, R.id.view_input_pass_room).visibility = View.GONE

        ViewUtils.findCheckBox(view, R.id.btn_switch_room_operate).setOnCheckedChangeListener { buttonView, isChecked ->
            updateRoomOperateUi(isChecked)
        }
        // Applies the stored flag after the listener exists; `updateRoomOperateUi` also redraws
        // the moderator section.
        updateRoomOperateUi(room.isFreeActivity)

        // Hidden here after the call above; edit mode calls `updateRoomOperateUi` again further
        // down, which shows it again when the room is not free.
        ViewUtils.findView(view, R.id.view_verify_song).visibility = View.GONE

        selectNumberButton(room.songRegMax)

        ViewUtils.findView(view, R.id.btn_number_1).setOnClickListener { selectNumberButton(1) }
        ViewUtils.findView(view, R.id.btn_number_2).setOnClickListener { selectNumberButton(2) }
        ViewUtils.findView(view, R.id.btn_number_3).setOnClickListener { selectNumberButton(3) }

        // The step comes from config (default 2), and `updateRoomCost` enforces the floor. For
        // example, with base 4 and cost 4, minus gives 2, which is clamped back to 4; plus gives
        // 6.
        updateRoomCost(room.diamondsJoin)
        val youBe = AppConfig.getLiveRoomConfig().readIntOr("PlayJoinSpace", 2)
        ViewUtils.findView(view, R.id.btn_minus).setOnClickListener { updateRoomCost(room.diamondsJoin - youBe) }
        ViewUtils.findView(view, R.id.btn_plus).setOnClickListener { updateRoomCost(room.diamondsJoin + youBe) }

        if (!createMode) {
            ViewUtils.findEditText(view, R.id.edt_room_title).setText(room.name)
            ViewUtils.findEditText(view, R.id.edt_room_description).setText(room.description)
            if (room.thumbnail != null && !room.thumbnail!!.isEmpty()) {
                // Using `thumbnailVersion` as the Glide signature makes a new version reload the
                // image even when the URL is the same.
                val opt = RequestOptions().placeholder(R.drawable.room_cover_default).signature(ObjectKey(room.thumbnailVersion))
                Glide.with(requireContext()).load(room.thumbnail).apply(opt).into(ViewUtils.findImageView(view, R.id.img_room_cover))
            }
            if (room.password != null && !room.password!!.isEmpty()) {
                ViewUtils.findCheckBox(view, R.id.btn_switch_private).setChecked(true)
                ViewUtils.findTextView(view, R.id.tv_func_private_des).setText(getString(R.string.function_private_des_on))
                ViewUtils.findEditText(view, R.id.edt_password).setText(room.password)
            } else {
                ViewUtils.findCheckBox(view, R.id.btn_switch_private).setChecked(false)
                ViewUtils.findTextView(view, R.id.tv_func_private_des).setText(getString(R.string.function_private_des))
            }
            updateRoomOperateUi(room.isFreeActivity)
            ViewUtils.findTextView(view, R.id.btn_create_new_room).setText(getString(R.string.save))
            ViewUtils.findView(view, R.id.btn_create_new_room).setOnClickListener {
                // These checks run before the confirmation dialog appears. `validateAndRun`
                // repeats them, together with the remaining fields, once OK is pressed.
                val title = ViewUtils.findEditText(view, R.id.edt_room_title).text.toString().trim()
                if (title.isBlank()) {
                    ToastHelper.showErrorToast(requireActivity(), getString(R.string.no_title_room_error))
                    return@setOnClickListener
                }
                val description = ViewUtils.findEditText(view, R.id.edt_room_description).text.toString().trim()
                if (description.isBlank()) {
                    hideLoading()
                    ToastHelper.showErrorToast(requireActivity(), getString(R.string.description_room_invalid))
                    return@setOnClickListener
                }
                if (ViewUtils.findCheckBox(view, R.id.btn_switch_private).isChecked()
                    && ViewUtils.findEditText(view, R.id.edt_password).text.toString().length != 4) {
                    hideLoading()
                    ToastHelper.showErrorToast(requireActivity(), getString(R.string.password_room_invalid))
                    return@setOnClickListener
                }
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle(R.string.warning)
                builder.setMessage(R.string.room_edit_confirm)
                builder.setPositiveButton(R.string.ok) { dialog, which ->
                    if (AppConfig.getLiveRoomController() != null) {
                        showLoading()
                        validateAndRun {
                            if (!AppHelper.isEmptyOrNull(coverPath)) {
                                UploadHelper.uploadLiveRoomImage(AppConfig.getCurrentProfile(), room.id, coverPath, object : UploadListener {
                                    override fun onProgress(requestId: Int, cur: Long, max: Long) {}
                                    override fun onError(requestId: Int, reason: String?) {
                                        AppHelper.log("upload Room Cover Failed")
                                    }

                                    override fun onSuccess(response: Int, result: String?) {
                                        AppHelper.log("upload Room Cover Success")
                                    }
                                })
                            }
                            // Hands the edited room to the host without waiting for the cover
                            // upload.
                            requireActivity().runOnUiThread {
                                hideLoading()
                                onFinished?.invoke(this, room)
                            }
                        }
                    }
                }
                builder.setNegativeButton(R.string.cancel) { dialog, which -> }
                builder.show()
            }
            ViewUtils.findView(view, R.id.view_delete_room).visibility = View.VISIBLE
            ViewUtils.findView(view, R.id.btn_delete_room).setOnClickListener { showDeleteRoomDialog() }
            // Replaces the members with the server's list, so the moderator rows reflect the
            // stored room.
            loadMods()
        } else {
            // In create mode the button shows the `PayCreateRoom` price.
            val costText = String.format(getString(R.string.create_new_room_cost), AppConfig.getLiveRoomConfig().readInt("PayCreateRoom"))
            ViewUtils.findTextView(view, R.id.btn_create_new_room).text = costText
            ViewUtils.findView(view, R.id.btn_create_new_room).setOnClickListener {
                // Cover first: without it the user is sent to pick one before any text field is
                // checked.
                if (coverPath == null || coverPath!!.isBlank()) {
                    showNoCoverDialog()
                    return@setOnClickListener
                }
                val title = ViewUtils.findEditText(view, R.id.edt_room_title).text.toString().trim()
                if (title.isBlank()) {
                    ToastHelper.showErrorToast(requireActivity(), getString(R.string.no_title_room_error))
                    return@setOnClickListener
                }
                val description = ViewUtils.findEditText(view, R.id.edt_room_description).text.toString().trim()
                if (description.isBlank()) {
                    hideLoading()
                    ToastHelper.showErrorToast(requireActivity(), getString(R.string.description_room_invalid))
                    return@setOnClickListener
                }
                if (ViewUtils.findCheckBox(view, R.id.btn_switch_private).isChecked()) {
                    val password = ViewUtils.findEditText(view, R.id.edt_password).text.toString()
                    if (password.length != 4) {
                        hideLoading()
                        ToastHelper.showErrorToast(requireActivity(), getString(R.string.password_room_invalid))
                        return@setOnClickListener
                    }
                }
                showCreateRoomDialog()
            }
            ViewUtils.findView(view, R.id.view_delete_room).visibility = View.GONE
        }
        val num = AppConfig.getLiveRoomConfig().readIntOr("MaxMemberPerRoom", 10)
        // Shows one more than `MaxMemberPerRoom`, for example 11 with the default of 10.
        ViewUtils.findTextView(view, R.id.tv_room_full_fee_des).text = String.format(getString(R.string.room_full_fee_des), num + 1)
        // Only switching on changes the text here; switching off leaves the description as it was.
        ViewUtils.findCheckBox(view, R.id.btn_switch_verify_song).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                ViewUtils.findTextView(view, R.id.tv_verify_song_des).setText(getString(R.string.verify_song_des_on))
            }
        }
        ViewUtils.findCheckBox(view, R.id.btn_switch_mod_room).setOnCheckedChangeListener { buttonView, isChecked ->
            room.modEnable = ViewUtils.findCheckBox(view, R.id.btn_switch_mod_room).isChecked()
            updateModUi(true)
        }
        updateModUi(true)
        ViewUtils.findView(view, R.id.btn_room_effect).setOnClickListener { openRoomEffect() }
        if (createMode) {
            ViewUtils.findView(view, R.id.view_autorenew).visibility = View.GONE
        } else {
            ViewUtils.findView(view, R.id.view_autorenew).visibility = View.VISIBLE
        }
        // Mirrors `room.isAutoRenewal`. In create mode the row is hidden and `createRoom`
        // overwrites the value.
        ViewUtils.findCheckBox(view, R.id.btn_switch_autorenew).isChecked = room.isAutoRenewal
        ViewUtils.findCheckBox(view, R.id.btn_switch_autorenew).setOnCheckedChangeListener { buttonView, isChecked -> room.isAutoRenewal = buttonView.isChecked }
    }

    /**
     * True means free activity: song verification is switched off and hidden. False restores the
     * verify switch from `room.isCheckSong` and shows it. It ends by redrawing moderators because
     * that section depends on this switch. Setting the switch from inside its own listener does
     * not re-enter, since the state already matches.
     */
    private fun updateRoomOperateUi(isChecked: Boolean) {
        room.isFreeActivity = isChecked
        if (room.isFreeActivity) {
            ViewUtils.findCheckBox(view, R.id.btn_switch_room_operate).setChecked(true)
            ViewUtils.findCheckBox(view, R.id.btn_switch_verify_song).setChecked(false)
            ViewUtils.findView(view, R.id.view_verify_song).visibility = View.GONE
            ViewUtils.findTextView(view, R.id.tv_room_operate_free_des).setText(getString(R.string.room_operate_free_des_on))
            ViewUtils.findTextView(view, R.id.tv_verify_song_des).setText(getString(R.string.verify_song_des))
        } else {
            ViewUtils.findCheckBox(view, R.id.btn_switch_room_operate).setChecked(false)
            ViewUtils.findCheckBox(view, R.id.btn_switch_verify_song).setChecked(room.isCheckSong)
            if (ViewUtils.findCheckBox(view, R.id.btn_switch_verify_song).isChecked()) {
                ViewUtils.findTextView(view, R.id.tv_verify_song_des).setText(getString(R.string.verify_song_des_on))
            } else {
                ViewUtils.findTextView(view, R.id.tv_verify_song_des).setText(getString(R.string.verify_song_des))
            }
            ViewUtils.findView(view, R.id.view_verify_song).visibility = View.VISIBLE
            ViewUtils.findTextView(view, R.id.tv_room_operate_free_des).setText(getString(R.string.room_operate_free_des))
        }
        updateModUi(true)
    }

    /**
     * Clears all three buttons, then selects one. Any value other than 1 or 2 falls to 3, so 0 or
     * 5 both store `songRegMax` = 3.
     */
    private fun selectNumberButton(numberBtnClick: Int) {
        val selectedColor = Color.rgb(255, 0, 0)
        val normalColor = Color.rgb(0, 0, 0)
        ViewUtils.findView(view, R.id.btn_number_1).setSelected(false)
        ViewUtils.findTextView(view, R.id.btn_number_2).setSelected(false)
        ViewUtils.findTextView(view, R.id.btn_number_3).setSelected(false)
        when (numberBtnClick) {
            1 -> {
                room.songRegMax = 1
                ViewUtils.findView(view, R.id.btn_number_1).setSelected(true)
            }
            2 -> {
                room.songRegMax = 2
                ViewUtils.findView(view, R.id.btn_number_2).setSelected(true)
            }
            else -> {
                room.songRegMax = 3
                ViewUtils.findView(view, R.id.btn_number_3).setSelected(true)
            }
        }
    }

    /**
     * Floors the join cost at `PayJoinBase` (default 4) and disables minus at that floor. For
     * example, `q`=6 is kept with minus enabled, while `q`=2 becomes 4 with minus disabled.
     */
    private fun updateRoomCost(q: Int) {
        val w = AppConfig.getLiveRoomConfig().readIntOr("PayJoinBase", 4)
        room.diamondsJoin = q
        if (room.diamondsJoin <= w) {
            room.diamondsJoin = w
            ViewUtils.findView(view, R.id.btn_minus).isEnabled = false
        } else {
            ViewUtils.findView(view, R.id.btn_minus).isEnabled = true
        }
        ViewUtils.findTextView(view, R.id.tv_room_cost).text = "" + room.diamondsJoin
    }

    /**
     * Runs only when the network is connected; offline, the current members stay. On success the
     * member list is replaced and redrawn without fetching, because the server list already holds
     * full profiles.
     */
    private fun loadMods() {
        val appContext: Context = requireContext()
        if (NetworkUtils.isConnected(appContext)) {
            ServerApi.loadRoomMembers(requireActivity(), room, object : ServerApi.ObjectCallback {
                override fun onSuccess(id: Int, response: Any?) {
                    val members = response as MutableList<UserProfile>
                    room.members.clear()
                    room.members.addAll(members)
                    updateModUi(false)
                }

                override fun onError(id: Int, error: String?) {
                    ToastHelper.showErrorToast(requireActivity(), error)
                }
            })
        }
    }

    /**
     * Deletion here only sets `isDeleted` and passes the room to `onFinished`; the callback's
     * receiver acts on it.
     */
    private fun showDeleteRoomDialog() {
        AlertDialog.Builder(requireContext()).setMessage(R.string.dialog_delete_room_mess)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { dialog, which ->
                hideLoading()
                room.isDeleted = true
                onFinished?.invoke(this, room)
            }.create().show()
    }

    /**
     * The auto-renew toggle starts selected, but confirm honours it only when
     * `AppConfig.isAutoRenewRoom()` is true; otherwise it creates without renewal.
     */
    private fun showCreateRoomDialog() {
        val builder = AlertDialog.Builder(requireContext(), R.style.ReportDialogTheme)
        val temp = getString(R.string.dialog_create_room_mess)
        val message = String.format(temp, AppConfig.getLiveRoomConfig().readInt("PayCreateRoom"))

        val inflate = LayoutInflater.from(getContext()).inflate(R.layout.create_new_room_dialog, null)
        val tvMess = inflate.findViewById<TextView>(R.id.tv_create_room_mess)!!
        tvMess.text = message
        val btnCheck = inflate.findViewById<View>(R.id.cb_auto_renew)!!
        btnCheck.isSelected = true
        btnCheck.setOnClickListener {
            btnCheck.isSelected = !btnCheck.isSelected
        }
        inflate.findViewById<View>(R.id.btn_cancel)!!.setOnClickListener { dialog?.dismiss() }
        inflate.findViewById<View>(R.id.btn_confirm)!!.setOnClickListener {
            dialog?.dismiss()
            val isAutoRenew = if (AppConfig.isAutoRenewRoom()) btnCheck.isSelected else false
            createRoom(isAutoRenew)
        }
        builder.setView(inflate)
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Loading stays visible along the success path until `onLiveRoomResult` hides it. The create
     * and renewal prices come from config (default 100 each). `updateRoom`'s id selects the
     * branch: the active state continues to `createOrUpdateRoom`, the limit state reports too few
     * diamonds, and anything else shows the response string or a generic connection error.
     */
    private fun createRoom(isAutoRenew: Boolean) {
        room.isAutoRenewal = isAutoRenew
        showLoading()
        validateAndRun {
            room.diamondsCreate = AppConfig.getLiveRoomConfig().readIntOr("PayCreateRoom", 100)
            room.diamondsRenewal = AppConfig.getLiveRoomConfig().readIntOr("RenewalRoom", 100)
            ServerApi.updateRoom(activity, room, room.diamondsCreate, object : ServerApi.ObjectCallback {
                override fun onSuccess(id: Int, response: Any?) {
                    if (id == ApiPaths.stateActive) {
                        createOrUpdateRoom()
                    } else if (id == ApiPaths.stateLimit) {
                        hideLoading()
                        ToastHelper.showErrorToast(activity, getString(R.string.room_create_error_not_enough_diamonds))
                        onCreateFailed()
                    } else {
                        hideLoading()
                        if (response is String) {
                            ToastHelper.showErrorToast(activity, response)
                        } else {
                            ToastHelper.showErrorToast(activity, getString(R.string.err_cannot_connect_server))
                        }
                    }
                }

                override fun onError(id: Int, error: String?) {
                    hideLoading()
                    ToastHelper.showErrorToast(activity, error)
                }
            })
        }
    }

    fun onCreateFailed() {
    }

    /**
     * `memberIndex` comes from the row binder and matches the position in `room.members`; an
     * out-of-range index is ignored. On confirm, the entry is read again, removed from both
     * `modIds` and `members`, and the list redrawn without fetching; any exception is only
     * printed.
     */
    private fun confirmRemoveMod(memberIndex: Int) {
        if (memberIndex >= room.members.size) {
            return
        }
        val modToRemove = room.members.get(memberIndex)
        val mess = String.format(getString(R.string.dialog_remove_mod_mess), modToRemove.username)
        AlertDialog.Builder(requireContext()).setMessage(mess)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { dialog, which ->
                try {
                    val m = room.members.get(memberIndex)
                    room.modIds.remove(m.id)
                    room.members.remove(m)
                    updateModUi(false)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }.create().show()
    }

    /**
     * Called from `roomListener`. An error just hides loading and shows a toast. Success asks the
     * controller to create the room. If the user then has `myRoom`, an event is posted and
     * `MyRoomActivity` opens with it before this activity closes. Otherwise the controller is
     * destroyed, its "live_room" session entry is removed, and the activity closes.
     */
    private fun onLiveRoomResult(error: String?) {
        if (error != null) {
            hideLoading()
            ToastHelper.showErrorToast(activity, error)
        } else {
            val controller = AppConfig.getLiveRoomController()
            controller.createRoom(room, object : ResultCallback {
                override fun onLoaded(error: ApiError?) {
                    hideLoading()
                    if (error == null) {
                        val currentController = AppConfig.getLiveRoomController()
                        if (AppConfig.getCurrentProfile().user.myRoom != null) {
                            EventBus.getDefault().post(ValueHolder(55, null))
                            val roomIntent = Intent(activity, MyRoomActivity::class.java)
                            roomIntent.putExtra("room", AppConfig.getCurrentProfile().user.myRoom.toString())
                            roomIntent.putExtra("myroom", true)
                            startActivity(roomIntent)
                            activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.hold)
                            requireActivity().finish()
                        } else {
                            currentController.destroy()
                            AppConfig.getSessionConfig().remove("live_room")
                            requireActivity().finish()
                            requireActivity().overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom)
                        }
                    } else {
                        ToastHelper.showErrorToast(activity, error.errorMessage)
                    }
                }
            })
        }
    }

    private fun requestCameraPermission(requestCode: Int) {
        // The fragment's `requestPermissions` is used so that the answer comes back to this
        // fragment's `onRequestPermissionsResult`.
        requestPermissions(permissions, requestCode)
    }

    companion object {
        /**
         * A non-null room means edit mode on that instance. Null means create mode, and
         * `onActivityCreated` supplies a default room.
         */
        fun newInstance(room: Room?): CreateRoomFragment {
            val fragment = CreateRoomFragment()
            if (room != null) {
                fragment.room = room
                fragment.createMode = false
            } else {
                fragment.createMode = true
            }
            return fragment
        }
    }
}
