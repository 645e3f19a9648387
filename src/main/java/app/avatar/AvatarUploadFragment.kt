/*
 * Lets the user arrange profile photos in a grid, add cropped pictures, and push the set to the
 * server. Save copies the adapter list into photos and runs a chain: uploadPending starts the
 * first waiting item, uploadNewPhoto sends its full image, uploadFile sends the thumbnail, and
 * each success calls uploadPending again. Once nothing waits and nothing has failed,
 * uploadAllPhotos sends the ordered URL list, and deletePendingPhotos removes loaded files the
 * profile no longer lists, one at a time. The cancelled flag, the photos snapshot and the
 * disposables container tie these steps together, and a failure pauses the chain behind a dialog.
 */
package app.avatar

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import app.event.ValueHolder
import app.logging.Logger2
import app.model2.BaseModel
import app.model2.ServerApi
import app.model2.ServerApi2
import app.model2.SessionManager
import app.net.DeleteCallback
import app.net.UploadHelper
import app.net.UploadListener
import app.util.NetworkUtils
import v9.AppConfig
import app.util.DragSwipeCallback
import app.util.ToastHelper
import app.util2.AppHelper
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.BaseActivity
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity
import org.greenrobot.eventbus.EventBus
import photoviewer.PhotoPagerView

// Photo states: 0 waiting, 1 uploading, 2 full image uploaded, 3 full image upload failed,
// 4 thumbnail uploaded, 5 thumbnail upload failed, 6 already on the server
class AvatarUploadFragment : BaseFragment() {
    companion object {
        /**
         * Request code used both by the menu opened after a permission grant and by a direct menu
         * open, and matched in onActivityResult; both picker rows of the menu launch with it.
         */
        const val PICKER_REQUEST_CODE = 4053
    }

    /**
     * Set once in setupViews from the camera or front-camera system feature; the camera row of the
     * source menu only launches the picker when it is true.
     */
    private var hasCamera = false
    /**
     * Checked by uploadPending and by the full-image upload callbacks. cancelUploads sets it, and
     * every save, retry and Ignore clears it so the chain can run again.
     */
    private var cancelled = false
    /**
     * Non-null only while the full-screen pager is attached to fullPhotoCover; the close button
     * detaches it and resets this to null.
     */
    private var fullPhotoPreview: PhotoPagerView? = null

    private lateinit var mAdapter: AvatarAdapter
    private var cameraPath: String? = null
    /**
     * Kept apart from PICKER_REQUEST_CODE so onRequestPermissionsResult can tell the camera
     * permission reply apart.
     */
    private val cameraPermissionRequestCode = 2004

    /**
     * Snapshot the upload chain walks: filled by loadPhotos, then replaced by the adapter items in
     * saveAvatar. Null entries stand for the add tile and every loop skips them through ?. checks.
     * It can differ from mAdapter.items, because picks only reach the adapter until the next save.
     */
    private val photos = ArrayList<AvatarItem?>()
    /**
     * URLs loaded from the profile; deletePendingPhotos drains this list, removing each entry as
     * its deletion starts.
     */
    private val photoPaths = ArrayList<String>()

    /**
     * Registered in onActivityCreated and unregistered by onBackPressed, so the activity routes
     * back presses here until the fragment releases them.
     */
    private val backListener = object : BaseActivity.BackPressHandler {
        override fun consumeBack(): Boolean {
            return onBackPressed()
        }
    }
    /**
     * Holds every upload and delete subscription; clearing it in onDestroy disposes them, so late
     * results no longer reach the adapter or open dialogs.
     */
    private val disposables: io.reactivex.disposables.CompositeDisposable =
        io.reactivex.disposables.CompositeDisposable()
    private var permissions: Array<String> = arrayOf(Manifest.permission.CAMERA)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(
            R.layout.fragment_upload_avatar,
            container,
            false
        )
    }

    /**
     * setupViews must run before loadPhotos, because it creates the lateinit mAdapter that
     * loadPhotos hands the initial list to.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionBar = findView(R.id.actionbar)
        var params =
            actionBar.layoutParams as ConstraintLayout.LayoutParams
        params.topMargin = 0
        actionBar.layoutParams = params
        (activity as BaseActivity).addBackPressHandler(backListener)
        setupViews()
        loadPhotos()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Proceeds only when exactly one result came back and it is granted; a denial leaves the
        // screen unchanged with no message.
        if (requestCode == cameraPermissionRequestCode && grantResults.size == 1 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // Permission granted: let the user pick the image source
            showImageSourceMenu(PICKER_REQUEST_CODE)
        }
    }

    /**
     * Opened when the user cancels the loading dialog during an upload. Yes stops the uploads and
     * releases the back handler; No leaves the chain running, with the loading dialog already
     * dismissed by the cancel.
     */
    private fun showCancelUploadDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.warning)
        builder.setMessage(R.string.confirm_cancel_upload)
        builder.setNegativeButton(
            R.string.no, null
        )
            .setPositiveButton(
                R.string.yes
            ) { dialog: DialogInterface?, which: Int ->
                cancelUploads()
                onBackPressed()
            }

        builder.create().show()
    }

    /**
     * Only PICKER_REQUEST_CODE with RESULT_OK and a non-null intent is handled; other request
     * codes fall through the when and are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when (requestCode) {
            PICKER_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK && intent != null) {
                // Path of the picked (cropped) image
                var resultPath = ImagePickerActivity.PickerResult(intent).croppedImagePath
                // Sources are tried in order: the cropped path from the picker result, then the
                // path of the intent's data URI, then the intent action parsed as a URI.
                if (resultPath == null) {
                    // Fall back to the intent's data, then its action
                    val data = intent.data
                    if (data != null) {
                        resultPath = data.path
                    } else {
                        val resultUri = Uri.parse(intent.action)

                        if (resultUri != null) resultPath = resultUri.path
                    }
                }

                cameraPath = resultPath

                // A null or empty path adds nothing; otherwise the path goes to the adapter, while
                // photos stays untouched until the next save.
                if (!resultPath.isNullOrEmpty()) {
                    mAdapter.addItem(resultPath)
                }
            }
        }
    }

    /**
     * position is the adapter position from the remove callback; nothing is removed unless the
     * user answers Yes.
     */
    private fun confirmRemovePhoto(position: Int) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.remove_avatar)
        builder.setMessage(R.string.confirm_delete_photo)
        builder.setNegativeButton(
            R.string.no, null
        )
            .setPositiveButton(
                R.string.yes
            ) { dialog: DialogInterface?, which: Int ->
                removePhotoAt(position)
            }

        builder.create().show()
    }

    /**
     * Builds the pager's list from adapter items, preferring the uploaded avatarPath and falling
     * back to the local sourcePath; the null add tile and items with neither path are left out.
     * The start index is the photo's position in the adapter list.
     */
    private fun showFullPhoto(photo: AvatarItem?) {
        var selectPos = mAdapter.items.indexOf(photo)

        val viewPager = findViewGroup(R.id.fullPhotoCover)

        val objList = ArrayList<String>()

        mAdapter.items.forEachIndexed { index, item ->
            if (item != null) {
                if (item.avatarPath.isNullOrBlank()) {
                    if (!item.sourcePath.isNullOrBlank()) objList.add(item.sourcePath!!)
                } else {
                    objList.add(item.avatarPath!!)
                }
            }
        }

        fullPhotoPreview = PhotoPagerView(
                selectPos,
                objList,
                activity
        )

        // Closing detaches the pager view, hides the cover and drops the reference, so the next
        // tap builds a fresh pager.
        fullPhotoPreview!!.view.findViewById<View>(R.id.buttonClose).setOnClickListener {
            viewPager.removeView(fullPhotoPreview!!.view)
            viewPager.visibility = View.GONE
            fullPhotoPreview = null
        }

        fullPhotoPreview!!.view.findViewById<View>(R.id.buttonSave).visibility = View.GONE

        viewPager.visibility = View.VISIBLE
        viewPager.addView(fullPhotoPreview!!.view)
    }

    /**
     * position is the photo's index in photos, which is why Ignore removes from photos by that
     * index but looks up the adapter index separately. Both buttons clear the cancelled flag and
     * resume the chain: Ignore drops the photo, and Retry sets it back to state 0 so uploadPending
     * can pick it up again.
     */
    private fun showUploadFailedDialog(photo: AvatarItem, position: Int) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.warning).setMessage(R.string.upload_failed_mess)

        builder.setNegativeButton(
            R.string.ignore
        ) { _, _ ->
            photos.removeAt(position)
            val adapterPos = mAdapter.items.indexOf(photo)
            if (adapterPos >= 0) {
                mAdapter.items.removeAt(adapterPos)
                mAdapter.notifyItemRemoved(adapterPos)
            }

            setCancelled(false)
            uploadPending()
        }.setPositiveButton(
            R.string.retry
        ) { _, _ ->
            photo.state = 0
            mAdapter.notifyItemChanged(position)
            setCancelled(false)
            uploadPending()
        }

        builder.create().show()
    }

    /**
     * Bottom sheet with camera, library and cancel rows. Each picker row dismisses the sheet at
     * once and launches the cropping picker 100 ms later on the main thread, asking for 1024 by
     * 1024 output; the camera row passes picker type 2 and the library row type 1.
     */
    private fun showImageSourceMenu(requestCode: Int) {
        val builder: com.orhanobut.dialogplus.ViewHolder =
            com.orhanobut.dialogplus.ViewHolder(R.layout.menu_take_photo_gift)
        val menu: com.orhanobut.dialogplus.DialogPlus = com.orhanobut.dialogplus.DialogPlus.newDialog(activity)
            .setContentHolder(builder)
            .setGravity(Gravity.BOTTOM)
            .setExpanded(false)
            .setCancelable(true)
            .create()

        menu.findViewById(R.id.lnFromCamera).setOnClickListener { v: View? ->
            Handler().postDelayed({
                // Without a camera feature the user only gets a toast and no activity starts.
                if (hasCamera) {
                    val intent = Intent(activity, ImagePickerActivity::class.java)
                    intent.putExtra("EXTRA_TYPE_PICKER", 2)
                    intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP)
                    intent.putExtra("outputX", 1024)
                    intent.putExtra("outputY", 1024)
                    startActivityForResult(intent, requestCode)
                } else {
                    ToastHelper.showSuccessToast(activity, "Your device doesn't have a camera!")
                }
            }, 100)
            menu.dismiss()
        }
        menu.findViewById(R.id.lnFromLib).setOnClickListener { v: View? ->
            Handler().postDelayed({
                val intent = Intent(activity, ImagePickerActivity::class.java)
                intent.putExtra("EXTRA_TYPE_PICKER", 1)
                intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP)
                intent.putExtra("outputX", 1024)
                intent.putExtra("outputY", 1024)
                startActivityForResult(intent, requestCode)
            }, 100)
            menu.dismiss()
        }
        menu.findViewById(R.id.lnCancel).setOnClickListener { v: View? ->
            menu.dismiss()
        }
        menu.show()
    }

    /**
     * One step of the upload chain. It returns at once when cancelled and shows a cancelable
     * loading dialog whose cancel asks whether to stop. Only the first photo in state 0 starts;
     * the rest wait until its success callbacks call back here. The server update runs only when
     * nothing waits and no photo is in state 3 or 5: states 4, 5, 6 stop here and leave the
     * failure dialog in charge.
     */
    private fun uploadPending() {
        if (isCancelled()) return
        val context = requireContext()
        if (NetworkUtils.isConnected(context)) {
            showLoading()
            loadingDialog.setCancelable(true)
            loadingDialog.setOnCancelListener { dialog: DialogInterface? ->
                showCancelUploadDialog()
            }

            var hasPending = false

            for (photo in photos) {
                if (photo?.state == 0) {
                    uploadNewPhoto(photo)
                    hasPending = true
                    break
                }
            }

            if (!hasPending && photos.none { it?.state == 5 || it?.state == 3 }) {
                uploadAllPhotos()
            }
        } else {
            // Offline, a toast is the only feedback, and the chain stays stopped until the user
            // saves or retries.
            ToastHelper.showSuccessToast(activity, getString(R.string.internet_offline))
        }
    }

    /**
     * Inserts full_ after the first slash: avatars/u1/a.jpg becomes avatars/full_u1/a.jpg. With no
     * slash indexOf yields -1, so the whole string gets the prefix: a.jpg becomes full_a.jpg.
     */
    private fun getFullPhotoPath(avatarUrl: String): String {
        val dividerPos = avatarUrl.indexOf("/")
        val originalPath = avatarUrl.substring(dividerPos + 1, avatarUrl.length)
        val resultPath = "full_$originalPath"

        return avatarUrl.substring(0, avatarUrl.indexOf("/") + 1).plus(resultPath)
    }

    /**
     * Handles one path per call: it takes the first loaded path the profile no longer lists,
     * deletes that file and then its full_ counterpart, and recurses from the subscriber once the
     * second delete reports. The call that finds nothing left dismisses the loading dialog. An
     * error signalled through the stream ends the series.
     */
    private fun deletePendingPhotos() {
        for (oldPhoto in photoPaths) {
            // Don't delete online photo
            if (AppConfig.currentProfile.user.photos.contains(oldPhoto)) continue

            // The inner stream is created only after the first delete emits, so the two deletes of
            // one photo run in sequence.
            var obs = io.reactivex.Flowable.create<String>({ emitter ->
                UploadHelper.deleteByUrl(oldPhoto, object : DeleteCallback {
                    override fun onDeleted(error: String?) {
                        if (error != null) {
                            Logger2.log("Delete Old File Fail")
                        } else {
                            Logger2.log("Delete Old File : $oldPhoto")
                        }

                        // onNext is sent whether or not the delete failed, so a failed delete is
                        // only logged and the series still moves on.
                        if (!emitter.isCancelled) emitter.onNext(oldPhoto)
                    }
                })
            }, io.reactivex.BackpressureStrategy.BUFFER).flatMap { old: String ->
                io.reactivex.Flowable.create<String>({ emitter ->
                    val fullPath = getFullPhotoPath(old)

                    UploadHelper.deleteByUrl(fullPath, object : DeleteCallback {
                        override fun onDeleted(error: String?) {
                            if (error != null) {
                                Logger2.log("Delete Old Full File Fail")
                            } else {
                                Logger2.log("Delete Old Full File : $oldPhoto")
                            }

                            if (!emitter.isCancelled) emitter.onNext(fullPath)
                        }
                    })
                }, io.reactivex.BackpressureStrategy.BUFFER)
            }

            obs = obs.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            val disposable = obs.subscribe({ result ->
                // Success
                Logger2.log("Delete photo success: $result")
                deletePendingPhotos()
            }, { throwable ->
                // Error
                Logger2.log("Delete photo failed " + throwable.message)
            })

            // The path leaves photoPaths right after subscribing, so when the subscriber recurses,
            // the loop starts from the next remaining path.
            addDisposable(disposable)

            // One deletion at a time; the next one starts when this one succeeds
            photoPaths.remove(oldPhoto)
            return
        }

        // Reached only when no remaining path needs deleting.
        dismissLoading()
    }

    /**
     * Second upload stage: sends avatarPath, the URL from the first stage, together with
     * thumbnailPath. Success stores the reported URL as remoteUrl, moves the photo to state 4 and
     * resumes uploadPending. An error sets state 5 and opens the failure dialog, which holds the
     * chain until the user picks Ignore or Retry.
     */
    private fun uploadFile(photo: AvatarItem?) {
        if (photo?.sourcePath.isNullOrBlank()) return

        var obs = io.reactivex.Flowable.create<String>({ emitter ->
            UploadHelper.uploadAvatarThumb(AppConfig.currentProfile, photo?.avatarPath, photo?.thumbnailPath, object :
                UploadListener {
                // Unlike the full-image listener, these callbacks do not check the cancelled flag.
                override fun onError(uploadId: Int, message: String?) {
                    if (!emitter.isCancelled) emitter.onError(Throwable("Failed to upload avatar"))
                }

                override fun onProgress(uploadId: Int, current: Long, total: Long) {
                    // Float division keeps the fraction: 512 of 2048 bytes gives 0.25, times 100
                    // is 25.
                    photo?.progress = ((current / total.toFloat()) * 100).toInt()
                }

                override fun onSuccess(uploadId: Int, url: String?) {
                    if (!emitter.isCancelled && url != null) emitter.onNext(url)
                }

            })
        }, io.reactivex.BackpressureStrategy.BUFFER)

        obs = obs.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        val disposable = obs.subscribe({ result ->
            // Success
            Logger2.log("Upload photo success: $result")
            photo!!.remoteUrl = result
            photo.state = 4
            mAdapter.notifyItemChanged(photos.indexOf(photo))

            uploadPending()
        }, { throwable ->
            // Error
            Logger2.log("Upload photo failed")
            photo!!.state = 5

            mAdapter.notifyItemChanged(photos.indexOf(photo))
            showUploadFailedDialog(photo, photos.indexOf(photo))        }
        )

        addDisposable(disposable)
    }

    /**
     * First upload stage. It binds the progress observer, marks the photo as uploading (state 1)
     * and, on the io scheduler, prepares the upload files and sends fullPath, keeping the returned
     * id for cancelUploads. Success stores the URL as avatarPath, sets state 2 and starts the
     * thumbnail stage; failure sets state 3 and opens the failure dialog.
     */
    private fun uploadNewPhoto(photo: AvatarItem?) {
        if (photo == null) return

        // Removing earlier observers first keeps a single observer per photo when a retry calls
        // this again; each progress change redraws the item.
        photo.progressLiveData.removeObservers(this)
        photo.progressLiveData.observe(this) {
            Logger2.log("progress = $it")
            mAdapter.notifyItemChanged(photos.indexOf(photo))
        }

        // The observer is bound even for a photo with no local file, but then no upload starts and
        // its state is left unchanged.
        if (photo.sourcePath.isNullOrBlank()) return

        Logger2.log("Upload new photo : ${photo.sourcePath}")

        photo.state = 1
        mAdapter.notifyItemChanged(photos.indexOf(photo))

        var obs = io.reactivex.Flowable.create<String>({ emitter ->
            photo.prepareUploadFiles()

            photo.uploadId = UploadHelper.uploadAvatar(AppConfig.currentProfile, photo?.fullPath, object :
                UploadListener {
                override fun onError(uploadId: Int, message: String?) {
                    // After cancelUploads these late callbacks return early, so the stream
                    // receives neither a value nor an error.
                    if (isCancelled()) return

                    if (!emitter.isCancelled) emitter.onError(Throwable("Failed to upload avatar"))
                }

                override fun onProgress(uploadId: Int, current: Long, total: Long) {
                    if (isCancelled()) return

                    Logger2.log("bytesCurrent = $current / bytesTotal = $total")

                    // Long arithmetic multiplies before dividing, so the fraction survives: 512 of
                    // 2048 bytes gives 51200 / 2048 = 25.
                    photo.progress = ((current * 100) / total).toInt()
                }

                override fun onSuccess(uploadId: Int, url: String?) {
                    if (isCancelled()) return

                    if (!emitter.isCancelled && url != null) emitter.onNext(url)
                }

            })
        }, io.reactivex.BackpressureStrategy.BUFFER)

        obs = obs.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        val disposable = obs.subscribe({ result ->
            // Success
            Logger2.log("Upload full photo success: $result")

            photo.avatarPath = result
            photo.state = 2
            mAdapter.notifyItemChanged(photos.indexOf(photo))

            uploadFile(photo)
        }, { throwable ->
            // Error
            Logger2.log("Upload full photo failed")
            photo.state = 3

            mAdapter.notifyItemChanged(photos.indexOf(photo))
            showUploadFailedDialog(photo, photos.indexOf(photo))
        })

        addDisposable(disposable)
    }

    /**
     * Final step: sends every avatarPath in photos order, which is the order photos was copied
     * from the adapter at save time. On success it starts the delete pass, which dismisses the
     * loading dialog when it finishes, posts the value event, and posts it again once the user
     * info refresh returns. A non-null message marks failure and is shown to the user.
     */
    private fun uploadAllPhotos() {
        activity?.runOnUiThread { dismissLoading() }
        val context = requireContext()
        if (NetworkUtils.isConnected(context)) {
            val avatarlist: ArrayList<String> =
                ArrayList()
            for (avatar in photos) {
                // Null entries and items without an avatarPath are left out of the list sent.
                if (avatar?.avatarPath != null) avatarlist.add(avatar?.avatarPath!!)
            }

            showLoading()
            ServerApi.uploadPhotos(requireActivity(), avatarlist) { status: Int, message: String? ->
                if (message == null) {
                    showSuccessMessage(getString(R.string.success))

                    deletePendingPhotos()
                    EventBus.getDefault().post(ValueHolder(32, null))

                    ServerApi2.refreshUserInfo(requireActivity(), AppConfig.currentProfile.user, object : ServerApi2.ItemListCallback3 {
                        override fun onItemList(entity: BaseModel?, message: String?) {
                            EventBus.getDefault()
                                .post(
                                    ValueHolder(32, null)
                                )
                        }
                    })
                } else {
                    dismissLoading()
                    showErrorMessage(message)
                }
            }
        } else {
            showErrorMessage(getString(R.string.internet_offline))
        }
    }

    /**
     * Turns each URL in the profile's photo list into an item in state 6, with the URL as both
     * remoteUrl and avatarPath, and records the URL in photoPaths for the later delete pass.
     */
    private fun loadPhotos() {

        val stateOnline = 6
        val photoList = ArrayList<String>()

        val profilePhotos = AppConfig.currentProfile.user.photos
        photoList.addAll(profilePhotos)
        for (photo in photoList) {
            val check = AvatarItem()
            check.state = stateOnline
            check.remoteUrl = photo
            if (photo != null) check.avatarPath = photo
            photos.add(check)
            photoPaths.add(photo)
        }

        // Trailing null item is the "add" button
        photos.add(null)
        // The adapter receives photos with the trailing add tile included.
        mAdapter.updateItems(photos)
    }

    /**
     * Wires the adapter callbacks, creates the adapter, sets a two-column grid with the drag
     * helper, and points the top bar's Save and back buttons at saveAvatar and onBackPressed.
     */
    private fun setupViews() {
        //Check has camera?
        hasCamera =
            requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                    requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)

        //Adapter callbacks
        val listener: AvatarAdapter.Listener = object : AvatarAdapter.Listener {
            override fun onAddClicked() {
                // 21 counts the trailing add tile, so 20 photos plus the tile reach the limit.
                if (mAdapter.items.size >= 21) {
                    showErrorMessage("Max 20 photos")
                } else {
                    openCamera()
                }
            }

            override fun onAvatarClicked(photo: AvatarItem?) {
                showFullPhoto(photo)
            }

            override fun onRemoveClicked(position: Int) {
                confirmRemovePhoto(position)
            }

            // Resets the photo at that index in photos to waiting and restarts the chain with the
            // flag cleared.
            override fun onRetryClicked(position: Int) {
                photos[position]?.state = 0
                setCancelled(false)
                uploadPending()
            }
        }

        //Adapter
        mAdapter = AvatarAdapter(listener)
        val recyclerView = findRecyclerView(R.id.rv_upload_avatar)
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)

        //Grid drag
        val gridCallback = DragSwipeCallback(mAdapter)
        ItemTouchHelper(gridCallback).attachToRecyclerView(findRecyclerView(R.id.rv_upload_avatar))

        //Top bar
        val sendView = findTextView(R.id.btn_send)
        val titleView = findTextView(R.id.tv_title)
        val backButton = findView(R.id.btn_back)

        sendView.text = getString(R.string.save)
        sendView.visibility = View.VISIBLE

        sendView.setOnClickListener { saveAvatar() }

        titleView.text = getString(R.string.edit_avatar)

        backButton.setOnClickListener { onBackPressed() }
    }

    /**
     * Copies the current adapter list, with its order and new picks, into photos before uploading.
     * Photos already in state 4 or 6 are not uploaded again; only those in state 0 start an
     * upload.
     */
    private fun saveAvatar() {
        setCancelled(false)

        //Reset data
        photos.clear()
        photos.addAll(mAdapter.items)

        val context = requireContext()
        if (NetworkUtils.isConnected(context)) {
            uploadPending()
        } else {
            showErrorMessage(getString(R.string.internet_offline))
        }
    }

    /**
     * The reply to this request comes back to onRequestPermissionsResult with the given request
     * code.
     */
    private fun requestCameraPermission(requestCode: Int) {
        requestPermissions(this.permissions, requestCode)
    }

    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    /**
     * Sets the flag so the full-image callbacks stop acting, returns uploading items (state 1) to
     * waiting and drops them from photos, and asks the upload helper to cancel every item with a
     * positive upload id, whatever its state.
     */
    fun cancelUploads() {
        setCancelled(true)

        for (photo in mAdapter.items) {
            photo ?: continue

            if (photo.state == 1) {
                photo.state = 0
                photos.remove(photo)
            }

            if (photo.uploadId > 0) {
                UploadHelper.cancelUploadById(photo.uploadId)
            }
        }

        mAdapter.notifyDataSetChanged()
    }

    /**
     * Re-enables back handling, unregisters backListener and returns true to the listener's
     * consumeBack.
     */
    override fun onBackPressed(): Boolean {
        setBackEnabled(true)
        (activity as BaseActivity).removeBackPressHandler(backListener)

        return true
    }

    fun isCancelled(): Boolean {
        return cancelled
    }

    fun addDisposable(disposable: io.reactivex.disposables.Disposable) {
        disposables.add(disposable)
    }

    /**
     * Removes the adapter item at position. Photos already on the server (states 2, 4 and 6) need
     * a connection, and the removal stops with a toast when offline.
     */
    fun removePhotoAt(position: Int) {
        val photo = mAdapter.items[position]

        if (photo?.state == 6 || photo?.state == 4 || photo?.state == 2) {
            //Online photo
            val isConnected = NetworkUtils.isConnected(requireContext())
            if (!isConnected) {
                ToastHelper.showSuccessToast(activity, getString(R.string.internet_offline))
                return
            }
        }

        // If this photo is the current avatar, the server is first told to switch to another one;
        // execution then continues to the list update below as well.
        if (photo?.avatarPath != null && AppConfig.currentProfile.user.avatar != null) {
            if (photo.avatarPath!!.compareTo(AppConfig.currentProfile.user.avatar!!) == 0) {

                showLoading()

                //Check and find replace avatar
                var replaceUrl = ""
                val avatar = AppConfig.currentProfile.user.avatar
                // forEach overwrites replaceUrl, so the last qualifying photo wins: with A as
                // current avatar followed by B in state 6 and C in state 4, C is sent.
                photos.forEach {
                    if (it != null && !AppHelper.isEmptyOrNull(it.avatarPath) && it.avatarPath!!.compareTo(avatar!!) != 0 && (it.state == 4 || it.state == 2 || it.state == 6)) {
                        replaceUrl = it.avatarPath!!
                    }
                }

                ServerApi2.updateAvatar(AppConfig.currentProfile, replaceUrl, object :
                    ServerApi2.DataCallback {
                    override fun onData(user: SessionManager?, status: Int, data: Any?, message: String?) {
                        dismissLoading()

                        if (message != null) {
                            ToastHelper.showSuccessToast(activity, message)
                            return
                        }

                        EventBus.getDefault().post(ValueHolder(32, null))
                        deletePendingPhotos()

                        mAdapter.items.remove(photo)
                        mAdapter.notifyDataSetChanged()

                        photos.remove(photo)
                        return
                    }
                })
            }
        }

        // Photos in the snapshot are removed on the server by re-sending the whole list without
        // this one, and the local lists change only after success. Items missing from photos, such
        // as picks made since the last save, are just dropped from the adapter.
        if (photos.contains(photo)) {
            //Remove photo from list
            val photoList = ArrayList<String>()
            photos.forEach {
                if (it == null || it == photo) return@forEach

                if (it.avatarPath != null) {
                    photoList.add(it.avatarPath!!)
                }
            }

            showLoading()
            ServerApi.uploadPhotos(requireActivity(), photoList) { status: Int, message: String? ->
                dismissLoading()

                if (message == null) {
                    showSuccessMessage(getString(R.string.success))

                    EventBus.getDefault()
                        .post(ValueHolder(32, null))

                    //Refresh user
                    ServerApi2.refreshUserInfo(requireActivity(), AppConfig.currentProfile.user, object : ServerApi2.ItemListCallback3 {
                        override fun onItemList(entity: BaseModel?, message: String?) {
                            EventBus.getDefault()
                                .post(
                                    ValueHolder(32, null)
                                )
                        }
                    })

                    photos.remove(photo)
                    mAdapter.items.remove(photo)
                    mAdapter.notifyDataSetChanged()
                } else {
                    showErrorMessage(message)
                }
            }
        } else {
            mAdapter.items.remove(photo)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * With the permission held the source menu opens at once; otherwise the request goes out and
     * the menu opens only when it is granted.
     */
    private fun openCamera() {
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            showImageSourceMenu(PICKER_REQUEST_CODE)
        } else {
            requestCameraPermission(cameraPermissionRequestCode)
        }
    }
}
