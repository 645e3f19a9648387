/*
 * Runs the screen shown before a karaoke recording starts, in two states: a check screen with
 * headset hints, camera controls and playback effects, and a preparing screen driven by
 * PreparingView. The static launchers store the performance and a finish callback in static fields
 * and then start the activity, so onCreate depends on pendingSong already being set. Song data
 * loads asynchronously through LoadSongCallback and LoadSongRunnable, which can call back into
 * startRecording. Once preparation completes, the flow either decodes a semi audio file
 * (AudioDecoder, then SemiDecodeCallback, then a worker thread, then ProceedRunnable) or goes
 * straight to proceedToPlayer. proceedToPlayer opens the player preview, or in edit mode only
 * fires the callback, and then finishes this activity.
 */
package com.tortefen.mykara.player.headset;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.fragment.TipFragment;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.player.PlayerActivity;
import com.tortefen.mykara.player.views.PlayerItem;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.FrameLayoutAspect;

import device.DeviceInfo;
import audio.AudioDecoder;
import helpers.DelayThread;
import helpers.LoadingDialog;
import helpers.MessageUtil;
import helpers.NetworkUtil;
import links.UrlUtil;
import settings.CameraSetting;
import paths.AppPaths;
import tools.FileUtil;
import tools.Log2;
import core.AppContext;
import vtech.com.livekara.audioeffect.VTCoreAudio;
import api.ApiClient;
import api.Effect;
import api.EffectManager;
import api.Performance;
import api.Song;
import shared.UploadConfig;
import metrics.Analytics;
import loader.SemiLoader;
import camera.CameraPreview;
import upgrade.UpgradeFragment;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Acts as the PreparingView listener, receiving onPrepareComplete and onExit from the preparing
 * view and the error dialog.
 */
public class CheckMicroActivity extends BaseActivity implements PreparingView.Listener {
    private String tag = "CheckMicroActivity";

    private View startButton;
    private LinearLayout micYesLayout;
    private LinearLayout micNoLayout;

    private HelveticaNeueLightTextView titleView;
    private ImageView backImage;
    private String title;
    public AlertDialog alertDialog;

    LoadingDialog loadingDialog;
    /**
     * 0 means the check layout and 1 means the preparing layout; only setState assigns it, and the
     * back and resume handling branch on it.
     */
    int state;
    CameraPreview cameraView;
    PreparingView preparingView;
    EffectPanel effectPanel;
    boolean cameraEnabledOnStart;

    /**
     * Static hand-off from prepareRecord/startEditing to the new instance; onCreate reads it
     * without a null check, and proceedToPlayer sets it to null once it is handed on.
     */
    public static Performance pendingSong;
    /**
     * Called at most once from proceedToPlayer and then set to null; backing out of state 0 sets
     * it to null first, so the caller is not notified.
     */
    static OnFinishCallback finishCallback;

    /**
     * Set only when the launching intent carries edit=1; it skips the check screen and makes
     * proceedToPlayer finish without opening the player.
     */
    boolean editMode;
    float scale = 1f;
    FrameLayoutAspect effectFrame;

    private TextView cameraOffNote;

    Handler handler;
    /**
     * Set on back from state 0 and in finishSession; proceedToPlayer and the semi decode worker
     * read it so they stop advancing once the activity is being torn down.
     */
    boolean finishing = false;
    boolean pendingFlag = false;

    /**
     * When true, the duet branch of proceedToPlayer sleeps 2000 ms on the calling thread before it
     * starts loading the semi file.
     */
    static boolean needsDelay;
    /**
     * Last value passed to setCameraEnabled, recorded before the permission check so a granted
     * 1004 retry can apply the same choice again.
     */
    private boolean cameraOn = false;
    /**
     * True from the time startCamera begins polling; onResume uses it to restart the preview, and
     * disabling the camera or a missing permission clears it.
     */
    boolean cameraPending = false;
    /**
     * Set by LoadSongRunnable when a reload still leaves no audio file; startRecording then shows
     * an error and leaves instead of loading again.
     */
    boolean songInvalid;

    /**
     * Decoder for the semi file, created in startSemiDecode; it must exist before startPlayback
     * runs.
     */
    AudioDecoder recorder;

    String[] recordAudioPermission = {Manifest.permission.RECORD_AUDIO};
    String[] cameraPermission = {Manifest.permission.CAMERA};
    String[] phoneStatePermission = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Notification that this screen has handed the performance on, fired from proceedToPlayer.
     */
    public interface OnFinishCallback {
        void onFinish();
    }

    // opens the screen directly in edit mode
    public static void startEditing(Performance s, Activity activity, OnFinishCallback callback) {
        // Any running player is force-finished first so only one playback session exists.
        if (PlayerActivity.getInstance() != null)
            PlayerActivity.getInstance().forceFinish();
        // With no player items for the performance, the callback fires at once and the activity is
        // not launched, so pendingSong stays unchanged.
        Vector<PlayerItem> pis = PreparingView.getItems(s);
        if (pis == null || pis.size() == 0) {
            callback.onFinish();
            return;
        }
        pendingSong = s;
        finishCallback = callback;
        Intent intent = new Intent(activity, CheckMicroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // onCreate checks this extra to jump straight into the preparing state.
        intent.putExtra("edit", 1);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Passing null is allowed because proceedToPlayer checks the callback before calling it.
     */
    public static void prepareRecordNoCallback(Performance s, Activity activity) {
        prepareRecord(s, activity, null);
    }

    /**
     * Resets the play effect to 0, keeps the camera off below API 23, and registers an upload
     * listener. It then rewrites the performance for a duet or a solo, stores it in the static
     * fields and launches the screen; a duet launches only after the network and block checks.
     */
    public static void prepareRecord(Performance s, Activity activity, OnFinishCallback callback) {
        AppContext.getAudioControl().setEffect(0, "play_effect");
        if (!CheckMicroActivity.isAndroidMarshmallowOrNewer()) {
            CameraSetting setting = new CameraSetting(false);
            AppContext.applySetting(setting, "camera");
        }

        Log2.debug("prepare record: " + s.computeLocalCopy());

        if (PlayerActivity.getInstance() != null)
            PlayerActivity.getInstance().forceFinish();
        ApiClient.setUploadListener(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int action, Object object) {
                // Only action 1 carrying an UploadConfig is stored under "upload_config" and
                // persisted; other actions and failures are ignored.
                if (action == 1 && object != null && object instanceof UploadConfig) {
                    UploadConfig config = (UploadConfig) object;
                    AppContext.getPrefs().save(config, "upload_config");
                    AppContext.save();
                }
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });

        // A performance with a url gets cameraMode 2, which setState(0) turns into a locked camera
        // toggle with a note. A duet also needs storage access, and without it the method returns
        // without launching and without calling the callback. Without a url the title is cleared,
        // so onCreate falls back to songInfo.title.
        if (s.url != null) {
            s.cameraMode = 2;
            if (s.isDuet()) {
                if (!AppContext.hasStorageAccess(activity)) {
                    return;
                }
            }
        } else {
            s.title = null;
        }
        // A duet keeps its original song in oldSong, which the block check uses, and takes the
        // current playback song. localCopy is recomputed only after the song swap, so it reflects
        // the new song. Start time goes back to 0, and a missing url falls back to originalUrl.
        if (s.isDuet()) {
            if (DeviceInfo.isSpecialDevice()) {
                s.partner = null;
            }
            s.oldSong = s.song;
            s.song = AppContext.getPlayback().currentSong;
            s.cameraLocked = false;
            s.localCopy = s.computeLocalCopy();
            s.setStartTime(0);
            if (s.url == null)
                s.url = s.originalUrl;

        } else {
            s.song = AppContext.getPlayback().currentSong;
        }
        pendingSong = s;
        finishCallback = callback;
        if (s.isDuet())
            checkDuetAndStart(activity, s.oldSong);
        else
            restartActivity(activity);
    }

    /**
     * When offline it only shows a network message. Otherwise it shows loading on a BaseActivity
     * and asks the server whether the user is blocked on the original song; the activity launches
     * only for a false result, and a failure shows the server message.
     */
    private static void checkDuetAndStart(final Activity activity, Song song) {
        if (!NetworkUtil.isOnline(BaseApplication.getContext())) {
            MessageUtil.show(activity, activity.getString(R.string.message_network_error));
            return;
        }
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showLoading();
        }
        ApiClient.checkBlocked(activity, song.getId(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int action, Object object) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).hideLoading();
                }
                boolean blocked = (boolean) object;
                if (blocked) {
                    MessageUtil.show(activity, activity.getString(R.string.you_are_blocked_cannot_duet));
                } else {
                    restartActivity(activity);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).hideLoading();
                }
                MessageUtil.show(activity, message);
            }
        });
    }

    /**
     * Launches without the "edit" extra, so onCreate builds the check screen in state 0.
     */
    private static void restartActivity(Activity activity) {
        Intent intent = new Intent(activity, CheckMicroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * -1 means the duet semi load has not started, 1 means it is loading and proceedToPlayer
     * returns early, and 2 means it has finished, so the next call passes through to the player.
     */
    int duetStage = -1;

    /**
     * Shown when back is pressed outside state 0. Yes finishes the activity and releases the
     * preparing view, setting it to null so later onExit/onResume calls skip it, and then rebuilds
     * the state 0 layout; No only closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getResources().getString(R.string.exits_dialog_message);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finishSession();
                        if (preparingView != null) {
                            preparingView.release();
                            preparingView = null;
                        }
                        setState(0);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // From the check screen the preview is stopped, the callback is dropped so the caller gets
        // no onFinish, and finishing is set so pending decode steps stop.
        if (state == 0) {
            try {
                if (cameraView != null)
                    cameraView.stop();
                cameraView = null;
            } catch (Throwable t) {
            }
            finishCallback = null;
            finishing = true;
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }


    private HeadsetReceiver headsetReceiver;

    /**
     * Requires pendingSong to be set; the title prefers the performance title and falls back to
     * the song info title. Edit mode goes straight to state 1 and skips all check-screen setup, so
     * the mic layouts, effect panel and headset receiver stay null in that mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int fromEdit = getIntent().getIntExtra("edit", 0);
        editMode = false;
        title = pendingSong.title != null ? pendingSong.title : pendingSong.songInfo.title;
        if (fromEdit == 1) {
            editMode = true;
            setState(1);
            return;
        } else {
            // setState(0) must run first because it inflates the layout that every findViewById
            // below, including startButton, depends on.
            setState(0);
            micYesLayout = findViewById(R.id.lnYesMicro);
            micNoLayout = findViewById(R.id.lnNotMicro);

            // The mic hint starts in the not-connected form; the headset receiver switches it once
            // it reports a plugged state.
            micNoLayout.setVisibility(View.VISIBLE);
            micYesLayout.setVisibility(View.GONE);
            new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            ArrayList<Effect> effects = null;
            if (pendingSong.isDuet()) {
                // Duets use effect type 10 and solos type 9; any other performance passes a null
                // list to the panel.
                effects = EffectManager.getInstance().getEffectsByType(10, false);
            } else if (pendingSong.isSolo()) {
                effects = EffectManager.getInstance().getEffectsByType(9, false);
            }
            effectFrame = findViewById(R.id.frameEffectPlayback);
            effectPanel = new EffectPanel(pendingSong, effects, effectFrame, this, new EffectPanel.Callback() {
                public void onSelected(long id) {
                    onEffectSelected(id);
                }
            });

            // The front-camera setting is reset to true every time the screen opens.
            CameraSetting frontSetting = new CameraSetting(true);
            AppContext.applySetting(frontSetting, "camera_front");
            // Only a first run with no saved camera setting defaults it to off.
            if (!AppContext.hasSetting("camera")) {
                CameraSetting setting = new CameraSetting(false);
                AppContext.applySetting(setting, "camera");
            }
            // In a duet the camera setting follows the performance's own camera state and the
            // toggle is disabled if that camera was off. The effect frame gets an aspect value of
            // 0.75 in a duet and 1 otherwise.
            if (pendingSong.isDuet()) {
                boolean haveCam = pendingSong.isCameraOn();
                AppContext.applySetting(new CameraSetting(haveCam), "camera");
                if (!haveCam) {
                    findViewById(R.id.cam_toggle).setEnabled(false);
                }
                effectFrame.setAspectHperW(3f / 4);
            } else {
                effectFrame.setAspectHperW(1);
            }
            // Below API 23 this override runs after the duet branch, so the camera stays off there
            // whatever the duet wanted.
            if (!CheckMicroActivity.isAndroidMarshmallowOrNewer()) {
                CameraSetting setting = new CameraSetting(false);
                AppContext.applySetting(setting, "camera");
            }
            boolean cam = AppContext.getSettingBool("camera");

            cameraEnabledOnStart = true;
            // A duet with a partner on API 23 or newer forces the camera on, whatever the saved
            // setting says.
            if (pendingSong.isDuet()) {
                if (pendingSong.partner != null) {
                    if (CheckMicroActivity.isAndroidMarshmallowOrNewer()) {
                        cameraEnabledOnStart = false;
                        cam = true;
                    }
                }
            }
            setCameraEnabled(cam);
            findViewById(R.id.cam_toggle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A locked camera only shows a message. With the camera permission the tap
                    // toggles the camera; without it, request 1003 is made and its grant performs
                    // the toggle.
                    if (pendingSong.cameraLocked) {
                        String msg = getString(R.string.cannot_turnoff_selfie_camera);
                        MessageUtil.show(CheckMicroActivity.this, msg);
                    } else if (ContextCompat.checkSelfPermission(CheckMicroActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        toggleCamera();
                    } else {
                        requestCameraPermission();
                    }

                }
            });
            // The facing is flipped and then read back from the preview, so the saved
            // "camera_front" value is the facing actually in effect, not just the requested one.
            findViewById(R.id.camera_switch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cameraView != null) {
                        try {
                            boolean b = !cameraView.isFrontCamera();
                            cameraView.setFrontCamera(b);
                            b = cameraView.isFrontCamera();
                            AppContext.applySetting(new CameraSetting(b), "camera_front");
                            AppContext.save();
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }
            });

            // The camera is forced on again when the performance is camera-locked and the partner
            // does not pass Log2.isValidPartner.
            if (pendingSong.cameraLocked && !Log2.isValidPartner(pendingSong.partner)) {
                // force enable camera
                setCameraEnabled(true);
            }

            // The headset flag is seeded from the current plug state. The receiver is only created
            // here; onResume registers it.
            AppContext.getAudioControl().setFlag(Analytics.isHeadsetConnected(CheckMicroActivity.this), "headset");
            headsetReceiver = new HeadsetReceiver();
            if (pendingSong != null) {
                // Duets get different connect-headphone text and hide the start button until a
                // headset is present; the receiver shows it again on plug.
                if (pendingSong.isDuet()) {
                    ((TextView) findViewById(R.id.tvConnectHeadphone)).setText(getString(R.string.sing_connect_headphone_duet2));
                    if (!Analytics.isHeadsetConnected(CheckMicroActivity.this)) {
                        startButton.setVisibility(View.INVISIBLE);
                    } else {
                        AppContext.getAudioControl().setFlag(true, "headset");
                    }
                }
            }
            // update song status
            loadSong(false);

            // Below API 23 the toggle shows the off icon, is disabled, and a note says selfie is
            // not supported.
            if (!CheckMicroActivity.isAndroidMarshmallowOrNewer()) {
                ImageView btnToggle = findViewById(R.id.cam_toggle);
                btnToggle.setImageResource(R.mipmap.camera_off);
                findViewById(R.id.cam_toggle).setEnabled(false);
                TextView disableToggleTv = findViewById(R.id.disable_turn_off_camera_tv);
                disableToggleTv.setText(getString(R.string.selfie_is_not_supported));
                disableToggleTv.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // The exit dialog is dismissed so it does not outlive the activity window.
        if (alertDialog != null)
            alertDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; the null check covers edit mode, where no
        // receiver is created.
        if (headsetReceiver != null)
            unregisterReceiver(headsetReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A 1002 result is not acted on. 1005 is the audio request from start. 1003 is the camera
        // request from the toggle. 1004 is the camera retry.
        if (requestCode == 1002) {
            if (grantResults.length == 1) {
                int result = grantResults[0];
            }
        } else if (requestCode == 1003) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toggleCamera();
            }
        } else if (requestCode == 1005) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                startRecording();
            }
        } else if (requestCode == 1004) {
            // A granted retry applies the last requested camera state again. A denial in a duet
            // with a partner offers a retry or a back press; otherwise the camera is turned off.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setCameraEnabled(cameraOn);
            } else {
                if (pendingSong.isDuet() && pendingSong.partner != null) {
                    Log2.showDialog(CheckMicroActivity.this, "", getString(R.string.duet_selfie_camera_perm_failed), getString(R.string.ok), getString(R.string.cancel), new Log2.DialogCallback() {
                        @Override
                        public void onResult(int res) {
                            if (res == 1) {
                                requestCameraPermissionRetry();
                            } else if (res == 2) {
                                onBackPressed();
                            }
                        }
                    });

                } else
                    setCameraEnabled(false);
            }
        }

    }

    @Override
    protected void onResume() {
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state right away and the mic layouts update on every resume.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, intentFilter);
        // Runs only when the screen is in state 0 and still holds a preparing view; it restarts a
        // pending camera and re-applies the 3:4 frame height.
        if (state == 0 && preparingView != null) {
            try {
                if (cameraPending)
                    setCameraEnabled(true);
                adjustCameraHeight();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        super.onResume();
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, cameraPermission, 1003);
    }

    private void requestCameraPermissionRetry() {
        ActivityCompat.requestPermissions(this, cameraPermission, 1004);
    }

    private void requestAudioPermission() {
        ActivityCompat.requestPermissions(CheckMicroActivity.this, recordAudioPermission, 1005);
    }

    /**
     * Reads the saved camera setting rather than cameraOn. Below API 23, an on setting only
     * produces the not-supported message. Otherwise the setting is flipped, persisted and applied.
     */
    private void toggleCamera() {
        boolean isOn = AppContext.getSetting("camera").isOn();
        if (isOn && !CheckMicroActivity.isAndroidMarshmallowOrNewer()) {
            MessageUtil.show(this, getString(R.string.selfie_is_not_supported));
            return;
        }
        boolean enable = !isOn;
        AppContext.applySetting(new CameraSetting(enable), "camera");
        AppContext.save();
        setCameraEnabled(enable);
    }


    /**
     * State 0 inflates the check layout and wires the normal and soundcard buttons; cameraMode 2
     * locks the toggle and shows text that matches the performance's camera. State 1 inflates the
     * preparing layout and shows a new PreparingView on it. Both layouts must provide the title
     * and back views used at the end, and any other value changes neither the layout nor state.
     */
    void setState(int state) {
        Log.e(tag, "CheckMicroActivity, state:" + state);
        if (state == 0) {
            this.state = state;
            setContentView(R.layout.activity_check_micro);
            startButton = findViewById(R.id.btnStart);
            findViewById(R.id.buttonNormal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startWithMode(false);
                }
            });
            findViewById(R.id.buttonSoundcard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSoundcardGuide();
                }
            });
            cameraOffNote = findViewById(R.id.disable_turn_off_camera_tv);
            if (pendingSong.cameraMode == 2) {
                boolean isOn = pendingSong.isCameraOn();
                cameraOffNote.setVisibility(View.VISIBLE);
                findViewById(R.id.cam_toggle).setClickable(false);
                findViewById(R.id.cam_toggle).setEnabled(false);
                if (isOn) {
                    cameraOffNote.setText(getResources().getString(R.string.turn_on_camera_noti));
                } else {
                    cameraOffNote.setText(getResources().getString(R.string.turn_off_camera_noti));
                }
            } else {
                cameraOffNote.setVisibility(View.GONE);
                findViewById(R.id.cam_toggle).setClickable(true);
            }

        } else if (state == 1) {
            setContentView(R.layout.activity_preparing);
            ViewGroup frame = findViewById(R.id.preparing_frame);
            preparingView = new PreparingView(CheckMicroActivity.this, frame, pendingSong, this);
            preparingView.show();
            this.state = state;
        }
        titleView = findViewById(R.id.tvTitle);
        if (title != null) {
            titleView.setText(title);
        }
        backImage = findViewById(R.id.imgBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    void setCameraEnabled(boolean enable) {
        if (enable) {
            // A known bad camera device only gets a warning; the camera is still enabled.
            if (DeviceInfo.isBadCameraDevice()) {
                MessageUtil.show(this, getString(R.string.camera_on_bad_device));
            }
        }
        this.cameraOn = enable;
        if (enable) {
            effectFrame.setVisibility(View.INVISIBLE);

            // With the permission granted, the preview replaces the effect frame and both avatars.
            // Without it, request 1004 is made and the effect frame stays hidden until the result
            // comes back.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                ImageView btnToggle = findViewById(R.id.cam_toggle);
                btnToggle.setImageResource(R.mipmap.camera_on);
                findViewById(R.id.frame_camera).setVisibility(View.VISIBLE);
                findViewById(R.id.frame_avatar_1).setVisibility(View.INVISIBLE);
                findViewById(R.id.frame_avatar_2).setVisibility(View.INVISIBLE);
                startCamera();
            } else {
                requestCameraPermissionRetry();
                cameraPending = false;
            }

        } else {
            // Turning off stops and drops the preview, brings back the effect frame and resets the
            // effect panel.
            cameraPending = false;
            try {
                if (cameraView != null)
                    cameraView.stop();
                cameraView = null;
            } catch (Throwable ignored) {
            }

            ImageView btnToggle = findViewById(R.id.cam_toggle);
            btnToggle.setImageResource(R.mipmap.camera_off);
            findViewById(R.id.frame_camera).setVisibility(View.GONE);
            effectFrame.setVisibility(View.VISIBLE);
            effectPanel.reset(null);
        }

    }

    /**
     * Handles the headset plug broadcast, where the "state" extra is 0 for unplugged and 1 for
     * plugged; other values are only logged. It keeps the audio control "headset" flag, the mic
     * layouts, the start button and Analytics.headsetPlugged in line with that state. The UI
     * updates are wrapped in try blocks, so Analytics.headsetPlugged is still assigned if they
     * throw.
     */
    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(tag, "Headset is unplugged");
                        AppContext.getAudioControl().setFlag(false, "headset");
                        try {
                            micNoLayout.setVisibility(View.VISIBLE);
                            micYesLayout.setVisibility(View.GONE);
                            // After an unplug, a duet hides the start button again unless the
                            // audio control already reports audio ready.
                            if (pendingSong.isDuet() && !AppContext.isAudioReady()) {
                                startButton.setVisibility(View.INVISIBLE);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        Analytics.headsetPlugged = false;
                        break;
                    case 1:
                        Log.d(tag, "Headset is plugged");
                        try {
                            micNoLayout.setVisibility(View.GONE);
                            micYesLayout.setVisibility(View.VISIBLE);

                            AppContext.getAudioControl().setFlag(true, "headset");
                            if (startButton.getVisibility() == View.INVISIBLE)
                                startButton.setVisibility(View.VISIBLE);
                        } catch (Throwable ignored) {

                        }
                        Analytics.headsetPlugged = true;
                        break;
                    default:
                        Log.d(tag, "I have no idea what the headset state is");
                }
            }
        }
    }

    /**
     * Gives the preview frame a 3:4 portrait height from the screen width; for example, 1080 wide
     * becomes (int)(1080*4/3) = 1440 tall.
     */
    private void adjustCameraHeight() {
        int screenWidth = Analytics.getScreenWidth(this);
        FrameLayout frame = findViewById(R.id.camera_surface_frame);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        params.height = (int) (screenWidth * 4f / 3);
        frame.setLayoutParams(params);
    }

    /**
     * If the frame has no width yet because it is not laid out, the method re-posts itself every
     * 50 ms until it does. handler is then set to null so a later call creates a fresh one. The
     * measured size goes through Analytics.dpToPx before it is passed to the preview.
     */
    private void startCamera() {
        cameraPending = true;
        if (handler == null)
            handler = new Handler();
        int width = findViewById(R.id.camera_surface_frame).getWidth();
        int height = findViewById(R.id.camera_surface_frame).getHeight();
        // wait until the frame has been laid out
        if (width == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCamera();
                }
            }, 50);
            return;
        }
        handler = null;
        cameraView = new CameraPreview(this, findViewById(R.id.camera_surface_frame), false);
        int mh = (int) Analytics.dpToPx(width, rootView.getContext());
        int mv = (int) Analytics.dpToPx(height, rootView.getContext());
        cameraView.start(mh, mv, null);
    }


    /**
     * The upgrade gate runs only when the camera setting is off; with the camera on, the selected
     * effect is not checked.
     */
    final void startRecording() {
        boolean range2 = AppContext.getSetting("camera").isOn();
        if (!range2) {
            if (showUpgradeIfNeeded())
                return;
        }
        // With an audio file present, a preview that is laid out is stopped and the screen moves
        // to state 1. Otherwise the song is reloaded once with proceed=true, and LoadSongRunnable
        // comes back here with songInvalid set. If the file is still missing, this branch shows
        // the invalid-song message and leaves instead of looping.
        if (pendingSong != null && pendingSong.songInfo != null && pendingSong.songInfo.audioFile != null) {
            scale = 1f;
            if (cameraView != null && cameraView.getHeight() != 0)
                cameraView.stop();
            setState(1);
        } else {
            if (songInvalid) {
                MessageUtil.show(this, getString(R.string.invalid_song));
                onBackPressed();
            } else {
                // The loading dialog is created only once; LoadSongRunnable hides it and sets it
                // back to null.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(this);
                    loadingDialog.show(false);
                }
                loadSong(true);
            }
        }
    }

    void finishSession() {
        finishing = true;
        finish();
    }

    @Override
    public void onPrepareComplete() {
        boolean playSemi = false;
        if (pendingSong.url != null && UrlUtil.isValidUrl(pendingSong.url)) {
            playSemi = true;
            startSemiDecode();
        }
        if (!playSemi) {
            proceedToPlayer();
        }
    }

    private void startSemiDecode() {
        // The record path is cleared first because it is the raw output target. The decoder writes
        // temp/semi.wav, and SemiDecodeCallback then converts that file into the record path.
        final String fileUrl = UrlUtil.buildUrl(pendingSong.url, UrlUtil.baseUrl);
        final String rawSemi = pendingSong.getRecordPath();
        FileUtil.clearFile(rawSemi);
        recorder = new AudioDecoder(this);
        recorder.setListener(new SemiDecodeCallback(CheckMicroActivity.this, rawSemi));
        startPlayback(fileUrl, AppContext.tempDir + "/semi.wav");
    }

    /**
     * The decode call is posted through runOnUiThread; recorder must already be set by
     * startSemiDecode.
     */
    void startPlayback(final String fileUrl, final String outputPath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recorder.decode(fileUrl, outputPath);
            }
        });
    }

    void decodeToRaw(String path, String outputPath) {
        // Converts at the device sample rate; the semi decode worker thread calls it, not the UI
        // thread.
        VTCoreAudio.decodeAudioToRaw(path, outputPath, DeviceInfo.sampleRate);
    }

    void proceedToPlayer() {
        // Returns while a duet semi load is running (stage 1) or once the activity is finishing,
        // so repeated calls in those states do nothing.
        if (duetStage == 1)
            return;
        if (finishing)
            return;
        // Only a duet whose song info has state 2 takes the semi-load detour, and only on its
        // first pass (stage -1). The loader's completion sets stage 2 and re-enters, whether or
        // not the load succeeded, and that second pass skips this branch.
        boolean isDuet = pendingSong.songInfo.state == 2 && pendingSong.isDuet();
        if (isDuet) {
            if (duetStage == -1) {
                duetStage = 1;
                try {
                    if (needsDelay)
                        Thread.sleep(2000);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                final String rawSemi = AppPaths.tempDir + "/semi.wav";
                FileUtil.clearFile(rawSemi);
                String fileUrl = UrlUtil.buildUrl(pendingSong.url, UrlUtil.baseUrl);
                SemiLoader loader = new SemiLoader(CheckMicroActivity.this, fileUrl, rawSemi, new SemiLoader.LoadListener() {
                    @Override
                    public void onFinished(boolean success) {
                        duetStage = 2;
                        proceedToPlayer();
                    }
                });
                loader.start();
                return;
            }
        }
        // Edit mode only notifies the callback. Otherwise the player preview starts with the
        // performance before the static field is set to null. Both paths finish this activity
        // about 1 s later from a background thread.
        if (editMode) {
            preparingView = null;
            pendingSong = null;
            if (finishCallback != null) {
                finishCallback.onFinish();
                finishCallback = null;
            }
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            new DelayThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        finish();
                    } catch (Throwable ignored) {

                    }
                }
            }).start();
        } else {
            preparingView = null;
            PlayerActivity.startPreview(CheckMicroActivity.this, pendingSong);
            pendingSong = null;
            if (finishCallback != null) {
                finishCallback.onFinish();
                finishCallback = null;
            }
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        finish();
                    } catch (Throwable ignored) {

                    }
                }
            }).start();
        }
    }

    public static boolean isAndroidMarshmallowOrNewer() {
        // API 23 is Android 6.0 Marshmallow.
        return Build.VERSION.SDK_INT >= 23;
    }

    void onEffectSelected(long id) {
        // The panel's upgrade sentinel opens the upgrade screen instead of selecting an effect;
        // any other id becomes the play effect.
        if (id == EffectPanel.UPGRADE_EFFECT_ID) {
            UpgradeFragment fragment = new UpgradeFragment();
            showFragment(fragment, true);
        } else {
            AppContext.getAudioControl().setEffect((int) id, "play_effect");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Close routes through onExit(true), which releases the preparing view and finishes.
     */
    void showErrorDialog(String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.warning);
        b.setMessage(message);
        b.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onExit(true);
            }
        });
        b.show();
    }

    void showUpgradeDialog(String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.warning);
        b.setMessage(message).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityDangkyHoivien.openUpgrade(CheckMicroActivity.this);
                    }
                }).show();
    }

    /**
     * Effect 0 means none and never blocks. Otherwise the effect's required level is compared with
     * the current song's level, which is 0 when the song has none; for example, required 2 against
     * level 1 shows the dialog and returns true, which makes startRecording stop. A required level
     * of 0 never blocks.
     */
    boolean showUpgradeIfNeeded() {
        int effectId = AppContext.getAudioControl().getEffect("play_effect");
        if (effectId == 0)
            return false;
        Effect effect = EffectManager.getInstance().getEffect(effectId);
        Song song = AppContext.getPlayback().currentSong;
        int level = song.hasLevel() ? song.getLevel() : 0;
        if (effect.getRequiredLevel() > 0 && effect.getRequiredLevel() > level) {
            String m = String.format(getString(R.string.need_upgrade_for_playback_effect), Song.formatCost(effect.getRequiredLevel()));
            showUpgradeDialog(m);
            return true;
        }
        return false;
    }


    /**
     * true releases the preparing view and finishes; false goes through onBackPressed, which shows
     * the exit dialog outside state 0.
     */
    @Override
    public void onExit(boolean finish) {
        if (finish) {
            try {
                if (preparingView != null) {
                    preparingView.release();
                    preparingView = null;
                }
                finish();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            onBackPressed();
        }

    }

    void loadSong(boolean b) {
        // The flag is handed to LoadSongCallback and decides whether the load ends by re-entering
        // startRecording.
        ApiClient.loadSongData(pendingSong.songInfo, new LoadSongCallback(this, b));
    }


    private void showTip() {
        // The tip text is read and then cleared before TipFragment opens through the carrier
        // activity.
        String text = AppContext.getTipText();
        AppContext.clearTip();
        ActivityFragmentCarrier.start(CheckMicroActivity.this, TipFragment.newInstance(text, getString(R.string.tip)));
    }

    /**
     * Continue starts in soundcard mode and the second link opens the tip; the dialog itself is
     * built from the soundcard guide layout.
     */
    void showSoundcardGuide() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_huongdan_soundcard, null);

        dialogView.findViewById(R.id.tvContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWithMode(true);
            }
        });

        dialogView.findViewById(R.id.tvMoreGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTip();
            }
        });

        dialogBuilder.setView(dialogView);
        dialogBuilder.show();
    }


    void startWithMode(boolean soundcard) {
        // The mode is saved before the permission check so it applies on either path; the 1005
        // result calls startRecording whether or not it is granted.
        AppContext.saveMode(soundcard);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            requestAudioPermission();
        }
    }
}
