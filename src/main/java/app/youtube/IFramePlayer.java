/*
 * Plays a YouTube video in a WebView that loads a local iframe page and is driven by javascript:
 * URLs. Callers use the Player methods and playVideo, and each command number goes through
 * postCommandOnUi to executeCommand on the UI thread. The page answers through YouTubeJsBridge,
 * whose calls update position, duration and the state field and forward events to the
 * PlaybackListener. The Player queries read that state field, and a black cover view hides the
 * page until playback first starts or an error arrives.
 */
package app.youtube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.views.OverlayController;

import app.playback.Player;
import app.playback.PlaybackListener;
import app.util.CountingThread;
import app.util2.AppHelper;
import v9.AppConfig;
import audio.LatencyManager;

@SuppressLint("NewApi")
public class IFramePlayer implements Player {
    WebView webView = null;
    FrameLayout container;
    YouTubeJsBridge jsBridge = null;

    // 5 = playing, 6 = paused, 10 = stopped, 99 = error
    int state;

    boolean ready = false;
    /**
     * These codes share the state field with the bare numbers 1 (just built), 5, 6, 10 and 99;
     * playing is stored as 5, not STATE_PLAYING.
     */
    final int STATE_NONE = 0;
    final int STATE_READY = 2;
    final int STATE_BUFFERING = 3;
    final int STATE_PLAYING = 4;

    /**
     * Set on API 28 and above when the page reports error 150 or 101.
     */
    public boolean drmBlocked = false;

    public float lastPosition = 0;

    /**
     * Packed into one int as width in the high 16 bits and height in the low 16, so each must stay
     * below 65536.
     */
    int screenWidth = 90;
    int screenHeight = 50;

    /**
     * Set by playVideo when the page is not ready yet; onPlayerReady clears it and starts the
     * video.
     */
    boolean playPending;
    /**
     * Sync window recorded by setSyncWindow; isRecent uses it to hold back listener callbacks for
     * that command.
     */
    long pendingSince;
    int pendingWindowMs;
    int pendingCommand;

    float volume = 0.5f;
    /**
     * Last position reported by the page, the base for extrapolation; zero means no usable report.
     */
    private float elapsedBase;
    float elapsedSeconds = 0f;
    long playStartMillis = 0;

    int startOffset;

    boolean seeking;
    int playCommand;
    public int quality;
    public float durationSeconds;
    int timeoutTicks;

    boolean playStarted;
    boolean retried;
    PlaybackListener listener;
    int jsState = -1;
    OverlayController overlay;
    String videoId;
    View coverView;

    @SuppressLint("SetJavaScriptEnabled")
    public IFramePlayer( final FrameLayout videoFrame, Activity activity,  PlaybackListener playbackListener) {
        this.container = videoFrame;
        this.listener = playbackListener;
        this.activity = activity;

        // When the native path is enabled no WebView is made, so later commands do nothing; the
        // error is posted so it reaches the listener after the constructor returns.
        if (AppConfig.isNativeYoutubeEnabled()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onError(IFramePlayer.this, "force youtube play");
                }
            },250 );
            return;
        }


        webView = new WebView(activity);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new VideoChromeClient());

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        this.jsBridge = new YouTubeJsBridge(activity);
        // Page scripts reach the bridge under the global name AndroidFunction.
        webView.addJavascriptInterface(jsBridge, "AndroidFunction");

        // pick the iframe page by device class
        new CountingThread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; low-latency devices get iframe_low.html, every other
                // device iframe.html.
                if (LatencyManager.isLowLatencyDevice()) {
                    AppHelper.logError("youtube iframe small");
                    loadUrl("file:///android_asset/iframe_low.html");
                } else {
                    if (LatencyManager.isRecordingSafe()) {
                        AppHelper.logError("youtube iframe medium");
                        loadUrl("file:///android_asset/iframe.html");
                    } else {
                        AppHelper.logError("youtube iframe default");
                        loadUrl("file:///android_asset/iframe.html");
                    }
                }
            }
        }).start();


        jsBridge.setPlayer(this);

        this.state = 1;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        videoFrame.removeView(webView);
        videoFrame.addView(webView);

        // add cover view on top
        coverView = new View(activity);
        // Added after the web view, so the FrameLayout draws it on top; onPlayStarted and
        // onPlayerError remove it.
        coverView.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams coverScreenParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        coverView.setLayoutParams(coverScreenParam);
        container.addView(coverView);
    }

    public  void setVolume(float volume)  {
        this.volume = volume;
        // Volume 0..1 becomes a percent, e.g. 0.5 gives 50; before the page is ready the command
        // is dropped and only the field keeps the value.
        this.postCommandValue(9, (int)(volume*100));
    }

    /**
     * True only while the last setSyncWindow named cmd and its window has not run out. Example:
     * setSyncWindow(6, 500) then pause() 200 ms later finds isRecent(6) true and skips onPaused.
     */
    boolean isRecent (int cmd) {
        return (this.pendingCommand == cmd) && ((System.currentTimeMillis() - pendingSince) < pendingWindowMs);
    }

    void notifyStateChanged() {
        AppHelper.logError("iFrame: state="+this.state);
        if (this.overlay != null) {
            // The runnable reads state when it runs, so the overlay gets the value current then,
            // which may be newer than at this call.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    overlay.setState(state);
                }
            });
        }
    }

    public void loadUrl(final String url) {
        if (webView == null) return;

        // WebView calls must run on its UI thread, and a javascript: URL runs the script in the
        // loaded page.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl(url);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void postCommand(final int command) {
        postCommandOnUi(command, 0, null);
    }

    void postCommandValue(final int command, final  int value) {
        postCommandOnUi(command, value, null);
    }
    void postCommandText(final int command, final String text) {
        postCommandOnUi(command, 0, text);
    }

    void postCommandOnUi(final int command, final int value, final Object data) {
        // On the main thread the command runs at once, so commands issued together, as in
        // cueAndPlay, keep their order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executeCommand(command, value, data);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        executeCommand(command, value, data);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    void executeCommand(int command, int value, Object data) {
        if (webView == null) return;
        // Commands sent before the page is ready are dropped, not queued. Only playVideo is
        // deferred, through playPending.
        if (!ready) return;
        switch (command){
            case 1: // play
                loadUrl("javascript:_playVideo()");
                break;
            case 2: // stop
                loadUrl("javascript:_stopVideo()");
                break;
            case 3: // pause
                loadUrl("javascript:_pauseVideo()");
                break;
            case 4: // seekTo
                // Milliseconds to seconds: 12500 becomes 12.5. The seeking flag is cleared by the
                // next paused, playing or ended state from the page.
                float seconds = value/1000f;
                AppHelper.logError("iframe seeking to: " + seconds);
                seeking = true;
                loadUrl("javascript:_seekTo(" + seconds + ")");
                break;

            case 5: // cue
                loadUrl("javascript:_cueVideoById('" + (String) data + "')");
                break;
            case 6: // load
                loadUrl("javascript:_loadVideoById('" + (String) data + "', 0)");
                break;

            case 7: // quality changed
                loadUrl("javascript:_changeQuality(" + value + ")");
                break;

            case 8: // set iFrame size
                // The default 90x50 arrives packed as 5898290 and is split back into 90 and 50.
                loadUrl("javascript:_setScreenSize(" + ((value >> 16)& 0x0000FFFF) + ", " + (value&0x0000FFFF) + ")");
                break;

            case 9: // set volume
                AppHelper.logError("iFrame: setVolume:" + value);
                loadUrl("javascript:_setVolume(" + value + ")");
                break;
        }
    }

    /**
     * Runs on the UI thread so the commands execute inline and in order: screen size, load by id,
     * then play. It needs ready, which onPlayerReady sets first.
     */
    void cueAndPlay() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (screenWidth > 0 && screenHeight > 0) {
                    postCommandValue(8, (screenWidth << 16)| screenHeight) ;
                }
                postCommandText(6, videoId);
                postCommandValue(1, 0);
            }
        });
    }

    public void clearWebView() {
        try {
            this.webView = null;
            this.jsBridge = null;
            this.ready = false;
        } catch (Throwable th) {
        }
    }

    /**
     * On the UI thread, runOnUiThread inside loadUrl runs at once, so the stop call reaches the
     * page before webView.destroy(). The bridge is detached so late page callbacks find no player;
     * activity, which the UI-thread posts rely on, is cleared last.
     */
    public void destroyPlayer() {
        try {
            AppHelper.logError("iFrame: destroyPlayer");
            playCommand = 0;
            durationSeconds = 0;
            elapsedBase = 0;
            executeCommand(2, 0, 0);

            try {
                container.removeView(webView);
                if (jsBridge != null) {
                    jsBridge.setPlayer(null);
                }
                if (webView != null) {
                    webView.destroy();
                }
                this.clearWebView();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            activity = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        destroyPlayer();
    }

    public OverlayController getOverlay() {
        return overlay;
    }

    @Override
    public void seekToSeconds(float seekTime) {
        // Stored first so getElapsedTimeInSeconds reports the target while not playing; 12.5 s is
        // sent as 12500 ms.
        this.elapsedSeconds = seekTime;

        postCommandValue(4, (int)(1000*seekTime));
    }


    @Override
    public void setSyncWindow(int command, int timeoutMs) {
        this.pendingCommand = command;
        this.pendingWindowMs = timeoutMs;
        this.pendingSince = System.currentTimeMillis();
    }

    /**
     * A raw page state of 3 also counts as buffering and is copied into state.
     */
    @Override
    public boolean isBuffering() {
        if (this.state == STATE_BUFFERING)  {return true;}
        if (this.jsState==3) {
            this.state = STATE_BUFFERING;
            return true;
        }
        return false;
    }

    @Override
    public boolean isPausing() {
        return this.state == 6;
    }

    @Override
    public boolean isBuffered() {
        return (state == 6 || state == 5);
    }

    @Override
    public boolean isStopped() {
        return (state == 10 || state == 99);
    }

    @Override
    public boolean hasError() {
        return state == 99;
    }

    @Override
    public float getDurationInSeconds() {
        return this.durationSeconds;
    }

    @Override
    public String getErrorString() {
        return "Error";
    }

    /**
     * While not playing, returns the stored value. While playing, adds wall time since the last
     * position report: a report of 30.0 and a call 1.5 s later give 31.5. A base of 0 returns the
     * stored value.
     */
    @Override
    public float getElapsedTimeInSeconds() {
        if (!isRunning()) return elapsedSeconds;

        if (elapsedBase > 0) {
            float sinceStartMillis = (float) (System.currentTimeMillis() - this.playStartMillis);
            this.elapsedSeconds = (elapsedBase + sinceStartMillis / 1000f);
        }
        return this.elapsedSeconds;
    }

    @Override
    public boolean isRunning() {
        return (state == 5);
    }



    // ============== playback interfaces =============

    @Override
    public String name() {
        return "iFrame Player";
    }


    @Override
    public void pause() {
        try {
            // Taken while state is still 5, so the extrapolated position is saved before the state
            // changes to paused.
            this.elapsedSeconds = getElapsedTimeInSeconds();
            playCommand = 3;
            if (state != 6) {
                state = 6;
                AppHelper.logError("iFrame: pause()");
                postCommand(3);
                if (listener != null) {
                    if (!isRecent(6)) listener.onPaused(this);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void release() {
        // Without a listener, onJsStateChanged ignores every page state, leaving state as it was.
        listener = null;
    }

    @Override
    public void resume() {
        try {
            timeoutTicks = 3;
            // Only a paused player (6) or STATE_PLAYING resumes; state becomes 5 at once, before
            // the page confirms, and the elapsed clock restarts.
            if (state != 6 && state != STATE_PLAYING) {
                AppHelper.logError("iFrame: resume but Wrong state");
            } else {
                this.state = 5;
                playCommand = 2;
                postCommand(1);
                this.playStartMillis = System.currentTimeMillis();

            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void start() {
        // Same as resume, so from any other state it only logs; playVideo is what begins playback.
        resume();
    }

    @Override
    public void stop() {
        try {
            playCommand = 4;
            state = 10;
            postCommand(2);
        } catch (Throwable th) {
        }
    }

    public void onPlayerError(final String errorCode) {
        AppHelper.logError("iFrame: ERROR=" +errorCode);
        int errorNumber = AppHelper.parseIntSafe(errorCode);

        // Error code 2 is ignored entirely: no state change and no callback.
        if (errorNumber == 2) {
            return;
        }

        if (this.coverView!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.removeView(coverView);
                    coverView  = null;
                }
            });
        }


        int previousState = this.state;
        this.state = 99;
        notifyStateChanged();

        if (errorNumber == 150) {
            // Codes 150 and 101 end with a localized message and no retry.
            drmBlocked = (Build.VERSION.SDK_INT < 28) ? false : true;
            if (this.listener != null) this.listener.onError(this, activity.getResources().getString(R.string.owner_forbid));
            return;
        }
        if (errorNumber == 101) {
            drmBlocked = (Build.VERSION.SDK_INT < 28) ? false : true;
            if (this.listener != null) this.listener.onError(this, activity.getResources().getString(R.string.youtube_not_available));
            return;
        }

        // One retry per video, and only if playback had not begun (state 3 or lower); playVideo
        // resets retried. Example: a first error while buffering calls cueAndPlay again, and a
        // second reaches the listener with the raw code.
        if (!retried && previousState <= STATE_BUFFERING) {
            retried = true;
            cueAndPlay();
        }
        else {
            if (this.listener != null) this.listener.onError(this, errorCode);
        }
    }



    public void onPlayerReady() {
        // Set before cueAndPlay, whose commands would otherwise be ignored.
        this.ready = true;
        this.state = STATE_READY;
        if (this.playPending) {
            this.playPending = false;
            cueAndPlay();
        }
    }

    /**
     * Called on the bridge's thread. A paused state raises no callback, and values not handled
     * below only update jsState.
     */
    public void onJsStateChanged(int state) {

        AppHelper.logError("iFrame: jsOnStateChanged: "+state);
        if (this.listener == null) return;

        this.jsState = state;

        switch (state) {
            case -1: { // YT_PlayerState_UNSTARTED:
                this.state = STATE_NONE;
                break;
            }
            case 0: { // YT_PlayerState_ENDED:
                AppHelper.logError("iFrame: YT_PlayerState_ENDED");
                this.seeking = false;
                this.state = 10;
                this.listener.onStopped(this);
                break;
            }
            case 1: { // YT_PlayerState_PLAYING:
                this.timeoutTicks = 10;
                this.seeking = false;
                AppHelper.logError("iFrame: YT_PlayerState_PLAYING");
                // playStarted is reset by playVideo, so onPlayStarted runs once per video.
                boolean firstPlay = !this.playStarted;
                if (firstPlay) {
                    this.playStarted = true;
                    onPlayStarted();
                }
                this.state = 5;
                // The first playing event already reported onPlaying through onPlayStarted, so
                // only later ones report here, and not within a sync window for 5.
                if (!firstPlay && !this.isRecent(5)) this.listener.onPlaying(this);
                break;
            }

            case 2: {    // pause
                this.seeking = false;
                this.state = 6;
                AppHelper.logError("iFrame: receive YT_PlayerState_PAUSED");
                break;
            }

            case 3: { // YT_PlayerState_BUFFERING:
                this.timeoutTicks = 10;
                AppHelper.logError("iFrame: YT_PlayerState_BUFFERING");
                this.state = STATE_BUFFERING;
                if (!isRecent(STATE_BUFFERING)) this.listener.onBuffering(this);
                break;
            }
        }

        notifyStateChanged();
    }

    public void onVideoEnded() {
        this.state = 10;
        notifyStateChanged();

        if (listener != null) listener.onStopped(this);
    }


    void onPlayStarted() {
        // onPlaying runs before state becomes 5, so isRunning() is still false inside that
        // callback.
        if (listener != null)  listener.onPlaying(this);
        this.state = 5;
        notifyStateChanged();

        if (this.coverView!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.removeView(coverView);
                    coverView  = null;
                }
            });
        }
    }


    /**
     * Resets the per-video flags and clears duration and position base before loading; startPos is
     * kept in startOffset.
     */
    public void playVideo(String videoId, int startPos) {
        this.videoId = videoId;
        this.startOffset = startPos;
        this.playStarted = false;
        this.retried = false;
        this.state = STATE_BUFFERING;
        notifyStateChanged();

        AppHelper.logError("iFrame: playVideo()");
        this.playCommand = 2;
        this.seeking = false;
        this.durationSeconds = 0;
        this.elapsedBase = 0;
        this.playPending = false;
        if (this.ready) {
            cueAndPlay();
        } else {
            this.playPending = true;
        }
    }

    Activity activity;

    /**
     * Stored even when the command is dropped, so cueAndPlay sends it again with the next video.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        postCommandValue(8, (screenWidth << 16)| screenHeight) ;
    }

    /**
     * Added after the web view and cover, so the overlay is drawn above both; seek changes from it
     * are ignored.
     */
    public void createOverlay() {
            ViewGroup overlayView =  (ViewGroup) LayoutInflater.from(this.activity).inflate(R.layout.view_player_overlay_controls, null);

            this.overlay = new OverlayController(overlayView, new OverlayController.OverlayCallbacks() {
                @Override
                public void onSeekChanged( float seekValue) {
                }

                @Override
                public void onReport() {
                    listener.onFinished();
                }

                @Override
                public void onPlay() {
                    resume();
                    isRecent(6);
                }

                @Override
                public void onPause() {
                    pause();
                }

                @Override
                public void onSingLater() {
                    listener.onSyncComplete();
                }

            });

            // add view
        container.addView(overlayView);
    }

    /**
     * Rebases the elapsed clock only when the position changes, so repeated identical reports do
     * not restart playStartMillis.
     */
    public void updatePosition(float currentPosition) {
        if (currentPosition!= lastPosition) {
            lastPosition = currentPosition;
            elapsedBase = currentPosition;
            playStartMillis = System.currentTimeMillis();
        }
    }

    class VideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    }

}
