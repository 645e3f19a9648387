/*
 * Hosts the karaoke recording, playback, editing and song views in a portrait activity that keeps
 * itself in a static singleton. The static start methods store a record or item, extra data and a
 * mode code in static pending fields, then launch the activity. onCreate either adopts a
 * handed-over pendingView or, after 250 ms, runs processPendingMode, which builds a RecorderView
 * through RecorderViewFactory, adds it full size to the main frame and starts it. While alive it
 * follows headset plug events to mute the view and phone call state to set inCall. Exit runs
 * through hideAndFinish, shutdown, closeFromPlayer or exitActivity, which share the static
 * finished flag.
 */
package com.tortefen.mykara.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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

import androidx.core.content.ContextCompat;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.recorder.views.RecordPlaybackView;
import com.tortefen.mykara.recorder.views.RecorderView;
import com.tortefen.mykara.recorder.views.RecorderViewFactory;

import app.banner.BannerController;
import app.banner.OpenDataBanner;
import app.event3.SuccessCallback;
import app.json.SafeJsonObject;
import app.model.RecordItem;
import app.model2.Event;
import app.model2.Record;
import app.config.StoragePaths;
import v9.AppConfig;
import app.storage.MediaCache;
import app.system.AppUtils;
import app.system.ThumbIndexCache;
import app.ui.common.DialogHelper;
import app.util.CountingThread;
import app.util2.AppHelper;
import app.util2.FileUtils;
import com.dd.plist.NSNumber;
import app.volume.VideoProcessor;
import audio.LatencyManager;

import java.util.Vector;

public class PlayerActivity extends YouTubeBaseActivity
{
    private String tag = PlayerActivity.class.getName();
 
    /**
     * Holds a default of 5 until measureScreen replaces it with the diagonal computed from the
     * display metrics.
     */
    protected double screenSizeInches = 5;
    /**
     * Set in onCreate; closeFromPlayer and exitActivity clear it only while it still points at the
     * activity being closed.
     */
    static PlayerActivity instance;

    OpenDataBanner notificationHelper;


    public int screenWidth = 0;
    public int screenHeight = 0;
    protected int densityDpi;
    protected float physicalWidthInches;
    protected float physicalHeightInches;
    /**
     * The result depends on screen density, e.g. a density factor of 2.0 gives 90 * 2.0 = 180
     * pixels.
     */
    public static int get90dpInPixels(Activity activity)
    {
        return dpToPixels(activity, 90);
    }

    /**
     * Multiplies before dividing so integer division loses less, e.g. 180 px gives 180 * 16 / 9 =
     * 320 px.
     */
    public static int get16by9HeightPixels(Activity activity)
    {
        return (get90dpInPixels(activity) * 16) / 9;
    }

    /**
     * Mode for recording over a performance
     */
    public final static int MODE_RECORD_AUDIO = 1;

    /**
     * Edit mode
     */
    public final static int MODE_EDIT_AUDIO = 3;

    /**
     * Mode for Selfie based playback
     */
    public final static int MODE_RECORD_SELFIE = 2;

    /**
     * Mode for song item playback
     */
    public final static int MODE_SONG_PLAY = 4;


    /**
     * Mode for recording a performance for an event
     */
    public final static int MODE_EVENT_PLAY = 5;


    /**
     * onActivityResult compares against this code to open the dialer when that request returns.
     */
    private final static int REQUEST_CODE_CALL_PRIVILEGE = 9001;

    /**
     * The pending fields carry data from the static start methods to the next activity instance,
     * which has no other way to receive the objects; pendingMode goes back to 0 after dispatch,
     * and shutdown clears all three.
     */
    public static Object pendingData = null;
    static Object pendingExtra = null;
    public static int pendingMode = 0;

    /**
     * A view handed over before launch; onCreate adopts it instead of dispatching pendingMode.
     * pendingCallback reaches the playlist view only when pendingExtra is an Event.
     */
    static RecordPlaybackView pendingView = null;
    static SuccessCallback pendingCallback = null;


    /**
     * Steps run in order: release any parked view, reject a record with neither url nor masterUrl,
     * close a running player, resolve the activity, store the pending state, bump retryCount, then
     * launch. A null activity falls back to the current activity, and the method returns silently
     * if there is none.
     */
    public static void startWithRecord(Activity activity, Record performance, Vector urlSources)
    {
        releaseCurrentView();
        if (performance == null || (performance.url == null && performance.masterUrl == null))
        {
            if (activity == null) activity = AppUtils.getCurrentActivity();
            if (activity == null) return;
            AppHelper.showDialogOnUiThread(activity, "", activity.getString(R.string.record_audio_error), activity.getString(R.string.action_close), null, null);
            return;
        }

        if (PlayerActivity.getInstance() != null)
        {
            try {
                PlayerActivity.getInstance().closeFromPlayer();
            } catch (Throwable e) {
            }
        }

        if (activity == null)
        {
            activity = AppUtils.getCurrentActivity();
            if (activity == null) return;
        }
        PlayerActivity.pendingData = performance;
        PlayerActivity.pendingExtra = urlSources;
        PlayerActivity.pendingMode = PlayerActivity.MODE_RECORD_AUDIO;
        AppConfig.retryCount += 1;
        activity.startActivity(new Intent(activity, PlayerActivity.class));
    }

    /**
     * Follows the same order as startWithRecord, but stores the Event as pendingExtra and keeps
     * the callback for the playlist view that processPendingMode creates in MODE_EVENT_PLAY.
     */
    public static void startWithEvent(Activity activity, Record performance, Event event, SuccessCallback callback)
    {
        releaseCurrentView();
        if (performance == null || (performance.url == null && performance.masterUrl == null))
        {
            AppHelper.showDialogOnUiThread(activity, "", activity.getString(R.string.record_audio_error), activity.getString(R.string.action_close), null, null);
            return;
        }

        if (PlayerActivity.getInstance() != null)
        {
            try {
                PlayerActivity.getInstance().closeFromPlayer();
            } catch (Throwable e) {
            }
        }

        if (activity == null)
        {
            activity = AppUtils.getCurrentActivity();
            if (activity == null) return;
        }
        pendingData = performance;
        pendingExtra = event;
        pendingMode = MODE_EVENT_PLAY;
        pendingCallback = callback;
        AppConfig.retryCount += 1;
        activity.startActivity(new Intent(activity, PlayerActivity.class));
    }

    /**
     * Unlike the record starters, this one leaves any parked view and any running player alone,
     * does not bump retryCount and does not touch pendingExtra.
     */
    public static void startWithItem(Activity activity, RecordItem songItem)
    {
        if (activity == null)
        {
            activity = AppUtils.getCurrentActivity();
            if (activity == null) return;
        }
        PlayerActivity.pendingData = songItem;
        PlayerActivity.pendingMode = PlayerActivity.MODE_SONG_PLAY;
        activity.startActivity(new Intent(activity, PlayerActivity.class));
    }

    /**
     * The passed activity is replaced by MainActivity's instance before launching. performance
     * must not be null. If the selfie file is not in the media cache, the camera setting is turned
     * off and both selfie URLs are cleared, so the player starts without a selfie.
     */
    public static void startWithSelfie(Activity activity, final Record performance)
    {
        releaseCurrentView();
        activity = MainActivity.getInstance();

        if (performance.selfieUrl != null)
        {
            if (MediaCache.findCachedPath(performance.selfieUrl) == null)
            {
                AppConfig.saveConfigValue(new NSNumber(false), "camera");
                performance.selfieUrl = null;
                performance.cachedSelfieUrl = null;
            }
        }
        AppConfig.retryCount += 1;
        PlayerActivity.pendingData = performance;
        PlayerActivity.pendingMode = PlayerActivity.MODE_RECORD_SELFIE;
        activity.startActivity(new Intent(MainActivity.getInstance(), PlayerActivity.class));
    }

    /**
     * AppConfig.lockObject holds the view that hideAndFinish parked while it kept running. The
     * view is detached from its container, the container is hidden, recording is stopped and the
     * overlay is shown. Any failure, including a cast failure, is ignored, and the finally block
     * clears lockObject so a parked view is released once.
     */
    public static void releaseCurrentView() {
        AppConfig.resetLiveRoomCallback();
        if (AppConfig.lockObject != null) {
            try {
                RecordPlaybackView playbackView = (RecordPlaybackView) AppConfig.lockObject;
                if (playbackView.container != null) {
                    playbackView.container.removeView(playbackView);
                    playbackView.container.setVisibility(View.GONE);
                }
                playbackView.stopRecording();
                playbackView.showOverlay();
            }
            catch (Throwable ignore) {

            }
            finally {
                AppConfig.lockObject = null;
            }
        }
    }

    /**
     * Converts by the display density and truncates, e.g. 90 dp at a factor of 2.625 is 236.25,
     * giving 236 pixels.
     */
    private static int dpToPixels(Activity activity, int dp)
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, activity.getResources().getDisplayMetrics());
    }

    /**
     * A record with neither url nor masterUrl gets an error dialog. Otherwise CheckMicroActivity
     * runs its microphone check first, and only its finish callback stores the pending data and
     * launches the player; pendingExtra keeps whatever it held before.
     */
    public static void startEdit(final Activity activity, final Record performance)
    {
        //make sure we got a valid record
        if (performance.url == null && performance.masterUrl == null)
        {
            AppHelper.showDialogOnUiThread(activity, "", activity.getString(R.string.bad_record_for_edit), activity.getString(R.string.action_close), null, null);
            return;
        }
        CheckMicroActivity.openForEdit(performance, activity, new CheckMicroActivity.FinishCallback() {
            @Override
            public void onFinish() {
                PlayerActivity.pendingData = performance;
                PlayerActivity.pendingMode = PlayerActivity.MODE_EDIT_AUDIO;
                Intent intent = new Intent(activity, PlayerActivity.class);
                activity.startActivity(intent);
            }
        });


    }

    /**
     * Filled lazily by ensureDataPaths on a background thread started in onCreate, so both getters
     * return null before that thread has run.
     */
    static String dataPathPrimary = null;
    static String dataPathSecondary = null;



    /**
     * @return String Karaoke data folder path.
     */
    public static String getDataPathPrimary()
    {
        return dataPathPrimary;
    }

    /**
     * Static and shared by every instance: set when an instance finishes, reset in onCreate, and
     * exitActivity returns early while it is true.
     */
    static boolean finished = false;


    ThumbIndexCache resourceManager;

    RecorderView playerView;


    /**
     * Only logs that the instance is being collected.
     */
    @Override
    protected void finalize() throws Throwable
    {

        AppHelper.logError("----PlayerActivity released");
        super.finalize();
    }

    /**
     * @return Secondary karaoke data folder.
     */
    public static String getDataPathSecondary()
    {
        return dataPathSecondary;
    }

    /**
     * @return PlayerActivity singleton.
     */
    public static PlayerActivity getInstance()
    {
        return instance;
    }

    /**
     * Reset in onCreate; onBackPressed reads it to decide whether to set pendingExit.
     */
    boolean isPlaybackStarted;

    boolean pendingExit;

    boolean wasInCall;

    boolean isPaused;

    ViewGroup actionBarContainer;

    Handler handler;


    /**
     * Set by hideAndFinish; once true, isOverlayVisible and isPaused both report false.
     */
    boolean isFinishing;


    /**
     * Change the record player background image and make the action bar transparent.
     * @param background the resource id of the background image.
     */
    public void setBackgroundImage(int background)
    {
        // Needs actionBarContainer, which onCreate looks up after setContentView, so this works
        // only after onCreate has run.
        ImageView playerBackground = (ImageView)this.findViewById(R.id.player_background_image);
        playerBackground.setVisibility(View.VISIBLE);
        playerBackground.setImageResource(background);

        actionBarContainer.setBackgroundColor(0x00000000);
    }

    /**
     * @param show if true, show the floating buttons
     */
    void initFloatingButtons(boolean show)
    {
        // When shown, a banner helper is built over the notification frame and a banner controller
        // is created asynchronously in the floating frame; banner clicks are handled by
        // OpenDataBanner with a fresh Handler. When hidden, playerOverlay stays null, so onPause
        // and onResume skip it.
        final FrameLayout floatingView = (FrameLayout)findViewById(R.id.frameFloatingButton);
        FrameLayout notificationView = (FrameLayout)findViewById(R.id.frameNotification);
        floatingView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {

            notificationHelper = new OpenDataBanner(notificationView, 0, this);
            playerOverlay = BannerController.createAsync(3, floatingView, this, new BannerController.Listener() {

                @Override
                public void onClick(SafeJsonObject data) {
                    OpenDataBanner.handleOpenData(data, new Handler(), PlayerActivity.this);
                }
            });

        }
    }

    /**
     * Add a view above the other record play views.
     */
    public void addOverlay(View overlay)
    {
        // Errors, such as an overlay that already has a parent, are swallowed, so the caller gets
        // no sign of failure.
        try
        {
            ViewGroup playerRootWindow = (ViewGroup)this.findViewById(R.id.player_root_window);
            playerRootWindow.addView(overlay);
        }
        catch (Throwable ex) {}
    }



    BannerController playerOverlay;

    /**
     * Failures are swallowed here as in addOverlay.
     */
    public void removeOverlay(View overlay)
    {
        try
        {
            ViewGroup playerRootWindow = (ViewGroup)this.findViewById(R.id.player_root_window);
            playerRootWindow.removeView(overlay);
        }
        catch (Throwable ex) {}
    }

    /**
     * Called from the background thread started in onCreate, so these fields keep their defaults
     * until it runs. Zero densities fall back to 160 for the width and height figures. Example:
     * 1080x1920 at 480 dpi on both axes gives 2.25 by 4 inches and a diagonal of sqrt(5.0625 +
     * 16), about 4.59 inches.
     */
    public void measureScreen() {
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        screenWidth = m.widthPixels;
        screenHeight = m.heightPixels;

        densityDpi = m.densityDpi;

        if (densityDpi == 0) densityDpi = 160;
        float dpiX = m.xdpi, dpiY = m.ydpi;
        if (dpiY == 0) dpiY =160;
        if (dpiX == 0) dpiX =160;

        physicalWidthInches = screenWidth/dpiX;
        physicalHeightInches = screenHeight/dpiY;

        AppHelper.logError("DEVICE: W/H=" + screenWidth + "/" + screenHeight + " PHYSIC: W/H=" + physicalWidthInches  + "/" + physicalHeightInches + " DPI=" +  densityDpi + "xDPI=" + m.xdpi);


        screenSizeInches =  Math.sqrt(Math.pow(m.widthPixels/m.xdpi, 2) + Math.pow(m.heightPixels/m.ydpi, 2));

    }

    /**
     * Listener used below API 31. Ringing sets inCall, while idle and off-hook both clear it.
     */
    public class PhoneCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state,String incomingNumber){

            switch(state){

                case TelephonyManager.CALL_STATE_IDLE:
                    onCallEnded();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    onCallEnded();
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("CallRecorder", "CALL_STATE_RINGING" );
                    // Phone is ringing

                    onCallRinging();
                    break;
            }

        }
    }

    /**
     * Joins TelephonyCallback with its call-state interface so a single anonymous object can be
     * passed to registerTelephonyCallback.
     */
    private static abstract class CallStateCallback extends TelephonyCallback implements
            TelephonyCallback.CallStateListener {
    }

    String duetAudioFile = "duetvoice1.raw";

    PhoneCallListener phoneStateListener;
    public boolean inCall = false;
    /**
     * Records whether call tracking was registered; shutdown checks it before unregistering on API
     * 31 and later, and onDestroy clears it.
     */
    private boolean telephonyCallbackRegistered = false;

    /**
     * Built only on API 31 and later, otherwise null. It maps call states to inCall in the same
     * way as PhoneCallListener.
     */
    private CallStateCallback callStateCallback = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? new CallStateCallback() {
        @Override
        public void onCallStateChanged(int state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    onCallEnded();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    onCallEnded();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("CallRecorder", "CALL_STATE_RINGING");
                    onCallRinging();
                    break;
            }
        }
    } : null;

    /**
     * The view is detached from the frame but not stopped; it is parked in AppConfig.lockObject so
     * that releaseCurrentView can stop it on the next start. Setting finished makes later
     * exitActivity calls return early. instance is not cleared here.
     */
    void hideAndFinish()
    {
        getMainFrame().removeView(playerView);
        AppConfig.lockObject = playerView;
        playerView = null;
        finish();


        isFinishing = true;
        finished = true;
    }

    void onCallEnded()
    {

        inCall = false;
    }

    void onCallRinging()
    {

        inCall = true;
    }

    View overlayMenuView = null;
    /**
     * Any current view is removed first, with errors ignored; the factory then builds the record
     * view, setView adds it full size and recording starts. mRecordMode is not passed on.
     */
    public void showRecordView(Record mode, int mRecordMode)
    {
        try {
            getMainFrame().removeView(playerView);
        }
        catch (Throwable ex) {}
        setView(playerView = RecorderViewFactory.getInstance().createRecordView(mode));
        playerView.startRecording();
    }

    /**
     * Uses the handler created in onCreate, so it can only be called after onCreate.
     */
    public void postDelayedOnUi(Runnable callback, int delay) {

        handler.postDelayed(callback, delay);
    }

    /**
     * A url that is null or shorter than 15 characters counts as invalid: an error dialog is shown
     * and the activity finishes when the positive button is pressed. Otherwise the old view is
     * replaced, and pendingExtra supplies an Event only when it is one; the pending callback is
     * passed only together with that event.
     */
    public void showPlaylistView(Record performance, boolean affectCamera, Vector urlSources)
    {

        if (performance.url == null || performance.url.length() < 15) {
            DialogHelper.showDialogAsync(this, null, getString(R.string.record_audio_error ), "OK", null, new DialogHelper.DialogButtonListener() {
                @Override
                public void onDialogResult(int result) {
                    if (result == DialogInterface.BUTTON_POSITIVE){
                        finish();
                    }
                }
            });
            return;

        }

        try {
            getMainFrame().removeView(playerView);
        }
        catch (Throwable ex) {}

        Event event = (PlayerActivity.pendingExtra != null && PlayerActivity.pendingExtra instanceof Event) ? (Event)PlayerActivity.pendingExtra : null;
        setView(playerView = RecorderViewFactory.getInstance().createPlaylistView(performance, urlSources,affectCamera, event, event != null ? pendingCallback : null));
        playerView.startRecording();
    }

    /**
     * Replaces any current view with a playback view for the song item and starts it.
     */
    void showSongView(RecordItem songItem)
    {
        try {
            getMainFrame().removeView(playerView);
        }
        catch (Throwable ex) {}

        setView(playerView = RecorderViewFactory.getInstance().createPlaybackView(songItem));
        playerView.startRecording();
    }

    /**
     * Full teardown: clears the pending handoff, stops the native player, removes call tracking
     * for the platform level in use, stops the view and shows its overlay, then finishes through
     * exitActivity after 50 ms.
     */
    public void shutdown()
    {
        PlayerActivity.pendingData = null;
        PlayerActivity.pendingExtra = null;
        PlayerActivity.pendingMode = 0;
        BridgeToSuperpowered.stopPlayer();
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (telephonyCallbackRegistered)
                telephonyManager.unregisterTelephonyCallback(callStateCallback);
        }
        else
        {
            if (phoneStateListener != null)
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        try {
            if (playerView != null) playerView.stopRecording();
            if (playerView != null) {
                playerView.showOverlay();
                playerView = null;
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        this.exitActivity(50);
    }

    /**
     * Start methods call this to close a running player before launching another. It stops the
     * view and shows its overlay but keeps the playerView reference and the pending state;
     * exceptions are only printed.
     */
    public void closeFromPlayer()
    {
        try {
            if (playerView != null) playerView.stopRecording();
            if (playerView != null) {
                playerView.showOverlay();
            }
            // Force close activity.
            finish();
            finished = true;
            if (instance == this) instance = null;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Show the menu panel.
     * @param contents
     */
    public void setOverlayMenu(View contents)
    {
        ViewGroup playerRootWindow = (ViewGroup)this.findViewById(R.id.player_root_window);
        if (overlayMenuView != null)
        {
            playerRootWindow.removeView(overlayMenuView);
        }
        overlayMenuView = contents;
        playerRootWindow.addView(contents);
    }

    /**
     * Hide the menu panel.
     */
    public void removeOverlayMenu()
    {
        // Does nothing when no menu is shown.
        if (overlayMenuView != null)
        {
            ViewGroup playerRootWindow = (ViewGroup)this.findViewById(R.id.player_root_window);
            playerRootWindow.removeView(overlayMenuView);
            overlayMenuView = null;
        }
    }

    /**
     * Maps each mode to its view: record audio opens the playlist view and creates VideoProcessor
     * when the camera setting is on; selfie opens the record view with mode 5, first setting
     * fallbackUrl to the semi-raw path for type-two records; song play and edit open their views;
     * event play opens a playlist view with affectCamera true, only when pendingExtra is an Event.
     * pendingData is left for shutdown to clear.
     */
    void processPendingMode() {
        if (pendingMode == 0) return;
        if (PlayerActivity.pendingMode == PlayerActivity.MODE_RECORD_AUDIO)
        {
            this.showPlaylistView((Record)PlayerActivity.pendingData, false, (Vector)PlayerActivity.pendingExtra);
            if (AppConfig.getConfigBool("camera"))
            {
                VideoProcessor.getInstance((Activity)this);
            }
        }
        else if (PlayerActivity.pendingMode == PlayerActivity.MODE_RECORD_SELFIE)
        {
            Record performance = (Record)PlayerActivity.pendingData;

            if (performance.isTypeTwo())
            {
                performance.fallbackUrl = performance.semiRawPath();
                setRecordView((Record) PlayerActivity.pendingData, 5);
            }
            else
            {
                setRecordView((Record) PlayerActivity.pendingData, 5);
            }
        }
        else if ( PlayerActivity.pendingMode == PlayerActivity.MODE_SONG_PLAY)
        {
            showSongView((RecordItem)PlayerActivity.pendingData);
        }
        else if (PlayerActivity.pendingMode == PlayerActivity.MODE_EDIT_AUDIO)
        {
            showEditView((Record)PlayerActivity.pendingData);
        }
        else if (PlayerActivity.pendingMode == PlayerActivity.MODE_EVENT_PLAY)
        {
            Record performance = (Record)PlayerActivity.pendingData;
            Event event = (pendingExtra != null && pendingExtra instanceof Event) ? (Event)pendingExtra : null;

            if (event != null)
            {
                showPlaylistView((Record)performance, true, null);
            }
        }
        PlayerActivity.pendingMode = 0;

    }

    /**
     * Replaces any current view with an edit view for the record and starts it.
     */
    void showEditView(Record record)
    {
        try {
            getMainFrame().removeView(playerView);
        }
        catch (Throwable ex) {}

        setView(playerView = RecorderViewFactory.getInstance().createEditView(record));
        playerView.startRecording();

    }
    /**
     * Forwards to showRecordView.
     */
    void setRecordView(Record record, int mode)
    {
        showRecordView(record, mode);
    }

    /**
     * Receives headset plug broadcasts while the activity lives and updates the session config,
     * AppUtils.enabled and the mute state of the player view.
     */
    private class HeadsetReceiver extends BroadcastReceiver {

        public void register(Activity activity)
        {
            // Unregisters first so a second register call does not leave two registrations.
            this.unregister();

            IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            activity.registerReceiver(this, intentFilter);
        }
        public void unregister()
        {
            try {
                // Unregisters through the activity; the error thrown when the receiver is not
                // registered is ignored.
                unregisterReceiver(this);
            } catch (Throwable e) {

            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // State 0 means unplugged and unmutes the view; 1 means plugged and mutes it. Any
                // other value, including -1 for a missing extra, changes nothing. A null
                // playerView throws inside the try and is only printed.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        AppConfig.getSessionConfig().putBoolean(false, "headset");
                        AppUtils.enabled = false;
                        try {
                            playerView.setMuted(false);
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        AppConfig.getSessionConfig().putBoolean(true, "headset");
                        AppUtils.enabled = true;
                        try {
                            playerView.setMuted(true);
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;

                }
            }
        }
    }

    HeadsetReceiver headsetReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Opens the dialer whenever this request returns, whatever the result code.
        if (requestCode == REQUEST_CODE_CALL_PRIVILEGE)
        {
            AppConfig.openDialer(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a menu overlay is shown or the view reports busy. Otherwise the
        // session's playing flag is cleared; a view that can exit is parked through hideAndFinish,
        // and any other case runs the full shutdown.
        if (overlayMenuView != null) return;
        if (playerView != null) {
            if(playerView.isBusy()) return;
        }

        if(this.isPlaybackStarted)
        {
            pendingExit = true;
        }

        AppConfig.getSessionConfig().putBoolean(false, "playing");
        if (playerView != null && playerView.canExit()) {
            hideAndFinish();
        } else
            this.shutdown();
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // The theme must be applied before super.onCreate and setContentView to take effect.
        app.util.ThemeHelper.applyTheme(this);

        // Buffer frame count for the native engine: 0 on low-latency devices, 1 when recording is
        // safe, otherwise estimated latency / 100 + 1, e.g. 250 gives (int)2.5 + 1 = 3.
        int mLowLatencyCircularBufferFrameCount = 0;

        // Logs disk reads, disk writes and network use on the main thread without stopping the
        // app.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());

        super.onCreate(savedInstanceState);

        try {
            // The flag is reset to false on every creation and set true only when the current
            // profile's email contains both marker substrings; any exception, such as a missing
            // profile, leaves it false.
            AppConfig.saveConfigValue(new NSNumber(false), "record_button_done_always");
            if (AppConfig.getCurrentProfile().user.email.contains("adtest") && AppConfig.getCurrentProfile().user.email.contains("devteam.example")) {
                AppConfig.saveConfigValue(new NSNumber(true), "record_button_done_always");
            }
        }
        catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        VideoProcessor.getInstance(BaseApplication.getInstance());

        // Without a session config the activity exits at once, before any receiver or listener is
        // registered.
        if (AppConfig.getSessionConfig() == null) {
            exitActivity(0);
            return;
        }
        AppConfig.getSessionConfig().putBoolean(true, "playing");
        headsetReceiver = new HeadsetReceiver();
        headsetReceiver.register(this);
        // Resets the static flags so that exitActivity works for this new instance.
        finished = isPlaybackStarted = false;
        instance = this;
        wasInCall = false;



        if (LatencyManager.isLowLatencyDevice()) mLowLatencyCircularBufferFrameCount = 0;
        else
        if (LatencyManager.isRecordingSafe()) mLowLatencyCircularBufferFrameCount = 1;
        else mLowLatencyCircularBufferFrameCount = (int)(LatencyManager.estimatedLatency / 100.0) + 1;



        // Must follow the buffer calculation above, since the count is passed in when the karaoke
        // engine starts.
        BridgeToSuperpowered.getInstance().startKaraoke(mLowLatencyCircularBufferFrameCount);


        (new CountingThread( new Runnable() {
            @Override
            public void run() {
                // Runs on a separate thread, so the data paths, resourceManager and screen metrics
                // may still be unset while the first views are built.
                try {
                    ensureDataPaths();
                    resourceManager = ThumbIndexCache.getInstance();
                    measureScreen();
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        })).start();

        // Orientation is locked to portrait before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_player);

        actionBarContainer = (ViewGroup)this.findViewById(R.id.player_actionbar);
        // Record-audio and event modes hide the action bar and use the floating buttons; all other
        // modes keep the action bar.
        if (pendingMode == MODE_RECORD_AUDIO || pendingMode == MODE_EVENT_PLAY) {

            //hide the action bar and show the floating buttons
            actionBarContainer.setVisibility(View.GONE);
            initFloatingButtons(true);
        }
        else {
            initFloatingButtons(false);
        }

        // Listen for call state changes.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)); 

    	// On API 31 and later, call tracking is registered only if READ_PHONE_STATE is granted;
    	// otherwise inCall never changes. Below 31 the listener is registered without a check.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateCallback);
                telephonyCallbackRegistered = true;
            }
        }
        else
        {
            phoneStateListener = new PhoneCallListener();

            //Listen for changes to the device call state.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            telephonyCallbackRegistered = true;
    	}

        // Created here, so getHandler returns null and postDelayedOnUi cannot be used until
        // onCreate reaches this point.
        handler = new Handler();

        // Reuse a view handed over before the activity was started
        if (pendingView != null)
        {
            // Adopts the handed-over view: adds it to the frame, points it at this activity, hides
            // the action bar and clears pendingView so a later creation does not reuse it.
            // pendingMode is not dispatched on this path.
            setView(pendingView);
            pendingView.activity = this;
            playerView = pendingView;

            RecordPlaybackView playbackView = (RecordPlaybackView)pendingView;
            pendingView.setActivity(this);

            actionBarContainer.setVisibility(View.GONE);
            pendingView = null;
        }
        else {
            // Dispatches the pending mode 250 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processPendingMode();
                }

            }, 250);
        }


    }

    /**
     * The paths are assigned once from StoragePaths, but the directories are created again on
     * every call; errors are only printed.
     */
    public void ensureDataPaths()
    {
        try
        {
            if (dataPathPrimary == null)
            {
                dataPathPrimary = StoragePaths.mykaraDir;
                dataPathSecondary = StoragePaths.cacheDir;
            }

            FileUtils.ensureDirectory(dataPathPrimary);
            FileUtils.ensureDirectory(dataPathSecondary);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /** Called when the activity is about to be destroyed. */
    @Override
    protected void onDestroy()
    {
        // Unregisters the headset receiver and call tracking. shutdown may already have removed
        // call tracking, and the flag is cleared whichever platform path was taken.
        AppHelper.logError("----PlayerActivity destroyed!");
        // The headset receiver and call tracking are released here; shutdown may have removed call tracking already.
        if (headsetReceiver != null) headsetReceiver.unregister();
        try {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                if (telephonyCallbackRegistered)
                    telephonyManager.unregisterTelephonyCallback(callStateCallback);
            }
            else if (phoneStateListener != null)
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyCallbackRegistered = false;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        super.onDestroy();


    }



    /**
     * A nonzero delay reposts this method with 0 on a new Handler bound to the calling thread's
     * looper, e.g. shutdown's 50 ms. At 0 the view is detached, the activity finishes, finished is
     * set and instance is cleared if it still points here. Once finished is set, later calls
     * return at once.
     */
    public void exitActivity(int delay)
    {
        AppHelper.logError("player exitActivity delay for ms: " + delay);
        AppHelper.logError("player exitActivity delay for ms: " + delay);
        if (finished)
        {
        	AppHelper.logError("player exitActivity completed: isActivityFinished");
            return;
        }
        
        if (delay == 0)
        {
        	AppHelper.logError("player exitActivity assigning mPlayerView = null");
            
            if (playerView != null)
            {
                try
                {
                    getMainFrame().removeView(playerView);
                    playerView = null;
                }
                catch (Throwable ex) {}
            }
            
            AppHelper.logError("player exitActivity calling finish()");
            finish();
            finished = true;
            if (instance == this) instance = null;
        }
        else
        {
        	AppHelper.logError("player exitActivity schedule for: "  + delay);
            (new Handler()).postDelayed(new Runnable() { @Override public void run() { exitActivity(0); } }, delay);
        }
    }

    @Override
    protected void onPause()
    {
        // Releases the view's resources on pause: in landscape the release is posted one second
        // later through the handler, in portrait it happens at once. Keeping the screen on is
        // turned off as well.
        this.isPaused = true;

        if (playerOverlay != null) playerOverlay.pause();

        Configuration currentConfig = getResources().getConfiguration();
        boolean isLandscape = (currentConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (isLandscape)
        {
            // In landscape the release is delayed by a second
            postDelayedOnUi(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playerView != null) playerView.releaseResources();
                    } catch (Throwable ignore) {
                    }
                }
            }, 1000);
        }
        else
            if (playerView != null) playerView.releaseResources();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Resumes the banner, keeps the screen on while the player is in front and hides the
        // view's overlay, ignoring any errors.
        super.onResume();

        if (playerOverlay != null) playerOverlay.resume();
        OpenDataBanner.noop(notificationHelper);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.isPaused = false;
        try
        {
            if (playerView != null) playerView.hideOverlay();
        }
        catch (Throwable ex) {}
    }


    /**
     * @return the frame that hosts the player views.
     */
    public ViewGroup getMainFrame()
    {
        // Looked up on each call; returns null before setContentView.
        return (ViewGroup) this.findViewById(R.id.main_frame);
    }

    /**
     * @return a handler to this activity context.
     */
    public Handler getHandler()
    {
        return handler;
    }

    /**
     * Add a fullscreen view to the main frame.
     * @param newView the fullscreen view to add.
     */
    public void setView(View newView)
    {
        // addView gives the view default layout params from the frame, so getLayoutParams is not
        // null here; they are then set to fill the frame. The view must not already have a parent.
        ViewGroup mainFrame = getMainFrame();
        mainFrame.addView(newView);

        ViewGroup.LayoutParams lp = newView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        newView.setLayoutParams(lp);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // With the action bar container found, the title goes into actionbar_title, or into
        // playercontrol_title if the first is missing; before onCreate has looked up the
        // container, it falls back to the platform title.
        try
        {
            if (this.actionBarContainer != null)
            {
                TextView textView = (TextView)this.actionBarContainer.findViewById(R.id.actionbar_title);
                if (textView == null) textView = (TextView)this.actionBarContainer.findViewById(R.id.playercontrol_title);
                if (textView != null) textView.setText(title);
            }
            else
            {
                super.setTitle(title);
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    public void setActionBarViewContent(View contents)
    {
        // Replaces all content of the action bar; it is ignored before the container has been
        // looked up.
        if (this.actionBarContainer != null)
        {
            this.actionBarContainer.removeAllViews();
            this.actionBarContainer.addView(contents);
        }
    }

    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
    }

    public boolean isOverlayVisible()
    {
        // Reports false once hideAndFinish has run, even if a menu is still set.
        return this.isFinishing ? false : (this.overlayMenuView != null);
    }

    public boolean isPaused()
    {
        return this.isFinishing ? false : this.isPaused;
    }
}
