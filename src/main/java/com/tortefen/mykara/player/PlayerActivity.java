/*
 * Hosts the karaoke player screen: it records over a performance, plays it back, previews it,
 * edits its info or reviews a saved record, depending on the mode chosen before launch. The static
 * start methods store the data, the mode and an optional callback in static pending fields, then
 * start the activity. onCreate sets up audio latency, headset and call-state listeners, then 250
 * ms later dispatchPendingMode asks PlayerViewFactory for the matching view and fills the main
 * frame with it. Back either parks the view in AppSession.savedPlayerView for later reuse or tears
 * everything down and finishes after a short delay.
 */
package com.tortefen.mykara.player;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.player.headset.CheckMicroActivity;
import com.tortefen.mykara.player.views.PlayerView;
import com.tortefen.mykara.player.views.PlayerViewFactory;
import com.tortefen.mykara.player.views.RecordingView;

import ad.Record;
import bd.DeviceInfo;
import cd.PlayerHelper;
import fe.BackgroundTask;
import fe.UiSetup;
import gd.UrlUtil;
import m2.Option;
import nc.FloatingButton;
import nc.NotificationHelper;
import tb.Config;
import u9.FileUtil;
import u9.Log2;
import ud.Dialogs;
import v9.AppSession;
import w.PermissionUtil;
import w9.Performance;
import w9.Song;
import wc.RecordCallback;
import x9.Gesture;
import xc.Analytics;
import xc.Tracker;

import java.util.Vector;

public class PlayerActivity extends YouTubeBaseActivity {

    /**
     * A view restored by onCreate instead of dispatching a pending mode, when it is non-null at
     * creation. onCreate clears it after reattaching.
     */
    static RecordingView savedOverlayView = null;
    static PlayerActivity current;
    /**
     * Static, so a delayed exitActivity run that fires after the activity has already finished
     * returns early. onCreate resets it to false for each new instance.
     */
    static boolean activityFinished = false;  //Handler bug fix!
    /**
     * Stays at this default until readScreenMetrics computes the real diagonal from pixel counts
     * and dpi.
     */
    protected double screenDiagonal = 5.00;   //Inch!
    public int screenWidth;
    public int screenHeight;
    static String storageDir;
    static String cacheDir;
    /**
     * Payload for the next instance: a Performance or a Record, depending on pendingMode. It is
     * read in dispatchPendingMode and cleared by cleanup.
     */
    static public Object pendingData;
    /**
     * Extra payload whose type depends on the mode: the vocal-track Vector for
     * MODE_PLAY_PERFORMANCE or a Song for MODE_RECORD_WITH_CALLBACK.
     */
    static Object pendingExtra;
    static public int pendingMode;
    static RecordCallback pendingCallback;
    /**
     * Mode codes kept in pendingMode; each one selects the view builder used by
     * dispatchPendingMode. MODE_NONE means nothing is left to dispatch.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_PLAY_PERFORMANCE = 1;
    private static final int MODE_PREVIEW_PERFORMANCE = 2;
    private static final int MODE_EDIT_INFO = 3;
    private static final int MODE_REVIEW_RECORD = 4;
    private static final int MODE_RECORD_WITH_CALLBACK = 5;
    protected int densityDpi;
    protected float physicalWidth;
    protected float physicalHeight;
    PlayerView playerView;
    PhoneCallListener phoneListener;
    NotificationHelper notificationHelper;
    FloatingButton floatingButton;
    HeadsetReceiver headsetReceiver;
    ViewGroup actionBar;
    /**
     * Set by onBackPressed only while finishing is true.
     */
    boolean finishRequested;
    Handler handler;
    Tracker mediaInfo;
    boolean ready, paused;
    private String className = PlayerActivity.class.getName();
    String defaultTrack = "duetvoice1.raw";
    boolean finished = false;
    boolean finishing;
    /**
     * True once a call-state listener has been registered, so that cleanup and onDestroy
     * unregister only what was actually added. On API 31+ it stays false when READ_PHONE_STATE was
     * not granted.
     */
    private boolean telephonyRegistered = false;
    /**
     * Built only on API 31 and above, otherwise null. Ringing sets callRinging; off-hook and idle
     * both clear it, so answering a call counts as the ringing having ended.
     */
    private PlayerActivity.CallStateCallback callStateListener =
            (Build.VERSION.SDK_INT >= 31) ? new PlayerActivity.CallStateCallback() {
                @Override
                public void onCallStateChanged(int state) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            Log.d("CallRecorder", "CALL_STATE_RINGING");
                            onCallRinging();
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            onCallEnded();
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            onCallEnded();
                            break;
                    }
                }
            } : null;
    public boolean callRinging = false;
    View overlayView = null;

    /**
     * Validates the performance, ends any running player, stores the pending playback state and
     * starts a new player. A performance with neither audioPath nor mediaUrl gets an error alert
     * and no launch. The launcher falls back to Analytics.getCurrentActivity() when null.
     */
    public static void startPlayback(Activity launcher, Performance p, Vector vocalTrack) {
        releaseSavedView();
        if (launcher == null) launcher = Analytics.getCurrentActivity();
        if (p == null || (p.audioPath == null && p.mediaUrl == null)) {
            if (launcher != null)
                Log2.showAlert(launcher, "", launcher.getString(R.string.record_audio_error), launcher.getString(R.string.action_close), null, null);
            return;
        }

        // Errors from finishing the previous instance are swallowed, so a broken old player cannot
        // block the new launch.
        if (getInstance() != null) {
            try {
                getInstance().forceFinish();
            } catch (Throwable lt) {
            }
        }
        if (launcher == null) launcher = Analytics.getCurrentActivity();
        if (launcher == null) return;
        pendingData = p;
        pendingExtra = vocalTrack;
        pendingMode = MODE_PLAY_PERFORMANCE;
        pendingCallback = null;
        AppSession.playerLaunchCount++;
        launcher.startActivity(new Intent(launcher, PlayerActivity.class));
    }

    /**
     * Same flow as startPlayback, but in callback mode: pendingExtra holds the Song and
     * pendingCallback is passed on to the recording view. dispatchPendingMode shows the recording
     * only when that extra really is a Song.
     */
    public static void startPlaybackWithCallback(Activity launcher, Performance p, Song song, RecordCallback callback) {
        releaseSavedView();
        if (p == null || (p.audioPath == null && p.mediaUrl == null)) {
            Log2.showAlert(launcher, "", launcher.getString(R.string.record_audio_error), launcher.getString(R.string.action_close), null, null);
            return;
        }

        if (getInstance() != null) {
            try {
                getInstance().forceFinish();
            } catch (Throwable lt) {
            }
        }
        if (launcher == null) launcher = Analytics.getCurrentActivity();
        if (launcher == null) return;
        pendingData = p;
        pendingExtra = song;
        pendingMode = MODE_RECORD_WITH_CALLBACK;
        pendingCallback = callback;
        AppSession.playerLaunchCount++;
        launcher.startActivity(new Intent(launcher, PlayerActivity.class));
    }

    /**
     * Opens a saved Record for review. Unlike the performance starters, it does not release a
     * saved view or count a launch.
     */
    public static void startWithItem(Activity launcher, Record item) {
        if (launcher == null) launcher = Analytics.getCurrentActivity();
        if (launcher == null) return;
        pendingData = item;
        pendingMode = MODE_REVIEW_RECORD;
        launcher.startActivity(new Intent(launcher, PlayerActivity.class));
    }

    /**
     * When the camera video file can't be found locally, the camera option is turned off and the
     * camera fields are cleared, so the preview goes ahead without video. The launch goes through
     * MainActivity.getInstance(), not the launcher argument.
     */
    public static void startPreview(Activity launcher, Performance p) {
        releaseSavedView();
        Activity b = MainActivity.getInstance();
        if (p.cameraVideoPath != null) {
            String fileParths = UrlUtil.findLocalFile(p.cameraVideoPath);
            if (fileParths == null) {
                AppSession.setOption(new Option(false), "camera");
                p.cameraVideoPath = null;
                p.cameraVideoMeta = null;
            }
        }
        AppSession.playerLaunchCount++;
        pendingData = p;
        pendingMode = MODE_PREVIEW_PERFORMANCE;
        b.startActivity(new Intent(MainActivity.getInstance(), PlayerActivity.class));
    }

    /**
     * Resets the player state in AppSession, then detaches, stops and releases any parked view. If
     * the cast or any step throws, the reference is still cleared, so each parked view is dropped
     * by the first call.
     */
    public static void releaseSavedView() {
        AppSession.resetPlayerState();
        if (AppSession.savedPlayerView != null) {
            try {
                RecordingView rv = (RecordingView) AppSession.savedPlayerView;
                if (rv.container != null) {
                    rv.container.removeView(rv);
                    rv.container.setVisibility(View.GONE);
                }
                rv.stop();
                rv.release();
            } catch (Throwable lt) {
            }
            AppSession.savedPlayerView = null;
        }
    }

    /**
     * Converts density-independent pixels using the display density; for example 90 dp at density
     * 3.0 gives 270 px.
     */
    private static int dpToPx(Activity a, int dp) {
        Resources r = a.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int getDefaultHeight(Activity a) {
        return dpToPx(a, 90);
    }

    public static int getDefaultWidth(Activity a) {
        // Keeps a 16:9 box on the default height: 270 px high gives 16*270/9 = 480 px wide.
        // Integer division truncates any remainder.
        return 16 * getDefaultHeight(a) / 9; //LAYOUT_WIDTH = 16*LAYOUT_HEIGHT/9;
    }

    /**
     * Defers the launch until CheckMicroActivity reports that it has finished. Only then does the
     * edit-info mode get stored and the player get started, so nothing is pending while the mic
     * check runs.
     */
    public static void startAfterMicCheck(Activity launcher, Performance p) {
        if ((p.audioPath == null && p.mediaUrl == null)) {
            Log2.showAlert(launcher, "", launcher.getString(R.string.bad_record_for_edit), launcher.getString(R.string.action_close), null, null);
            return;
        }
        CheckMicroActivity.startEditing(p, launcher, new CheckMicroActivity.OnFinishCallback() {
            @Override
            public void onFinish() {
                pendingData = p;
                pendingMode = MODE_EDIT_INFO;
                Intent intent = new Intent(launcher, PlayerActivity.class);
                launcher.startActivity(intent);
            }
        });
    }

    /**
     * Minimizes instead of tearing down: the view is detached and parked in AppSession without
     * being stopped or released. It keeps running until releaseSavedView frees it. Setting
     * finished makes hasOverlay and isPaused report false from then on.
     */
    void saveAndFinish() {
        getMainFrame().removeView(playerView);
        AppSession.savedPlayerView = playerView;
        playerView = null;
        finish();
        finished = true;
        activityFinished = true;
    }

    public static String getStorageDir() {
        return storageDir;
    }

    public static PlayerActivity getInstance() {
        return current;
    }

    public static String getCachePath() {
        return cacheDir;
    }

    /**
     * Drops any current view (a failure when there is none is ignored), then builds a preview view
     * for the performance and starts it full-frame. delayMS is accepted but not read here.
     */
    void showPlayerView(Performance item, int delayMS) {
        try {
            getMainFrame().removeView(playerView);
        } catch (Throwable lt) {
        }
        playerView = PlayerViewFactory.getInstance().createPreviewView(item);
        setView(playerView);
        playerView.start();
    }

    /**
     * Makes the action bar transparent so the background image shows through behind it.
     */
    public void setBackgroundImage(int id) {
        ImageView iv = (ImageView) findViewById(R.id.player_background_image);
        iv.setVisibility(View.VISIBLE);
        iv.setImageResource(id);
        actionBar.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The floating button frame is shown only in recording modes. Each gesture from the button is
     * passed to a NotificationHelper that draws into the notification frame.
     */
    void setupFloatingButton(boolean isRecordingMode) {
        FrameLayout rootFrame = (FrameLayout) findViewById(R.id.frameFloatingButton);
        FrameLayout notificationFrame = (FrameLayout) findViewById(R.id.frameNotification);
        rootFrame.setVisibility(isRecordingMode ? View.VISIBLE : View.GONE);
        if (isRecordingMode) {
            notificationHelper = new NotificationHelper(notificationFrame, 0, this);
            floatingButton = FloatingButton.create(3, rootFrame, this,
                    new FloatingButton.Listener() {
                        @Override
                        public void onGesture(Gesture g) {
                            notificationHelper.show(g, null);
                        }
                    });
        }
    }

    public void postDelayedOnHandler(Runnable r, int millis) {
        handler.postDelayed(r, millis);
    }

    /**
     * Unlike setOverlayMenu, the view is not stored in overlayView, so it neither blocks the back
     * button nor gets replaced later. Failures are ignored.
     */
    public void addOverlay(View v) {
        try {
            ViewGroup root = (ViewGroup) findViewById(R.id.player_root_window);
            root.addView(v);
        } catch (Throwable lt) {
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Log2.debug("----PlayerActivity released");
        super.finalize();
    }

    /**
     * Builds the edit view for a performance reached through the mic check, following the same
     * replace-and-start steps as showPlayerView.
     */
    void showPendingPlayer(Performance p) {
        try {
            getMainFrame().removeView(playerView);
        } catch (Throwable lt) {
        }
        playerView = PlayerViewFactory.getInstance().createEditView(p);
        setView(playerView);
        playerView.start();
    }

    /**
     * Refuses to record when the audio path is null or shorter than 15 characters; for example a
     * 9-character path shows the error dialog, and pressing the positive button finishes the
     * activity.
     */
    public void showRecording(Performance p, boolean continueMode, Vector vocalTrack) {
        if (p.audioPath == null || p.audioPath.length() < 15) {
            Dialogs.show(this, null, getString(R.string.record_audio_error), "OK", null, new Dialogs.Callback() {
                @Override
                public void onClick(int btn) {
                    if (btn == Dialog.BUTTON_POSITIVE) finish();
                }
            });
            return;
        }
        try {
            getMainFrame().removeView(playerView);
        } catch (Throwable lt) {
        }

        // The Song is passed only when the pending extra has that type; in MODE_PLAY_PERFORMANCE
        // the extra is the vocal Vector, so null is passed.
        Song pendingSong = null;
        if (pendingExtra != null && pendingExtra instanceof Song) {
            pendingSong = (Song) pendingExtra;
        }
        playerView = PlayerViewFactory.getInstance().createRecordingView(p, vocalTrack, continueMode, pendingSong,pendingCallback);
        setView(playerView);
        playerView.start();
    }

    void showItem(Record item) {
        try {
            getMainFrame().removeView(playerView);
        } catch (Throwable lt) {
        }
        playerView = PlayerViewFactory.getInstance().createRecordView(item);
        setView(playerView);
        playerView.start();
    }

    /**
     * Full teardown: clears the pending statics so a later launch can't replay them, stops the
     * audio engine, removes the call listener, stops and releases the view, then exits after 50
     * ms.
     */
    public void cleanup() {
        pendingData = null;
        pendingExtra = null;
        pendingMode = MODE_NONE;
        BridgeToSuperpowered.stopAudio();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= 31) {
            if (telephonyRegistered) {
                tm.unregisterTelephonyCallback(callStateListener);
            }
        } else {
            if (phoneListener != null) {
                tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        telephonyRegistered = false;

        try {
            if (playerView != null) {
                playerView.stop();
            }
            if (playerView != null) {
                playerView.release();
                playerView = null;
            }
        } catch (Throwable lt) {
            lt.printStackTrace();
        }
        exitActivity(50);
    }

    /**
     * Called on an existing instance when a new launch begins. It releases the view and finishes
     * at once, and clears the static instance only if it still points here.
     */
    public void forceFinish() {
        try {
            if (playerView != null) {
                playerView.stop();
                playerView.release();
            }
            finish();
            activityFinished = true;
            if (current == this) current = null;
        } catch (Throwable lt) {
            lt.printStackTrace();
        }
    }

    /**
     * Only one menu overlay is tracked; setting a new one removes the previous one first. While it
     * is set, onBackPressed ignores back.
     */
    public void setOverlayMenu(View v) {
        ViewGroup root = (ViewGroup) findViewById(R.id.player_root_window);
        if (overlayView != null) root.removeView(overlayView);
        overlayView = v;
        root.addView(v);
    }

    public void removeOverlayMenu() {
        if (overlayView != null) {
            ViewGroup root = (ViewGroup) findViewById(R.id.player_root_window);
            root.removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * Runs once per launch, 250 ms after onCreate, and always sets the mode back to MODE_NONE, so
     * a second call does nothing. The casts rely on each start method having stored the matching
     * payload type.
     */
    void dispatchPendingMode() {
        if (pendingMode == MODE_NONE) return;
        if (pendingMode == MODE_PLAY_PERFORMANCE) {
            showRecording((Performance) pendingData, false, (Vector) pendingExtra);
            // In play mode the PlayerHelper is prepared again with the activity itself when the
            // camera option is on.
            if (AppSession.isOptionEnabled("camera")) {
                PlayerHelper.prepare(this);
            }
        } else if (pendingMode == MODE_PREVIEW_PERFORMANCE) {
            Performance p = (Performance) pendingData;
            // Preview data is built lazily and stored on the performance before the preview view
            // is created.
            if(p.needsPreviewData()) {
                p.previewData= p.buildPreviewData();
                showRecordingAt((Performance) pendingData,5);
            } else {
                showRecordingAt((Performance) pendingData,5);
            }
        } else if (pendingMode == MODE_REVIEW_RECORD) {
            showItem((Record) pendingData);
        } else if (pendingMode == MODE_EDIT_INFO) {
            showPendingPlayer((Performance) pendingData);
        } else if (pendingMode == MODE_RECORD_WITH_CALLBACK) {
            // Callback mode records in continue mode with no vocal track; if the extra is not a
            // Song, no view is shown.
            Performance p = (Performance) pendingData;
            Song song = null;
            Object obj = pendingExtra;
            if(obj!=null && obj instanceof Song) {
                song = (Song) obj;
                showRecording(p,true,null);
            }

        }
        pendingMode = MODE_NONE;
    }

    void onCallEnded() {
        callRinging = false;
    }

    void onCallRinging() {
        callRinging = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 9001 is handled here; every other result goes just to the superclass.
        if (requestCode == 9001) {
            AppSession.handleActivityResult(this);
        }
    }

    /**
     * Back is consumed first by an open overlay menu, then by the view's own handler. Otherwise
     * the "playing" audio state is turned off and the view is either parked by saveAndFinish or
     * torn down by cleanup.
     */
    @Override
    public void onBackPressed() {
        if (overlayView != null) return;
        if (playerView != null && playerView.handleBackPressed()) return;
        if (finishing) {
            finishRequested = true;
        }

        AppSession.getAudioState().setActive(false, "playing");

        if(playerView!=null && playerView.canMinimize()) saveAndFinish();
        else cleanup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiSetup.apply(this);

        // Disk and network access on the main thread is only logged, not punished.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());

        super.onCreate(savedInstanceState);
        try {
            // The option is reset to false on every creation and turned on only when the current
            // user's email contains both listed substrings. Any failure, such as a missing
            // profile, leaves it false.
            AppSession.setOption(new Option(false), "record_button_done_always");
            if (AppSession.getCurrentUser().profile.email.contains("adtest") && AppSession.getCurrentUser().profile.email.contains("studio.example"))
                AppSession.setOption(new Option(true), "record_button_done_always");
        } catch (Throwable lt) {
            lt.printStackTrace();
        }

        PlayerHelper.prepare(BaseApplication.getInstance());

        // Without an audio state the activity finishes immediately, before any listener is
        // registered.
        if (AppSession.getAudioState() == null) {
            exitActivity(0);
            return;
        }

        AppSession.getAudioState().setActive(true, "playing");

        headsetReceiver = new HeadsetReceiver();
        headsetReceiver.register(this);
        activityFinished = false;
        current = this;
        ready = false;
        finishing = false;
        // Latency mode: low-latency devices get 0 and mid-latency devices get 1; any other device
        // gets 1 plus the output latency divided by 100, truncated. For example, an output latency
        // of 250 gives 1 + 2 = 3.
        int aplatency = 1;
        if (DeviceInfo.isLowLatency()) {
            aplatency = 0;
        } else if (DeviceInfo.isMidLatency()) aplatency = 1;
        else aplatency += (int) (DeviceInfo.outputLatency / 100.0);
        BridgeToSuperpowered.getInstance().setLatencyMode(aplatency);
        // Path setup, the tracker lookup and the screen metrics are handed to a BackgroundTask, so
        // screenDiagonal and the size fields can still hold defaults for a short time after
        // creation.
        new BackgroundTask(new Runnable() {
            public void run() {
                try {
                    initPaths();
                    mediaInfo = Tracker.getInstance();
                    readScreenMetrics();
                } catch (Throwable lt) {
                    lt.printStackTrace();
                }
            }
        }).start();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_player);
        actionBar = (ViewGroup) findViewById(R.id.player_actionbar);

        // Recording modes hide the action bar and show the floating button; this reads pendingMode
        // before dispatchPendingMode clears it.
        if (pendingMode == MODE_PLAY_PERFORMANCE || pendingMode == MODE_RECORD_WITH_CALLBACK) {
            actionBar.setVisibility(View.GONE);
            setupFloatingButton(true);
        } else {
            setupFloatingButton(false);
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // API 31 and above needs READ_PHONE_STATE before a TelephonyCallback can be registered.
        // Older versions use the PhoneStateListener without that check.
        if (Build.VERSION.SDK_INT >= 31) {
            if (PermissionUtil.checkPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                tm.registerTelephonyCallback(getMainExecutor(), callStateListener);
                telephonyRegistered = true;
            }
        } else {
            phoneListener = new PhoneCallListener();
            tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            telephonyRegistered = true;
        }

        handler = new Handler();
        // A restored view is reattached to this activity and the pending mode is not dispatched.
        // Otherwise the dispatch is delayed by 250 ms through the handler.
        if (savedOverlayView != null) {
            // restore
            setView(savedOverlayView);
            savedOverlayView.activity = this;
            playerView = savedOverlayView;
            savedOverlayView.attachActivity(this);
            actionBar.setVisibility(View.GONE);
            savedOverlayView = null;
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dispatchPendingMode();
                }
            }, 250);
        }
    }

    @Override
    protected void onDestroy() {
        Log2.debug("----PlayerActivity destroyed!");
        if (headsetReceiver != null) {
            headsetReceiver.unregister();
        }
        // Unregisters only when registered, then clears the flag so a later cleanup does not
        // unregister a second time.
        if (telephonyRegistered) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= 31) tm.unregisterTelephonyCallback(callStateListener);
            else if (phoneListener != null) tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            telephonyRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused = true;
        if (floatingButton != null) floatingButton.pause();
        // In landscape the view is paused one second later through the handler, and errors are
        // ignored; in portrait it is paused at once. Either way the screen is allowed to sleep
        // again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            postDelayedOnHandler(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playerView != null) playerView.pause();
                    } catch (Throwable lt) {
                    }
                }
            }, 1000);

        } else {
            if (playerView != null) playerView.pause();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Keeps the screen on while the player is in the foreground; onPause clears the flag
        // again.
        super.onResume();
        if (floatingButton != null) floatingButton.resume();
        NotificationHelper.refresh(notificationHelper);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        paused = false;
        try {
            if (playerView != null) playerView.resume();
        } catch (Throwable lt) {
        }
    }

    void showRecordingAt(Performance preview, int delayMS) {
        showPlayerView(preview, delayMS);
    }

    /**
     * Call-state listener used below API 31; it maps states the same way as callStateListener.
     */
    public class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("CallRecorder", "CALL_STATE_RINGING");
                    onCallRinging();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    onCallEnded();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    onCallEnded();
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    public ViewGroup getMainFrame() {
        return (ViewGroup) findViewById(R.id.main_frame);
    }

    public Handler getHandler() {
        return handler;
    }

    public void removeOverlay(View view) {
        try {
            ViewGroup root = (ViewGroup) findViewById(R.id.player_root_window);
            root.removeView(view);
        } catch (Throwable lt) {
        }
    }

    public void readScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        densityDpi = dm.densityDpi;
        if (dm.densityDpi == 0) densityDpi = 160;
        double xdpi = dm.xdpi;
        double ydpi = dm.ydpi;
        if (xdpi == 0) xdpi = 160;
        if (ydpi == 0) ydpi = 160;
        physicalWidth = dm.widthPixels / (float) xdpi;
        physicalHeight = dm.heightPixels / (float) ydpi;
        Log2.debug("DEVICE: W/H=" + screenWidth + "/" + screenHeight + " PHYSIC: W/H=" + physicalWidth + "/" + physicalHeight + " DPI=" + densityDpi + "xDPI=" + dm.xdpi);
        double x = Math.pow(dm.widthPixels / xdpi, 2);
        double y = Math.pow(dm.heightPixels / ydpi, 2);
        screenDiagonal = Math.sqrt(x + y);
    }

    public void setActionBarViewContent(View annotationEditorView) {
        if (actionBar != null) {
            actionBar.removeAllViews();
            actionBar.addView(annotationEditorView);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        try {
            if (actionBar != null) {
                TextView tv = (TextView) actionBar.findViewById(R.id.actionbar_title);
                if (tv == null) tv = (TextView) actionBar.findViewById(R.id.playercontrol_title);
                if (tv != null) tv.setText(title);
            } else {
                super.setTitle(title);
            }
        } catch (Throwable lt) {
            lt.printStackTrace();
        }
    }

    /**
     * Combines the TelephonyCallback base class with the CallStateListener interface, so one
     * object can be passed to registerTelephonyCallback and unregisterTelephonyCallback.
     */
    private abstract static class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        // Must be abstract so OnCallStateChanged need NOT be overridden
    }

    /**
     * The view must be added before its layout params are read, since addView gives it params from
     * the parent; it then fills the frame in both dimensions.
     */
    public void setView(View v) {
        getMainFrame().addView(v);
        ViewGroup.LayoutParams p = v.getLayoutParams();
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(p);
    }

    /**
     * The Config paths are copied only the first time, while storageDir is null. Both directories
     * are ensured on every call, and failures are only logged.
     */
    public void initPaths() {
        try {
            if (storageDir == null) {
                storageDir = Config.storagePath;
                cacheDir = Config.cachePath;
            }

            FileUtil.ensureDir(storageDir);
            FileUtil.ensureDir(cacheDir);
        } catch (Throwable lt) {
            lt.printStackTrace();
        }
    }

    /**
     * A wait of 0 removes the view, finishes and clears the static instance. Any other wait
     * reschedules a call with 0; for example cleanup passes 50, so the finish happens 50 ms later.
     * The activityFinished check makes later calls return early.
     */
    public void exitActivity(int waitInMS) {
        Log2.debug("player exitActivity delay for ms: " + waitInMS);
        Log2.debug("player exitActivity delay for ms: " + waitInMS);
        if (activityFinished) {
            Log2.debug("player exitActivity completed: isActivityFinished");
            return;
        }
        if (waitInMS == 0) {
            Log2.debug("player exitActivity assigning mPlayerView = null");
            if (playerView != null) {
                try {
                    getMainFrame().removeView(playerView);
                    playerView = null;
                } catch (Throwable lt) {
                }
            }
            Log2.debug("player exitActivity calling finish()");
            finish();
            activityFinished = true;
            if (current == this) current = null;
        } else {
            Log2.debug("player exitActivity schedule for: " + waitInMS);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitActivity(0);
                }
            }, waitInMS);
        }
    }

    /**
     * After saveAndFinish this reports no overlay, even if overlayView is still set.
     */
    public boolean hasOverlay() {
        if (finished) return false;
        return overlayView != null;
    }

    public boolean isPaused() {
        if (finished) return false;
        return paused;
    }

    /**
     * Mirrors headset plug events into the audio state, Analytics and the current view: state 0
     * means unplugged, 1 means plugged, and any other value, including the -1 default for a
     * missing extra, is ignored.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        public HeadsetReceiver() {
        }

        /**
         * Unregisters first, so calling register again does not register the same receiver twice.
         */
        public void register(Activity a) {
            unregister();
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            a.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        AppSession.getAudioState().setActive(false, "headset");
                        Analytics.headsetPlugged = false;
                        // The view call is wrapped because playerView is null before dispatch and
                        // after teardown; the audio state and the Analytics flag are still updated
                        // in that case.
                        try {
                            playerView.setHeadsetPlugged(false);
                        } catch (Throwable lt) {
                            lt.printStackTrace();
                        }
                        break;
                    case 1:
                        AppSession.getAudioState().setActive(true, "headset");
                        Analytics.headsetPlugged = true;
                        try {
                            playerView.setHeadsetPlugged(true);
                        } catch (Throwable lt) {
                            lt.printStackTrace();
                        }
                        break;
                    default:
                }
            }
        }

        /**
         * Unregistering a receiver that is not registered throws; that exception is swallowed, so
         * calling this more than once causes no error.
         */
        public void unregister() {
            try {
                unregisterReceiver(this);
            } catch (Throwable lt) {
            }
        }
    }
}
