/*
 * Prepares a pending Record for recording in two screen states: state 0 checks the microphone and
 * headset and offers a selfie camera, and state 1 runs a HeadsetRecordController. The static
 * launchers launchRecord and openForEdit set the shared static pendingSong and resultCallback
 * before starting the activity, and onCreate reads pendingSong at once, so those must be set
 * first. When the controller reports onComplete and pendingSong.url has a cached file, that file
 * is converted through VideoProcessor and then decoded to raw on a worker thread
 * (AudioProcessListener, ProcessRunnable, ResumeRunnable). After that, or straight away when there
 * is no cached file, proceedAfterCheck opens the player, or in edit mode only finishes. Song
 * details load in the background through LoadCallback and LoadDoneRunnable, which can re-enter
 * prepareAndStart.
 */
package com.tortefen.mykara.recorder.headset;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.fragment.WebViewFragment;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.views.DownloadItem;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.FrameLayoutAspect;

import app.audio2.AudioConverter;
import app.avatar.AvatarUploadFragment;
import app.json.SafeJsonObject;
import com.dd.plist.NSNumber;
import app.model2.Effect;
import app.model2.EffectManager;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import app.selfie.SelfieCameraView;
import v9.AppConfig;
import app.storage.MediaCache;
import app.system.AppUtils;
import app.util.CountingThread;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util2.AppHelper;
import app.util2.FileUtils;
import app.volume.VideoProcessor;
import audio.LatencyManager;
import app.config.StoragePaths;

import java.util.ArrayList;
import java.util.Vector;

import vtech.com.livekara.audioeffect.VTCoreAudio;

/**
 * Implements HeadsetRecordController.RecordCallback so the controller built in showState(1) can
 * report onComplete or onDiscard back to this activity.
 */
public class CheckMicroActivity extends BaseActivity implements HeadsetRecordController.RecordCallback {

    /**
     * Fired when the flow hands off to the player or the edit flow ends; openForEdit also calls it
     * directly when the record yields no clips.
     */
    public static interface FinishCallback {
        void onFinish();
    }
    private String logTag = "CheckMicroActivity";
    /**
     * Static because the launchers fill it before the activity exists; onCreate dereferences it
     * without a null check, so it must be set before the activity starts.
     */
    public static Record pendingSong;

    /**
     * Set to null after it fires and when the user backs out of state 0, so each assigned callback
     * runs at most once.
     */
    static FinishCallback resultCallback;
    /**
     * Created and started in showState(1); cancelled and nulled when the user confirms exit or a
     * discard is cancelled, and nulled before the hand-off in proceedAfterCheck.
     */
    HeadsetRecordController prepareTask;
    float playbackSpeed = 1f;
    /**
     * When true, proceedAfterCheck blocks the calling thread for 2000 ms before it starts the
     * conversion.
     */
    static boolean delayBeforeRecord;
    boolean editMode;
    /**
     * Set by stopAndFinish and by back press in state 0; proceedAfterCheck and ProcessRunnable
     * check it and stop instead of continuing the flow.
     */
    boolean finishing = false;
    boolean initialized = false;
    /**
     * Created lazily for the layout retry in startCameraPreview and set back to null once the
     * camera frame has a width.
     */
    Handler uiHandler;
    private LinearLayout micConnectedLayout, micMissingLayout;
    private HelveticaNeueLightTextView titleView;
    private ImageView backButton;
    private String titleText;
    private HeadsetPlugReceiver headsetReceiver;
    private View start_barPlayback;
    public AlertDialog alertDialog;
    private TextView cameraOffText;
    HeadsetEffectPanel effectAdapter;
    FrameLayoutAspect effectFrame;
    VideoProcessor audioProcessor;
    /**
     * Last value passed to updateCamera; a grant for request code 1004 reapplies it.
     */
    private boolean cameraEnabled = false;
    /**
     * True while a preview start has been requested; onResume calls updateCamera(true) again if it
     * is still set.
     */
    boolean cameraPending = false;
    /**
     * Set false in onCreate for a duet with a selfie URL on a supported device, where the camera
     * is forced on.
     */
    boolean cameraToggleable;
    SelfieCameraView cameraController;
    /**
     * Requested with code 1002 by requestRecordAudioAccess.
     */
    String[] recordPermissions = new String[] {
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Requested with code 1003 from the toggle button and with code 1004 from updateCamera and the
     * duet retry dialog.
     */
    String[] cameraPermissions = new String[] {
            Manifest.permission.CAMERA
    };

    String[] phonePermissions = new String[] {
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Shown on back press outside state 0. The dialog cannot be cancelled by tapping outside, and
     * it is kept in alertDialog so onDestroy can dismiss it.
     */
    private void showExitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        alertDialogBuilder
                .setMessage(
                        getResources().getString(R.string.exits_dialog_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // finishing is set before the controller is cancelled, so a
                                // proceedAfterCheck or ProcessRunnable that runs afterwards
                                // returns instead of opening the player.
                                stopAndFinish();
                                if (prepareTask != null) {
                                    prepareTask.cancel();
                                    prepareTask = null;
                                }
                                // Sets state back to 0 and inflates the check layout again after
                                // the finish request.
                                showState(0);

                            }
                        })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Opens the soundcard help page in a WebViewFragment titled with the tip string.
     */
    private void showGuide() {
        String url = AppConfig.getSoundcardDocUrl();
        AppConfig.isVietnamese();
        ActivityFragmentCarrier.openFragment(this, WebViewFragment.newInstanceWithTitle(url, getString(R.string.tip)));
    }

    /**
     * Starts this activity as a new task with a left slide; callers must have set pendingSong
     * already, because onCreate reads it.
     */
    private static void startCheckMicro(Activity activity) {
        Intent intent = new Intent(activity, CheckMicroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Flips the saved camera choice and applies it. The toast-and-return branch runs only when the
     * camera is currently on and isCameraSupported is false; otherwise the flipped value is saved,
     * written to the config file and passed to updateCamera.
     */
    private void toggleCamera() {
        boolean toggleAvailable = true;
        boolean enabled = AppConfig.getConfigValue("camera").boolValue();
        if(enabled)
        {
            if(!isCameraSupported())
            {
                toggleAvailable = false;
            }
        }
        else toggleAvailable = true;

        if(!toggleAvailable)
        {
            ToastHelper.showSuccessToast(this, getString(R.string.selfie_is_not_supported));
            return;
        }

        enabled = !enabled;
        AppConfig.saveConfigValue(new NSNumber(enabled), "camera");
        AppConfig.saveConfigFile();

        updateCamera(enabled);
        return;
    }

    /**
     * Used for duets. With a network, it calls ServerApi2.blockUser with the partner's id, and the
     * Boolean result decides: true shows the cannot-duet toast, false opens this screen. With no
     * network it only shows the network error toast.
     */
    private static void openDuetCheck(final Activity activity, UserProfile user)
    {
        if(NetworkUtils.isNetworkAvailable(BaseApplication.getInstance()))
        {
            // Only BaseActivity callers have a progress dialog; it is released before the request
            // and dismissed in both callbacks.
            if(activity instanceof BaseActivity)
            {
                ((BaseActivity)activity).releaseProgressDialog();
            }

            ServerApi2.blockUser(activity, user.getId(), new ServerApi2.ResultCallback() {
                @Override
                public void onSuccess(int action, Object json) {
                    if(activity instanceof BaseActivity)
                    {
                        ((BaseActivity)activity).dismissProgressDialog();
                    }
                    // Unboxing cast: a non-Boolean result throws ClassCastException and a null
                    // result throws NullPointerException.
                    boolean blocked = (Boolean)json;
                    if(blocked)
                    {
                        ToastHelper.showSuccessToast(activity, activity.getString(R.string.you_are_blocked_cannot_duet));
                    }
                    else
                    {
                        startCheckMicro(activity);
                    }
                }

                @Override
                public void onError(int action, String message) {
                    if(activity instanceof BaseActivity) {
                        ((BaseActivity) activity).dismissProgressDialog();
                    }

                    ToastHelper.showSuccessToast(activity, message);
                }
            });
        }
        else
        {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
        }
    }

    /**
     * Deletes the record's semi-raw file, then converts the cached copy of pendingSong.url found
     * by MediaCache into dataDir/semi.wav. AudioProcessListener then decodes that WAV into the
     * semi-raw path.
     */
    private void startAudioProcess()
    {
        String encodedPath = MediaCache.findCachedPathAbove(pendingSong.url, MediaCache.maxBufferSize);
        String semiPath = pendingSong.semiRawPath();
        FileUtils.deleteFile(semiPath);

        audioProcessor = new VideoProcessor(this);
        // The listener has to be attached before updateProgress posts the conversion, or the
        // completion callback would be lost.
        audioProcessor.setListener(new AudioProcessListener(this, semiPath));
        updateProgress(encodedPath, AppConfig.dataDir + "/semi.wav");
    }

    /**
     * Creates the SelfieCameraView once the camera frame has been laid out. While the frame width
     * is still 0, it reposts itself every 50 ms through uiHandler, and cameraPending stays true
     * during that time.
     */
    private void startCameraPreview()
    {
        cameraPending = true;
        if(uiHandler == null)
        {
            uiHandler = new Handler();
        }

        int cameraWidth = findViewById(R.id.camera_surface_frame).getWidth();
        int cameraHeight = findViewById(R.id.camera_surface_frame).getHeight();
        if(cameraWidth == 0)
        {
            // Layout not measured yet, retry shortly
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCameraPreview();
                }
            }, 50);
            return;
        }

        // Cleared once the frame size is known, so a later call creates a new Handler.
        uiHandler = null;

        cameraController = new SelfieCameraView(this, findViewById(R.id.camera_surface_frame), false);

        // configure receives the frame size after conversion by AppUtils.pxToDp, not the raw pixel
        // values that were measured.
        cameraWidth = (int)AppUtils.pxToDp(cameraWidth, this);
        cameraHeight = (int)AppUtils.pxToDp(cameraHeight, this);

        cameraController.configure(cameraWidth, cameraHeight, null);

        return;
    }

    /**
     * True from API level 23 (Android 6.0) up; below that, launchRecord and onCreate save the
     * camera config as off.
     */
    public static boolean isCameraSupported()
    {
        if(Build.VERSION.SDK_INT >= 23)
        {
            return true;
        }

        return false;
    }

    /**
     * Entry to state 1, reached from the mic permission check or a reload. With the camera off, an
     * effect above the user's level stops here with an upgrade dialog. A record with no song
     * source starts a reload with startAfterLoad true that calls back here. If that reload already
     * found the source missing, it shows a toast and backs out instead.
     */
    final void prepareAndStart()
    {
        if(!AppConfig.getConfigValue("camera").boolValue())
        {
            if(hasEffectNeedingUpgrade())
            {
                return;
            }
        }

        Record record = pendingSong;
        if(record == null || record.song == null || record.song.source == null)
        {
            // You cannot start record without a song
            if(songInvalid)
            {
                ToastHelper.showSuccessToast(this, getString(R.string.invalid_song));
                this.onBackPressed();
                return;
            }

            // Guards against stacking a second loading dialog; LoadDoneRunnable hides it and
            // clears the field.
            if(loadingTask == null)
            {
                loadingTask = new LoadingDialog(this);
                loadingTask.showNewLoading(false);
            }
            loadSongDetails(true);
            return;
        }

        playbackSpeed = 1f;

        // The preview is destroyed before showState(1) replaces the layout, and only when the
        // camera view reports a non-zero height.
        if(cameraController != null && cameraController.getHeight() != 0)
        {
            cameraController.destroyCamera();
        }

        showState(1);
    }

    /**
     * Final step, entered from onComplete, from ResumeRunnable and from the converter callback, so
     * it can run more than once. For sourceType 2 with isTypeTwo, the first entry starts an
     * AudioConverter and returns; the converter's callback sets decodeState to 2 and re-enters,
     * and that entry then reaches the hand-off. Edit mode only fires resultCallback and finishes;
     * otherwise PlayerActivity starts first.
     */
    void proceedAfterCheck()
    {
        // decodeState 1 means a conversion is running and its callback will re-enter here, so this
        // entry does nothing.
        if(decodeState == 1)
        {
            // Already decoding, no more check after
            return;
        }

        if(finishing)
        {
            // No more action after finishing
            return;
        }

        Record record = pendingSong;
        // The conversion happens once: with decodeState 2 this block is skipped and control falls
        // through to the hand-off below.
        if(record.song.sourceType == 2 && record.isTypeTwo())
        {
            if(decodeState == -1)
            {
                decodeState = 1;

                try {
                    if (delayBeforeRecord) {
                        Thread.sleep(2000);
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }

                // Output goes to StoragePaths.cacheDir/semi.wav, deleted first; the input comes
                // from the same MediaCache lookup that startAudioProcess uses.
                String outputPath = StoragePaths.cacheDir + "/semi.wav";
                FileUtils.deleteFile(outputPath);
                String inputPath = MediaCache.findCachedPathAbove(pendingSong.url, MediaCache.maxBufferSize);
                AudioConverter converter = new AudioConverter(this, inputPath, outputPath,
                        new AudioConverter.ConversionCallback() {
                    @Override
                    public void onFinished(boolean success) {
                        // The success flag is not read; decodeState becomes 2 and the flow
                        // re-enters in either case.
                        decodeState = 2;
                        proceedAfterCheck();
                    }
                });

                converter.convertAudio();
                return;
            }
        }

        // In edit mode the player is not opened: resultCallback fires once, and a CountingThread
        // calls finish() from the background after 1000 ms.
        if(editMode)
        {
            prepareTask = null;
            if(resultCallback != null)
            {
                resultCallback.onFinish();
                resultCallback = null;
            }

            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);


            CountingThread thread = new CountingThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        Thread.sleep(1000);
                        finish();
                    }
                    catch(Throwable e)
                    {

                    }

                }
            });
            thread.start();
            return;
        }

        prepareTask = null;

        // The player starts with the same pendingSong before this screen closes; finish() follows
        // 1000 ms later on a plain thread, and an interrupt skips it.
        PlayerActivity.startWithSelfie(this, pendingSong);
        if(resultCallback != null)
        {
            resultCallback.onFinish();
            resultCallback = null;
        }

        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Thread.sleep(1000);
                    finish();
                }
                catch(Throwable e)
                {

                }

            }
        });
        thread.start();
    }


    /**
     * Reopens a record in edit mode and closes any open player first. If buildClipList returns
     * null or an empty list, the callback fires at once and nothing starts. Otherwise the statics
     * are set and the extra edit=1 sends onCreate straight to state 1.
     */
    public static void openForEdit(Record record, final Activity activity, FinishCallback callback)
    {
        if(PlayerActivity.getInstance() != null)
        {
            PlayerActivity.getInstance().closeFromPlayer();
        }

        Vector<DownloadItem> clip = HeadsetRecordController.buildClipList(record);
        if(clip == null || clip.size() == 0)
        {
            callback.onFinish();
            return;
        }

        pendingSong = record;

        resultCallback = callback;
        Intent intent = new Intent(activity, CheckMicroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("edit", 1);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Same as launchRecord with no finish callback.
     */
    public static void launchPrepare(Record record, final Activity activity)
    {
        launchRecord(record, activity, null);
    }

    /**
     * Prepares a Record and opens this screen. It resets the session effect, closes any open
     * player and refreshes upload_config from the server in the background. A record with a url
     * gets type6 2, and if it is isTypeTwo it must also pass checkLevelOrShowDialog. An isTypeTwo
     * record is rewritten as a duet for the current user and goes through openDuetCheck instead of
     * opening directly.
     */
    public static void launchRecord(Record record, final Activity activity, FinishCallback callback)
    {
        // Effect id 0 means no effect, which hasEffectNeedingUpgrade treats as nothing to check.
        AppConfig.getSessionConfig().putInt(0, "play_effect");

        if(!isCameraSupported())
        {
            AppConfig.saveConfigValue(new NSNumber(false), "camera");
        }

        AppHelper.logError("prepare record: " + record.getId());
        if(PlayerActivity.getInstance() != null)
        {
            PlayerActivity.getInstance().closeFromPlayer();
        }

        // Fire-and-forget: only action 1 with a SafeJsonObject result is stored, errors are
        // ignored, and the launch does not wait for the response.
        ServerApi2.fetchRecord(activity, new ServerApi2.ResultCallback() {

            @Override
            public void onError(int method, String s) {

            }

            @Override
            public void onSuccess(int i, Object json) {
                if(i != 1) return;

                if(json == null) return;
                if(!(json instanceof SafeJsonObject)) return;

                AppConfig.getMainConfig().putSafe((SafeJsonObject)json, "upload_config");
                AppConfig.saveConfigFile();
            }
        });

        if(record.url != null)
        {
            record.type6 = 2;
            if(record.isTypeTwo())
            {
                if(!AppConfig.checkLevelOrShowDialog(activity))
                {
                    return;
                }
            }
        }
        else
        {
            // With no url the name is cleared, so onCreate takes the title from the song name.
            record.name = null;
        }

        // The duet record is rebuilt: the original recorder moves to featUser, the current user
        // becomes recorder, masterId keeps the old id, the id is reset to 0, and a missing url
        // falls back to masterUrl.
        if(record.isTypeTwo())
        {
            if(LatencyManager.isLowLatencyDevice())
            {
                // Clearing selfieUrl means the camera-forcing check in onCreate, which needs a
                // non-null selfieUrl, does not apply on these devices.
                record.selfieUrl = null;
            }
            //For duet
            record.featUser = record.recorder;
            record.recorder = AppConfig.getCurrentProfile().user;
            record.isMaster = false;
            record.masterId = record.getId();
            record.setId(0);
            if(record.url == null)
            {
                record.url = record.masterUrl;
            }
        }
        else
        {
            record.recorder = AppConfig.getCurrentProfile().user;
        }

        pendingSong = record;

        resultCallback = callback;

        if(record.isTypeTwo())
        {
            openDuetCheck(activity, record.featUser);
            return;
        }

        startCheckMicro(activity);
    }

    /**
     * Code 1003; onRequestPermissionsResult runs toggleCamera when it is granted.
     */
    private void requestCameraAccess()
    {
        ActivityCompat.requestPermissions(this, cameraPermissions, 1003);
    }

    /**
     * Code 1004, used by updateCamera and the duet retry dialog; a grant reapplies cameraEnabled.
     */
    private void requestDuetCameraAccess()
    {
        ActivityCompat.requestPermissions(this, cameraPermissions, 1004);
    }

    /**
     * Code 1002; the result handler only returns for it, so prepareAndStart runs only on a later
     * checkMicPermission call.
     */
    private void requestRecordAudioAccess()
    {
        ActivityCompat.requestPermissions(this, recordPermissions, 1002);
    }

    /**
     * Routes results by request code. For 1003, 1004 and 1005, a grant counts only when the result
     * array has exactly one entry and it is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 1002:
            {
                return;
            }
            case 1003:
            {
                // An empty array, which Android returns when the request is interrupted, counts as
                // not granted.
                if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    toggleCamera();
                }
                return;
            }
            case 1005:
            {
                if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    prepareAndStart();
                }
                else
                {
                    prepareAndStart();
                }
                return;
            }
            case 1004:
            {
                if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    updateCamera(cameraEnabled);
                    return;
                }


                // On a denial for a duet with a selfie URL, a dialog offers index 1 to request
                // again and index 2 to back out. Any other denial turns the camera off.
                if(pendingSong.isTypeTwo() && pendingSong.selfieUrl != null)
                {
                    AppHelper.showDialogOnUiThread(this, "", getString(R.string.duet_selfie_camera_perm_failed), getString(R.string.ok), getString(R.string.cancel), new AppHelper.ButtonCallback() {
                        @Override
                        public void onButtonClick(int index) {
                            if(index == 1)
                            {
                                requestDuetCameraAccess();
                            }
                            else if(index == 2)
                            {
                                onBackPressed();
                            }
                        }
                    });

                    return;
                }

                updateCamera(false);
            }
        }
    }

    /**
     * Paired with the registration in onResume. It is skipped when headsetReceiver was never
     * created, as in edit mode where onCreate returns early.
     */
    @Override
    protected void onPause() {
        if(headsetReceiver != null)
        {
            unregisterReceiver(headsetReceiver);
        }
        super.onPause();
    }

    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so after registration the receiver gets the
     * current plug state at once and updates the mic layouts. In state 0 with a controller
     * present, it restarts a pending preview and resizes the frame; failures are only logged.
     */
    @Override
    protected void onResume() {

        // HeadSet plug in
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        if(state == 0 && prepareTask != null)
        {
            try
            {
                if(cameraPending)
                {
                    updateCamera(true);
                }

                adjustCameraHeight();
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
        }
        super.onResume();
    }

    /**
     * Sets the camera frame height to 4/3 of the screen width, so a 1080 px wide screen gives a
     * 1440 px tall frame.
     */
    private void adjustCameraHeight()
    {
        int screenWidth = AppUtils.getScreenWidth(this);
        FrameLayout frame = findViewById(R.id.camera_surface_frame);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)frame.getLayoutParams();
        lp.height = (int)(screenWidth * (float)4/3f);
        frame.setLayoutParams(lp);
    }

    /**
     * Saves the soundcard choice first, then requests RECORD_AUDIO, or calls prepareAndStart
     * directly when it is already granted.
     */
    void checkMicPermission(boolean soundcard){
        AppConfig.setSoundcardEnabled(soundcard);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestRecordAudioAccess();
        } else {
            prepareAndStart();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Posts audioProcessor.convert to the UI thread with these paths; audioProcessor must exist
     * first, as startAudioProcess ensures.
     */
    void updateProgress(final String inputPath, final String outputPath)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioProcessor.convert(inputPath, outputPath);
            }
        });
    }

    /**
     * The noAvatarId entry opens AvatarUploadFragment instead of choosing an effect. Any other id
     * is narrowed to int and stored as the session play_effect, which hasEffectNeedingUpgrade
     * checks later.
     */
    void onEffectSelected(long effectId)
    {
        if(effectId == HeadsetEffectPanel.noAvatarId) {

            AvatarUploadFragment fragment = new AvatarUploadFragment();
            pushFragment(fragment, true);

            return;
        }

        AppConfig.getSessionConfig().putInt((int)effectId, "play_effect");
    }

    /**
     * In state 0 it releases the camera, drops the callback, marks finishing and leaves. In any
     * other state it asks for confirmation through showExitDialog.
     */
    @Override
    public void onBackPressed() {

        if (state == 0) {

            try {
                if (cameraController != null) {
                    cameraController.destroyCamera();
                }

                cameraController = null;
            } catch (Throwable t) {

            }
        }

        if (state == 0) {
            resultCallback = null;
            finishing = true;
            super.onBackPressed();

        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int editFlag = getIntent().getIntExtra("edit", 0);
        editMode = false;
        Record record = pendingSong;
        // The title prefers the record name and falls back to the song name when the name is null.
        titleText = record.name;
        if(titleText == null)
        {
            titleText = record.song.name;
        }
        // Edit mode returns before any of the view setup below, so fields such as effectFrame,
        // effectAdapter and headsetReceiver stay null in that mode.
        if(editFlag == 1)
        {
            editMode = true;
            showState(1);
            return;
        }
        showState(0);
        micConnectedLayout = findViewById(R.id.lnYesMicro);
        micMissingLayout = findViewById(R.id.lnNotMicro);
        // Starts in the not-connected state; the sticky headset broadcast received after onResume
        // switches it when a headset is plugged in.
        micMissingLayout.setVisibility(View.VISIBLE);
        micConnectedLayout.setVisibility(View.GONE);
        new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // The effect list is fetched with 10 for isTypeTwo records, 9 for isTypeOne, and is null
        // otherwise.
        ArrayList effects = pendingSong.isTypeTwo() ? EffectManager.getInstance().getEffects(10, false)
                : pendingSong.isTypeOne() ? EffectManager.getInstance().getEffects(9, false) : null;
        effectFrame = findViewById(R.id.frameEffectPlayback);
        effectAdapter = new HeadsetEffectPanel(pendingSong, effects, effectFrame, this,
                new HeadsetEffectPanel.EffectSelectListener() {
                    @Override
                    public void onEffectSelected(long effectId) {
                        CheckMicroActivity.this.onEffectSelected(effectId);
                    }
                });
        // camera_front is reset to true on every open, while camera defaults to off only when no
        // value has been saved yet.
        AppConfig.saveConfigValue(new NSNumber(true), "camera_front");
        if(!AppConfig.hasConfigKey("camera"))
        {
            AppConfig.saveConfigValue(new NSNumber(false), "camera");
        }
        // For isTypeTwo, the camera config follows hasSelfie and overwrites the saved choice, and
        // the toggle is disabled without a selfie. The effect frame gets aspect 0.75 here and 1.0
        // for other records.
        if(pendingSong.isTypeTwo())
        {
            boolean hasSelfie = pendingSong.hasSelfie();
            AppConfig.saveConfigValue(new NSNumber(hasSelfie), "camera");
            if(!hasSelfie)
            {
                findViewById(R.id.cam_toggle).setEnabled(false);
            }
            effectFrame.setAspectHperW(0.75f);
        }
        else
        {
            effectFrame.setAspectHperW(1.0f);
        }
        if(!isCameraSupported())
        {
            AppConfig.saveConfigValue(new NSNumber(false), "camera");
        }
        boolean cameraOn = AppConfig.getConfigBool("camera");
        cameraToggleable = true;
        // Duet with a selfie video always needs the camera
        if(pendingSong.isTypeTwo() && pendingSong.selfieUrl != null && isCameraSupported())
        {
            cameraToggleable = false;
            cameraOn = true;
        }
        // Applies the computed choice at once; updateCamera requests camera permission itself when
        // it is missing.
        updateCamera(cameraOn);
        // For isMaster records the camera cannot be toggled and a toast is shown. Otherwise the
        // camera toggles directly if CAMERA is granted, or code 1003 is requested, which toggles
        // after a grant.
        findViewById(R.id.cam_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pendingSong.isMaster)
                {
                    String message = getString(R.string.cannot_turnoff_selfie_camera);
                    ToastHelper.showSuccessToast(CheckMicroActivity.this, message);
                }
                else if(ContextCompat.checkSelfPermission(CheckMicroActivity.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    toggleCamera();
                }
                else
                {
                    requestCameraAccess();
                }
            }
        });
        // Saves the side the controller reports after the switch rather than the requested side,
        // so the saved value matches the camera actually in use.
        findViewById(R.id.camera_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cameraController != null)
                {
                    try
                    {
                        boolean front = !cameraController.isFrontCamera();
                        cameraController.switchCamera(front);
                        boolean nowFront = cameraController.isFrontCamera();
                        AppConfig.saveConfigValue(new NSNumber(nowFront), "camera_front");
                        AppConfig.saveConfigFile();
                    }
                    catch(Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }
        });
        // A master record with a non-empty selfie URL turns the camera on here, whatever was
        // chosen above.
        if(pendingSong.isMaster && !AppHelper.isEmptyOrNull(pendingSong.selfieUrl))
        {
            updateCamera(true);
        }
        // Seeds the headset session flag from the current state; HeadsetPlugReceiver keeps it
        // updated afterwards.
        AppConfig.getSessionConfig().putBoolean(AppUtils.isHeadsetConnected(this), "headset");
        headsetReceiver = new HeadsetPlugReceiver();
        // For a duet the start button stays hidden until a headset is present; the receiver shows
        // it again when one is plugged in.
        if(pendingSong != null && pendingSong.isTypeTwo())
        {
            ((TextView)findViewById(R.id.tvConnectHeadphone))
                    .setText(getString(R.string.sing_connect_headphone_duet2));
            if(!AppUtils.isHeadsetConnected(this))
            {
                start_barPlayback.setVisibility(View.INVISIBLE);
            }
            else
            {
                AppConfig.getSessionConfig().putBoolean(true, "headset");
            }
        }
        // Refreshes song details without starting; prepareAndStart reloads with startAfterLoad
        // true if the source is still missing.
        loadSongDetails(false);
        // Below API 23 the toggle is disabled and the not-supported text replaces the camera note
        // that showState(0) set.
        if(!isCameraSupported())
        {
            ((ImageView)findViewById(R.id.cam_toggle)).setImageResource(R.mipmap.camera_off);
            findViewById(R.id.cam_toggle).setEnabled(false);
            TextView notSupportedText = findViewById(R.id.disable_turn_off_camera_tv);
            notSupportedText.setText(getString(R.string.selfie_is_not_supported));
            notSupportedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses the exit dialog so it does not outlive the activity window.
     */
    @Override
    protected void onDestroy() {
        if(alertDialog != null){
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Called by the controller when preparation ends. With a cached file for pendingSong.url,
     * startAudioProcess runs and proceedAfterCheck follows later from ResumeRunnable; otherwise
     * proceedAfterCheck runs now.
     */
    @Override
    public void onComplete() {

        boolean needConvert = pendingSong.url != null && MediaCache.hasCachedFile(pendingSong.url);

        if (needConvert) {
            startAudioProcess();
        }

        if (!needConvert) {
            proceedAfterCheck();
        }
    }

    /**
     * When cancelled is true, it cancels the controller and finishes outright; showErrorDialog
     * uses this path. When false, it acts like back, which in state 1 shows the exit dialog.
     */
    @Override
    public void onDiscard(boolean cancelled) {
        if (cancelled)
        {
            try
            {
                if(prepareTask != null)
                {
                    prepareTask.cancel();
                    prepareTask = null;
                }

                finish();
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }

            return;
        }

        onBackPressed();
    }

    /**
     * 0 for the check screen, 1 for preparing; set only by showState.
     */
    int state;
    LoadingDialog loadingTask;
    /**
     * Set by LoadDoneRunnable after a reload with startAfterLoad; true means the song still has no
     * source, and the next prepareAndStart gives up.
     */
    boolean songInvalid;


    /**
     * Close runs onDiscard(true), which cancels preparation and finishes the activity.
     */
    void showErrorDialog(String message)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.warning);
        alertDialog.setMessage(message);
        alertDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDiscard(true);
            }
        });

        alertDialog.show();
    }
    /**
     * finishing is set before finish(), so proceedAfterCheck and ProcessRunnable do not continue
     * the flow afterwards.
     */
    void stopAndFinish()
    {
        finishing = true;
        finish();
    }
    /**
     * Continue proceeds in soundcard mode through checkMicPermission(true); the more-guide link
     * opens the help page.
     */
    void showSoundcardGuide(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_huongdan_soundcard, null);
        view.findViewById(R.id.tvContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMicPermission(true);
            }
        });
        view.findViewById(R.id.tvMoreGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuide();
            }
        });
        dialogBuilder.setView(view);
        dialogBuilder.show();
    }
    /**
     * Inflates the layout for a state. State 0 builds the check screen with the normal and
     * soundcard buttons; for type6 2 records it locks the camera toggle and shows a note saying
     * whether the camera will be on. State 1 inflates the preparing layout and starts a new
     * controller. After either, it binds the title and back button again, because setContentView
     * replaced them.
     */
    void showState(int state)
    {
        Log.e(logTag, "CheckMicroActivity, state:" + state);
        if(state == 0)
        {
            this.state = 0;
            setContentView(R.layout.activity_check_micro);
            start_barPlayback = findViewById(R.id.btnStart);
            findViewById(R.id.buttonNormal)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkMicPermission(false);
                        }
                    });
            findViewById(R.id.buttonSoundcard)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSoundcardGuide();
                        }
                    });
            cameraOffText = findViewById(R.id.disable_turn_off_camera_tv);
            if(pendingSong.type6 == 2) {
                boolean turnOnCamera = pendingSong.hasSelfie();
                cameraOffText.setVisibility(View.VISIBLE);
                findViewById(R.id.cam_toggle).setClickable(false);
                findViewById(R.id.cam_toggle).setEnabled(false);
                if(!turnOnCamera)
                    cameraOffText.setText(getResources().getString(R.string.turn_off_camera_noti));
                else
                    cameraOffText.setText(getResources().getString(R.string.turn_on_camera_noti));
            } else {
                cameraOffText.setVisibility(View.GONE);
                findViewById(R.id.cam_toggle).setClickable(true);
            }
        }
        else if(state == 1)
        {
            setContentView(R.layout.activity_preparing);
            ViewGroup frame = findViewById(R.id.preparing_frame);
            // This activity is both the host and the RecordCallback, and each call creates and
            // starts a new controller.
            prepareTask = new HeadsetRecordController(this, frame, pendingSong, this);
            prepareTask.start();

            this.state = 1;
        }

        titleView = findViewById(R.id.tvTitle);
        if(titleText != null)
        {
            titleView.setText(titleText);
        }
        backButton = findViewById(R.id.imgBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    /**
     * Fetches details for pendingSong.song. LoadCallback posts LoadDoneRunnable to the UI thread,
     * which hides any loading dialog and, when startAfterLoad is true, re-enters prepareAndStart.
     */
    void loadSongDetails(boolean startAfterLoad)
    {
        LoadCallback callback = new LoadCallback(this, startAfterLoad);
        ServerApi2.loadSong(this, pendingSong.song, callback);
    }

    /**
     * Called from ProcessRunnable's worker thread; decodes at LatencyManager.sampleRate.
     */
    void decodeToRaw(String inputPath, String outputPath)
    {
        VTCoreAudio.decodeAudioToRaw(inputPath, outputPath, LatencyManager.sampleRate);
    }

    // -1: not started, 1: decoding, 2: decoded
    int decodeState = -1;

    /**
     * Returns true and shows the upgrade dialog when the session effect's level is above the
     * user's. Without an active subscription the user's level counts as 0, so any effect with a
     * level above 0 blocks. For example, effect level 2 with subscription type 1 blocks, while
     * level 1 with type 1 passes. Effect id 0 returns false early.
     */
    boolean hasEffectNeedingUpgrade(){
        int effectId = AppConfig.getSessionConfig().readInt("play_effect");
        if (effectId == 0){
            return false;
        }
        Effect audioEffect = EffectManager.getInstance().findEffectById(effectId);
        UserProfile profile = AppConfig.getCurrentProfile().user;
        int hvlevel = 0;
        if (profile.isSubscriptionActive()){
            hvlevel = profile.getSubscriptedType();
        }
        if (audioEffect.getHvLevel() > 0 && audioEffect.getHvLevel() > hvlevel){
            showUpgradeDialog(String.format(getString(R.string.need_upgrade_for_playback_effect), UserProfile.formatLevel(audioEffect.getHvLevel())));
            return true;
        }
        return false;
    }
    /**
     * Upgrade opens the registration screen; Cancel only closes the dialog.
     */
    void showUpgradeDialog(String text){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.warning);
        dialogBuilder.setMessage(text);
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityDangkyHoivien.openRegistration(CheckMicroActivity.this);
            }
        });
        dialogBuilder.show();
    }

    /**
     * Applies an on/off camera choice to the views. The bad-device toast is only a warning, and
     * turning on continues. When on and CAMERA is granted, the effect frame is hidden and the
     * preview starts; when off, the camera is released and the effect frame shows no effect.
     */
    void updateCamera(boolean enabled)
    {
        if(enabled && !LatencyManager.isRecordingSafe()) {
            ToastHelper.showSuccessToast(this, getString(R.string.camera_on_bad_device));
        }

        // Stored before the permission check, so a grant for code 1004 reapplies this value.
        cameraEnabled = enabled;
        if(enabled)
        {

            effectFrame.setVisibility(View.INVISIBLE);

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                ((ImageView)findViewById(R.id.cam_toggle)).setImageResource(R.mipmap.camera_on);
                findViewById(R.id.frame_camera).setVisibility(View.VISIBLE);
                findViewById(R.id.frame_avatar_1).setVisibility(View.INVISIBLE);
                findViewById(R.id.frame_avatar_2).setVisibility(View.INVISIBLE);
                startCameraPreview();
            }
            else
            {
                // The effect frame stays hidden until onRequestPermissionsResult calls
                // updateCamera again, with the stored value on a grant and with false for most
                // denials.
                requestDuetCameraAccess();
                cameraPending = false;
                return;
            }
        }
        else
        {
            cameraPending = false;
            try
            {
                if(cameraController != null)
                {
                    cameraController.destroyCamera();
                }

                cameraController = null;
            }
            catch(Throwable t)
            {

            }

            ((ImageView)findViewById(R.id.cam_toggle)).setImageResource(R.mipmap.camera_off);
            findViewById(R.id.frame_camera).setVisibility(View.GONE);
            effectFrame.setVisibility(View.VISIBLE);
            effectAdapter.showEffect(null);

        }
    }
    /**
     * Mirrors ACTION_HEADSET_PLUG into the headset session flag, AppUtils.enabled and the mic
     * layouts; the state extra is 0 for unplugged and 1 for plugged.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(logTag, "Headset is unplugged");
                        AppConfig.getSessionConfig().putBoolean(false, "headset");
                        // View failures are only logged; the session flag above and
                        // AppUtils.enabled below are still updated.
                        try
                        {
                            micMissingLayout.setVisibility(View.VISIBLE);
                            micConnectedLayout.setVisibility(View.GONE);
                            // On unplug, the start button is hidden for a duet, but not in tablet
                            // mode.
                            if (pendingSong.isTypeTwo() && !AppConfig.isTabletMode()) {
                                start_barPlayback.setVisibility(View.INVISIBLE);
                            }
                        }
                        catch(Throwable t)
                        {
                            t.printStackTrace();
                        }

                        AppUtils.enabled = false;
                        break;
                    case 1:
                        Log.d(logTag, "Headset is plugged");
                        try
                        {
                            micMissingLayout.setVisibility(View.GONE);
                            micConnectedLayout.setVisibility(View.VISIBLE);
                            AppConfig.getSessionConfig().putBoolean(true, "headset");
                            // Plugging in shows the start button again if an earlier unplug or
                            // onCreate hid it.
                            if(start_barPlayback.getVisibility() == View.INVISIBLE) {
                                start_barPlayback.setVisibility(View.VISIBLE);
                            }
                        }
                        catch(Throwable t)
                        {

                        }

                        AppUtils.enabled = true;
                        break;
                    default:
                        Log.d(logTag, "I have no idea what the headset state is");
                }
            }
        }
    }
}
