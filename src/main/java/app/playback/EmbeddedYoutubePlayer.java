/*
 * Wraps the YouTube Android Player API behind the app's Player interface. loadVideo stores the
 * video id, start offset and preload flag, then builds a YouTubePlayerView inside the given
 * container and initialises it with an API key read from AppConfig. When initialisation succeeds,
 * attachPlayerListeners maps the library's callbacks onto the integer state field (3 loading or
 * buffering, 4 loaded, 5 playing, 6 paused, 10 ended) and forwards them to the PlaybackListener,
 * unless setSyncWindow is suppressing them. resume, pause, start and stop drive the library
 * player, and getElapsedTimeInSeconds fills in position between the library's coarse reports.
 * destroyPlayer releases the player and view but keeps the listener, so a later loadVideo can
 * reuse the instance.
 */
package app.playback;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.tortefen.mykara.recorder.PlayerActivity;

import v9.AppConfig;
import app.util2.AppHelper;
import com.google.android.youtube.player.YouTubeInitializationResult;

public class EmbeddedYoutubePlayer implements Player {
    protected ViewGroup container;
    protected PlaybackListener listener;
    /**
     * Holds the listener while the instance is destroyed; loadVideo puts it back.
     */
    PlaybackListener destroyedListener;


    String videoId;
    protected int startOffset;
    protected int state;
    protected int bufferingState = 3;
    protected boolean destroyed;
    /**
     * Time of the last buffering callback; isBuffered needs 500 ms to pass after it before a
     * buffering state counts as buffered.
     */
    long stateChangeTime;
    int controlsStyle;

    /**
     * Sync window set by setSyncWindow: callbacks for delayState are not forwarded for delayMillis
     * after delayStartTime.
     */
    int delayMillis, delayState;
    long delayStartTime;
    YouTubePlayer youTubePlayer;
    YouTubePlayerView playerView;

    /**
     * Wall-clock time at which lastPositionMs was sampled, used to extrapolate the position
     * between samples.
     */
    long lastTickTime = 0;
    boolean pendingPause = false;
    boolean autoPlay;
    boolean playbackStarted;
    boolean busy = false;
    /**
     * Start offset in milliseconds still to be applied; onLoaded seeks to it once and clears it.
     */
    int pendingSeekMs;
    /**
     * Last known playback position in milliseconds, returned as the elapsed time when not running.
     */
    long lastPositionMs;
    /**
     * When set, the first onVideoStarted pauses the video instead of reporting playing.
     */
    boolean preloadOnly;

    /**
     * Baseline position, consecutive poll count and on/off flag for the pollPlayback loop started
     * by resume.
     */
    double pollStartPosition = 0;
    boolean pollingActive;
    int pollCount;

    // After play(), polls every 100 ms until the position has moved on, then reports playing
    void pollPlayback(){
        if (!pollingActive) {
            return;
        }
        if (youTubePlayer == null) {
            return;
        }
        // Paused, ended and the other listed states end the loop without rescheduling.
        if (state == 99 || state == 6 || state == 10 || state == 9) {
            return;
        }
        // About 201 checks at 100 ms apart, roughly 20 seconds, before giving up without reporting
        // playing.
        if (pollCount > 200) {
            pollingActive = false;
            pollCount = 0;
            return;
        }
        // The first check records the baseline position that later checks compare against.
        if (pollCount == 0) {
            pollStartPosition = youTubePlayer.getCurrentTimeMillis();
        }
        // More than 20 ms of progress counts as playing; for example a baseline of 5000 ms and a
        // reading of 5030 ms pass this test.
        if (youTubePlayer.getCurrentTimeMillis() - pollStartPosition > 20.d) {
            pollingActive = false;
            pollCount = 0;
            state = 5;
            playbackStarted = true;
            if (listener != null) {
                listener.onPlaying(this);
            }
            AppHelper.logError("YOUTUBEPLAYER: onPlaying");
        } else {
            // Re-runs this check on the UI thread after 100 ms; any exception from it is dropped.
            activity.postDelayedOnUi(new Runnable() {
                @Override
                public void run() {
                    try {
                        pollPlayback();
                    } catch (Throwable t) {

                    }
                }
            }, 100);
        }
        ++pollCount;

    }
    /**
     * Taken from PlayerActivity's static instance when this object is constructed; the view and
     * all UI-thread posts use it.
     */
    PlayerActivity activity = PlayerActivity.getInstance();

    void createPlayerView(boolean run) {
        // Reset so that isBuffered does not treat the new player's buffering state as buffered
        // until onLoaded or onPlaying sets it again.
        playbackStarted = false;
        // A new view is built on every call, including the reconnect path in onError.
        playerView = new YouTubePlayerView(activity);
        playerView.bringToFront();
        playerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        String apiKey = AppConfig.getConfigString("YoutubeDeveloperID", "YOUR_YOUTUBE_API_KEY");
        // Initialisation completes asynchronously; the player is only usable, and youTubePlayer
        // only non-null, after onInitializationSuccess runs.
        playerView.initialize(apiKey, new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                try {
                    youTubePlayer = player;

                    // Applied as soon as the player exists, so a style chosen before
                    // initialisation takes effect.
                    setControlsStyle(controlsStyle);
                    // destroyPlayer may have run while initialisation was pending; the new player
                    // is then released at once and nothing is loaded.
                    if (destroyed) {
                        player.release();
                        youTubePlayer = null;
                        return;
                    }
                    youTubePlayer.setFullscreenControlFlags(2);
                    // loadVideo starts playback as well as loading, which is why onVideoStarted
                    // has to pause when preloadOnly is set.
                    youTubePlayer.loadVideo(videoId);
                    attachPlayerListeners();
                    setAutoPlay(autoPlay);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
                // Failure is only logged: youTubePlayer stays null, so isRunning stays false and
                // resume calls onPlayerUnavailable.
                AppHelper.logErrorWithTag("PlayerEmbededPlayer", "Youtube Init ERROR: " + error.toString());
            }
        });

        // The view joins the container straight away, before initialisation has finished.
        container.addView(playerView);
    }

    public void setAutoPlay(boolean b) {

    }

    public void destroyPlayer() {
        try {
            // Cleared first so that callbacks arriving during or after release find no listener
            // and report nothing. It is kept aside for a later loadVideo.
            if (!destroyed) destroyedListener = listener;
            listener = null;
            destroyed = true;
            state = 0;
            playbackStarted = false;
            if (youTubePlayer != null) {
                try {
                    youTubePlayer.release();
                    youTubePlayer = null;
                } catch (Throwable ignore) {

                }
            }
            // Removes the view from the container so a later loadVideo can add a fresh one.
            if (playerView != null) {
                youTubePlayer = null;
                container.removeView(playerView);
            }
            playerView = null;
            AppHelper.logError("----destroyPlayer!!!");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        destroyPlayer();
    }

    @Override
    public boolean isPausing() {
        return state == 6;
    }


    public EmbeddedYoutubePlayer(ViewGroup container, PlaybackListener listener) {
        // Style 2 selects the MINIMAL player style in setControlsStyle.
        controlsStyle = 2;
        stateChangeTime = 0;
        this.container = container;
        this.listener = listener;
    }

    public void loadVideo(String videoId, int startOffset, boolean preloadOnly) {
        // Cleared so that an instance destroyed earlier can load again, reporting to the listener
        // it had; state stays 3 until onLoaded moves it to 4.
        if (destroyed) listener = destroyedListener;
        destroyed = false;
        this.videoId = videoId;
        this.startOffset = startOffset;
        // Copied so that onLoaded can seek to the offset once and then clear it.
        pendingSeekMs = startOffset;
        // Cleared so the elapsed-time extrapolation starts over for the new video.
        lastPositionMs = 0;
        this.preloadOnly = preloadOnly;
        state = 3;
        createPlayerView(true);
    }

    @Override
    protected void finalize() throws Throwable {
        AppHelper.logError("----PlayerEmbedded released");
        super.finalize();
    }

    @Override
    public float getDurationInSeconds() {
        try {
            if (youTubePlayer != null) {
                // Before initialisation, or if the call throws, the duration is reported as 0.
                return youTubePlayer.getDurationMillis() / 1000f;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return 0;
    }


    @Override
    public float getElapsedTimeInSeconds() {
        try {
            // While not playing, the last cached position is returned without querying the player.
            if (!isRunning()) {
                return lastPositionMs / 1000f;
            }
            if (youTubePlayer != null) {
                // A cache of 0 is seeded from the player on the first running call.
                if (lastPositionMs == 0) {
                    lastPositionMs = youTubePlayer.getCurrentTimeMillis();
                    lastTickTime = System.currentTimeMillis();
                }
                // Within one second of the last sample the position is extrapolated from
                // wall-clock time; for example a sample of 12000 ms taken 400 ms ago gives 12.4 s.
                if (System.currentTimeMillis() - lastTickTime < 1000) {
                    long dt = System.currentTimeMillis() - lastTickTime;
                    return (float) ((lastPositionMs + dt) / 1000.0);
                }
                // After a second the player is queried; if it has moved forward the sample is
                // refreshed, otherwise the extrapolation continues from the old sample so the
                // reported time never goes backwards.
                long milli = youTubePlayer.getCurrentTimeMillis();
                if (milli > lastPositionMs) {
                    lastPositionMs = milli;
                    lastTickTime = System.currentTimeMillis();
                } else {
                    long dt = System.currentTimeMillis() - lastTickTime;
                    milli = lastPositionMs + dt;
                }
                return (float) (milli / 1000.0);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    @Override
    public void setSyncWindow(int state, int ms) {
        // For example setSyncWindow(6, 500) stops onPaused from reaching the listener for the next
        // 500 ms, while state is still updated.
        delayState = state;
        delayMillis = ms;
        delayStartTime = System.currentTimeMillis();
    }

    @Override
    public void seekToSeconds(float seconds) {
        try {
            // Fractions of a millisecond are truncated, so 1.2345 s becomes 1234 ms; a null player
            // throws and is caught here.
            youTubePlayer.seekToMillis((int) (seconds * 1000));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public String getErrorString() {
        return null;
    }

    // True while a change to state s falls inside the sync window set by setSyncWindow
    boolean isSuppressed(int s) {
        return delayState == s && (System.currentTimeMillis() - delayStartTime) < delayMillis;
    }

    void attachPlayerListeners() {
        youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {

            @Override
            public void onSeekTo(int i) {
                AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: onSeekTo");
                // The seek target becomes the new sample, so getElapsedTimeInSeconds extrapolates
                // from it.
                lastPositionMs = i;
                lastTickTime = System.currentTimeMillis();
                // The listener is given the player's current time rather than the seek target.
                final double timeInSeconds = youTubePlayer.getCurrentTimeMillis() / 1000d;
                if (listener != null) {
                    listener.onPositionChanged(EmbeddedYoutubePlayer.this, timeInSeconds);
                }
            }

            @Override
            public void onPlaying() {
                AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: onPlaying");
                state = 5;
                playbackStarted = true;
                // A confirmed onPlaying ends any pollPlayback loop started by resume.
                pollingActive = false;
                pollCount = 0;
                if (isSuppressed(5)) {
                    return;
                }
                if (listener != null) {
                    listener.onPlaying(EmbeddedYoutubePlayer.this);
                }
            }

            @Override
            public void onPaused() {
                AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: onPaused");
                state = 6;
                if (isSuppressed(6)) {
                    return;
                }
                if (listener != null) {
                    listener.onPaused(EmbeddedYoutubePlayer.this);
                }
            }

            @Override
            public void onBuffering(boolean isBuffering) {
                AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: onBuffering");
                // State and stateChangeTime change even when the notification is suppressed.
                state = 3;
                stateChangeTime = System.currentTimeMillis();
                if (isSuppressed(state)) {
                    return;
                }

                if (listener != null) {
                    listener.onBuffering(EmbeddedYoutubePlayer.this);
                }
            }

            @Override
            public void onStopped() {
                // Before state 4 the callback is ignored; afterwards state becomes 10 unless
                // paused. The listener is not notified here; onVideoEnded does that.
                if (state >= 4) {
                    AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: onStopped, current state = " + state);
                    if (state != 6) {
                        state = 10;
                    }
                    return;
                }
            }

        });

      
        youTubePlayer
                .setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {

                    @Override
                    public void onLoading() {
                        AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: state onLoading");
                    }

                    @Override
                    public void onVideoEnded() {
                        state = 10;
                        AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: onVideoEnded");
                        if (listener != null) {
                            listener.onStopped(EmbeddedYoutubePlayer.this);
                        }
                    }

                    @Override
                    public void onError(
                            final YouTubePlayer.ErrorReason reason) {
                        AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: state onError");
                        // A service disconnection rebuilds the player; an unauthorized overlay is
                        // reported as paused after calling onPlayerUnavailable; any other reason
                        // goes to the listener's onError.
                        if (reason
                                .equals(YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION)) {
                            // Removes the old view and player, then builds a new player view and
                            // initialises it again with the stored videoId.
                            if (playerView != null) {
                                container.removeView(playerView);
                            }
                            try {
                                youTubePlayer.release();
                            } catch (Throwable ignore) {

                            }
                            youTubePlayer = null;
                            createPlayerView(true);
                            AppHelper.logErrorWithTag("PlayerEmbededPlayer",
                                    "YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION");
                        } else if (reason
                                .equals(YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY)) {
                            AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY");
                            onPlayerUnavailable();
                            if (listener != null) {
                                listener.onPaused(EmbeddedYoutubePlayer.this);
                            }
                        } else {
                            AppHelper.logErrorWithTag("PlayerEmbededPlayer", "Youtube: " + reason.toString());
                            if (listener != null) {
                                listener.onError(EmbeddedYoutubePlayer.this, "Youtube: " + reason.toString());
                            }
                            // Posted to the UI thread so that the busy flag is cleared there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resetBusyFlag();
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoStarted() {
                        // The flag is cleared after the first pause, so later starts are reported
                        // normally.
                        if (preloadOnly) {
                            AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: onVideoStarted bbut isPreloadOnly => pause youtube");
                            preloadOnly = false;
                            youTubePlayer.pause();
                            return;
                        }
                        AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: state onStarted");
                        state = 5;
                        if (listener != null) {
                            listener.onPlaying(EmbeddedYoutubePlayer.this);
                        }
                    }

                    @Override
                    public void onAdStarted() {
                        AppHelper
                                .logErrorWithTag("PlayerEmbededPlayer", "state onAdStarted");

                    }

                    @Override
                    public void onLoaded(String loadedVideoId) {
                        AppHelper.logErrorWithTag("PlayerEmbededPlayer", "YOUTUBEPLAYER: state onLoaded");
                        setControlsStyle(controlsStyle);
                        // The start offset is applied here because seeking needs a loaded video.
                        if (pendingSeekMs > 0) {
                            youTubePlayer.seekToMillis(pendingSeekMs);
                            pendingSeekMs = 0;
                        }
                        // Loaded counts as started, so isBuffered is true from now on and resume
                        // may play.
                        state = 4;
                        playbackStarted = true;
                        if (listener != null) {
                            listener.onReady(EmbeddedYoutubePlayer.this);
                        }
                        if (destroyed) {
                            return;
                        }
                    }
                });

        youTubePlayer
                .setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean isFullscreen) {
                        // Only leaving fullscreen is reported, always with false.
                        if (!isFullscreen) {
                            if (listener != null) {
                                listener.onTrackToggled(EmbeddedYoutubePlayer.this, isFullscreen);
                            }
                        }

                    }
                });
    }

    @Override
    public boolean isBuffered() {
        // Because any state of 4 or more passes on its own, the timed clause matters only for
        // state 3: for example 600 ms after a buffering event with playbackStarted set gives true,
        // while 300 ms gives false.
        return (((state == 3 && playbackStarted) || state > 5) && System.currentTimeMillis() - stateChangeTime > 500)
                || state >= 4;
    }

    @Override
    public void release() {
        // Only drops the listener; the player and view stay in place until destroyPlayer.
        listener = null;
    }

    public void resetBusyFlag() {
        // Synchronised on this instance, like any other code that locks it.
        synchronized (this) {
            try {
                busy = false;
            } catch (Throwable t) {

            }
        }

    }

    @Override
    public boolean isRunning() {
        if (youTubePlayer == null) {
            return false;
        }
        // Only state 5 counts, and only once a player exists.
        return state == 5;
    }

    @Override
    public boolean isStopped() {
        // Both 10 and 99 count as stopped.
        return state == 10 || state == 99;
    }

    @Override
    public void pause() {
        try {
            AppHelper.logErrorWithTag("PlayerEmbededPlayer", "pause");
            // Pausing is skipped until the player is loaded or has buffered; state 6 is set before
            // the library's onPaused arrives, so isPausing is true at once.
            if (isBuffered()) {
                AppHelper.logErrorWithTag("PlayerEmbededPlayer", "pause PlayerEmbedded");
                state = 6;
                youTubePlayer.pause();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void setControlsStyle(int controlsStyle) {
        // Stored even when there is no player yet, so initialisation and onLoaded can apply it
        // later.
        this.controlsStyle = controlsStyle;
        if (youTubePlayer == null) {
            return;
        }
        try {
            // 1 selects CHROMELESS, 2 MINIMAL and any other value DEFAULT.
            if (1 == controlsStyle) {
                youTubePlayer
                        .setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            } else if (2 == controlsStyle) {
                youTubePlayer
                        .setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
            } else {
                youTubePlayer
                        .setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            }
        } catch (Throwable t) {

        }
    }


    @Override
    public void resume() {
        AppHelper.logErrorWithTag("PlayerEmbededPlayer", "resume");
        // All work runs on the UI thread; any exception inside is dropped.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    resetBusyFlag();
                    // Resetting the tick keeps getElapsedTimeInSeconds from adding the paused time
                    // to the position.
                    lastTickTime = System.currentTimeMillis();
                    if (youTubePlayer == null) {
                        onPlayerUnavailable();
                        return;
                    }
                    AppHelper.logErrorWithTag("PlayerEmbededPlayer", "Resume YoutubePlayer, state=" + state);
                    // If already playing, the listener is only told again.
                    if (state == 5) {
                        if (listener != null) {
                            listener.onPlaying(EmbeddedYoutubePlayer.this);
                        }
                    } else if (isBuffered()) {
                        // State is set to playing straight away, and pollPlayback reports
                        // onPlaying once the position actually moves, in case the library's
                        // callback does not arrive.
                        state = 5;
                        pollingActive = true;
                        pollCount = 0;
                        youTubePlayer.play();
                        pollPlayback();
                        AppHelper.logErrorWithTag("PlayerEmbededPlayer", "Playing.................");
                    }
                } catch (Throwable t) {

                }

            }
        });
    }

    @Override
    public void start() {
        try {
            // Does nothing if the player is already playing; that case also logs the null-player
            // message.
            if (youTubePlayer != null && !youTubePlayer.isPlaying()) {
                youTubePlayer.play();
                state = 5;
            } else {
                AppHelper.logErrorWithTag("PlayerEmbededPlayer", "start: mYoutubePlayer is null");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            AppHelper.logErrorWithTag("PlayerEmbededPlayer", "stop");
            if (youTubePlayer != null) {
                // Pauses rather than stopping; state changes only when the onPaused callback
                // arrives.
                youTubePlayer.pause();
            }
        } catch (Throwable ignore) {

        }
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public String name() {
        return "PlayerEmbedded";
    }

    /**
     * Empty hook, called from resume when there is no player and on an unauthorized overlay; a
     * subclass can override it.
     */
    public void onPlayerUnavailable() {
    }


}
