/*
 * A VideoView that also serves as a Player and follows a master clock. loadVideo uses a cached
 * local copy when there is one and installs prepare, completion, error and info listeners.
 * onPrepared reports success through the LoadCallback and starts playback. getElapsedTimeInSeconds
 * keeps a smoothed clock in basePosition and lastSyncTime. syncToMaster, which seekToSeconds also
 * reaches, compares that clock with the master time and then seeks or pauses to let the master
 * catch up. The seeking and paused flags are shared by these paths and by delayed runnables, which
 * read them when they fire to choose between pausing and starting.
 */
package com.tortefen.mykara.recorder.players;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import app.playback.Player;
import app.playback.PlaybackListener;
import app.storage.MediaCache;
import app.util2.AppHelper;

// Plays a selfie video from a local path or a URL using the built-in Android MediaPlayer
public class ViewSelfieVideo extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, Player {
    /**
     * Set in onPrepared; until then duration reads 0 and isBuffered is false.
     */
    boolean prepared = false;
    boolean pendingStart = false;
    /**
     * Set on completion or stopPlayback and cleared when resume follows a pause; while set the
     * clock returns the raw position.
     */
    boolean ended;
    public PlaybackListener eventListener;
    /**
     * Wall-clock ms when basePosition was last anchored; 0 makes the next clock read re-anchor.
     */
    long lastSyncTime = 0;
    /**
     * Wall-clock ms of the last corrective seek; syncToMaster does nothing within one second of
     * it.
     */
    double lastSeekTime = 0;
    /**
     * The requested pause, kept even during a sync correction so the delayed runnables can apply
     * it.
     */
    boolean paused = false;
    /**
     * True while a sync correction runs: start() and syncToMaster return early, pause() only
     * records the request, and isPausing and isBuffering report false.
     */
    boolean seeking;
    boolean buffering;
    boolean suspended = false;
    /**
     * True when the chosen path has no "http" in it; local files count as buffered as soon as they
     * are prepared.
     */
    boolean localFile;
    /**
     * Taken in onPrepared; null before that.
     */
    MediaPlayer mediaPlayer = null;
    float basePosition; // in seconds
    /**
     * A volume asked for before preparation is stored here and applied in onPrepared.
     */
    float volume;
    boolean volumeSet;
    long seekElapsed;

    public ViewSelfieVideo(Context context) {
        super(context);
    }

    public ViewSelfieVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewSelfieVideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes the master time in seconds. Drift up to 0.1 s is left alone; a larger drift is
     * corrected by a seek or by a timed pause.
     */
    public void syncToMaster(float time) {
        if (seeking) {
            return;
        }
        double elapsedTime = getElapsedTimeInSeconds();
        AppHelper.logError(String.format("Selfie clock: master/selfie = %.3f/%.3f", time, (float) elapsedTime));

        if (!isBuffered()) {
            AppHelper.logError("Selfie is not ready");
            return;
        }
        // _now is in ms: a last seek at 10000 and now 10800 give 0.8 s, so the sync is skipped.
        double _now = System.currentTimeMillis();
        double elapsedSeconds_Sync = (_now - lastSeekTime) / 1000.0;
        // sync at most once per second
        if (elapsedSeconds_Sync > 1) {

        } else {
            AppHelper.logError("Selfie sync: skip sync vi sync qua nhieu");
            return;
        }

        double delta = time - getElapsedTimeInSeconds();

        // Master 20.0 with clock 19.5 gives delta 0.5, a forward correction; master 20.0 with
        // clock 22.0 gives delta -2.0, a backward one.
        if (Math.abs(delta) > 0.1f) {
            lastSeekTime = _now;

            // Cleared so that any clock read before a branch below sets the new base re-anchors to
            // the player position.
            basePosition = 0;

            if (delta > 0) {  //player is late -> seek ~forward
                AppHelper.logError(String.format("Selfie Sync seeking forward: %.3f; delta: %.3f", time, delta));

                // Master 20.0 seeks to 21000 ms while the clock is anchored at 20.0. After 1 s
                // seeking clears and any pause requested meanwhile is applied.
                seekTo((int) ((1 + time) * 1000));
                seeking = true;
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        seeking = false;
                        if (paused)
                            pause();
                    }
                }, 1000);
                basePosition = time;
                lastSyncTime = System.currentTimeMillis();

                AppHelper.logError(String.format("Selfie Sync seek now position: %.3f", getElapsedTimeInSeconds()));
            } else if (delta < 0) {
                // time is too early, need to seek delta, in milliseconds

                //nếu còn 1,7 giây nữa là đến đoạn time thì ko chuyển nữa
                int duration_1000 = (int) (delta * -1000);

                AppHelper.logError(String.format("Selfie Sync seeking before: %.3f, getPosition: %.3f", getElapsedTimeInSeconds(), getCurrentPosition() / 1000f));
                {
                    lastSyncTime = System.currentTimeMillis();
                    seekElapsed = System.currentTimeMillis() - lastSyncTime;

                    // Paused on the MediaPlayer directly, so the paused flag is left alone and the
                    // runnables can tell a sync pause from a user pause.
                    mediaPlayer.pause();

                    // A lead over 1700 ms is corrected by seeking to master plus 1 s and
                    // restarting after 1 s; a 2000 ms lead at master 20.0 seeks to 21000 ms. A
                    // shorter lead is waited out.
                    if (duration_1000 > 1700) {
                        seekTo((int) ((time + 1.0) * 1000.0));
                        basePosition = time;
                        lastSyncTime = System.currentTimeMillis();
                        seeking = true;
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                seeking = false;
                                if (paused)
                                    pause();
                                else
                                    ViewSelfieVideo.this.start();
                            }
                        }, 1000);
                        AppHelper.logError(String.format("Selfie Sync seeking backward: %.3f (delta): %.3f player: %s", time, -delta, "" + this));
                    } else {
                        //*Don't seek, better to resume later.
                        seeking = true;
                        basePosition = time + (float) (delta);
                        lastSyncTime = System.currentTimeMillis();
                        // After the lead in ms has passed (1200 ms for delta -1.2), playback
                        // restarts unless a pause was asked for meanwhile.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // stopPlayback clears seeking, so a stop during the wait skips the
                                // restart.
                                if (seeking) {
                                    seeking = false;
                                    if (paused)
                                        pause();
                                    buffering = false;
                                    try {
                                        if (!paused)
                                            mediaPlayer.start();
                                    } catch (Throwable t) {

                                    }
                                    AppHelper.logError(String.format("Selfie Sync seeking resume: %.3f", getElapsedTimeInSeconds()));
                                }

                                seeking = false;

                            }
                        }, (int) duration_1000);
                        AppHelper.logError(String.format("Selfie Sync seeking backward: %.3f by pause: %.3f player: %s", time, -delta, "" + this));
                    }
                }
            }
        }
    }

    @Override
    public void seekToSeconds(float time) {
        syncToMaster(time);
    }

    public interface LoadCallback {
        void onLoaded(boolean result);
    }

    /**
     * The outcome arrives later through loadListener: true from onPrepared, false from the error
     * listener. An exception here is printed and the callback is never called.
     */
    public void loadVideo(String url_or_path, final LoadCallback loadListener) {
        try {
            String mirrorPath = MediaCache.findCachedPathAbove(url_or_path, MediaCache.maxBufferSize);
            if (mirrorPath != null) {
                url_or_path = mirrorPath;
            }

            buffering = false;
            // A path with "http" anywhere in it is streamed through a URI; any other is opened as
            // a file path.
            localFile = (url_or_path.indexOf("http") == -1);

            if (localFile) {
                setVideoPath(url_or_path);
            } else {
                setVideoURI(Uri.parse(url_or_path));
            }

            this.loadListener = loadListener;
            setOnPreparedListener(this);
            setOnCompletionListener(this);
            setFocusable(true);
            setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (loadListener != null)
                        loadListener.onLoaded(false);
                    if (eventListener!=null) {
                        eventListener.onError(ViewSelfieVideo.this, "Video error");
                    }
                    // Returning false lets VideoView go on with its own error handling.
                    return false;
                }
            });
            setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        buffering = true;
                    }
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        buffering = false;
                    }
                    return false;
                }
            });

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 40% buffered of a 150 s video gives 60 s.
     */
    public float getBufferredTimeInSeconds() {
        return (getBufferPercentage() * getDurationInSeconds()) / 100;
    }

    @Override
    public void start() {
        // Ignored while a sync correction runs.
        if (seeking) {
            return;
        }
        AppHelper.logErrorWithTag("Selfie", "startPlayback");

        super.start();
    }

    @Override
    public boolean isRunning() {
        return super.isPlaying();
    }

    @Override
    public void stop() {
        stopPlayback();
    }

    /**
     * Marks the view ended and clears seeking before stopping; exceptions from the stop are
     * swallowed.
     */
    @Override
    public void stopPlayback() {
        try {
            seeking = false;
            AppHelper.logErrorWithTag("PlayerDirectVideo video", "stopPlayback");
            ended = true;
            super.stopPlayback();
        } catch (Throwable throwable) {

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

    @Override
    public String name() {
        return "VideoSelfiePlayer";
    }

    @Override
    public boolean isPausing() {
        // During a sync correction the player may be paused inside but still reports not pausing.
        if (seeking)
            return false;
        return !super.isPlaying();
    }

    @Override
    public float getDurationInSeconds() {
        if (!prepared)
            return 0;
        // 183500 ms gives 183.5 s.
        return (float) (super.getDuration() / 1000.0);
    }

    /**
     * Smoothed clock. getCurrentPosition() updates coarsely, so between updates the value is
     * extrapolated at wall-clock rate from basePosition. For example, base 5.0 s, last update 300
     * ms ago and position still 5.0 gives 5.3. The value snaps back to the player position when
     * the two differ by more than 0.85 s outside a sync seek or hold. Reading the clock also updates basePosition and
     * lastSyncTime.
     */
    @Override
    public float getElapsedTimeInSeconds() {
        float elapsed = 0;


        // A zero base or time means no anchor yet, as after construction, a sync reset or a pause,
        // so the clock anchors to the player position.
        if (basePosition == 0 || lastSyncTime == 0) {
            basePosition = getCurrentPosition() / 1000.0f;
            lastSyncTime = System.currentTimeMillis();
        }


        float playerPosition = getCurrentPosition() / 1000.0f;
        long now = System.currentTimeMillis();

        // Ended or paused views report the raw position with no extrapolation.
        if (ended || paused) {
            return playerPosition;
        }

        // During a sync correction the player position is ignored and the clock runs only from
        // basePosition.
        if (seeking) {
            playerPosition = 0;
        }
        // Each forward step of the player moves the anchor to the new position.
        if (playerPosition > basePosition) {
            basePosition = playerPosition;
            lastSyncTime = now;
            elapsed = basePosition;
        } else {
            elapsed = basePosition + (now - lastSyncTime) / 1000f;

            if (!seeking && Math.abs(playerPosition - elapsed) > 0.85f) {
                elapsed = playerPosition;
            }
        }
        return elapsed;
    }

    @Override
    public void setSyncWindow(int holdState, int holdDuration) {

    }

    @Override
    public boolean isStopped() {
        return ended;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Sends onStopped to the eventListener.
        ended = true;
        if (eventListener != null) {
            eventListener.onStopped(this);
        }
    }

    LoadCallback loadListener;

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Order: keep the player, apply a stored volume, report success (the callback may call
        // start), install the seek-complete restart, then start. If the clock already reads past 1
        // s, playback moves there; 3.2 s seeks to 3200 ms.
        prepared = true;
        AppHelper.logError("Selfie onPrepare calls pause");
        mediaPlayer = mp;
        if (volumeSet)
            mediaPlayer.setVolume(volume, volume);
        if (loadListener != null) {
            loadListener.onLoaded(true);
        }

        // After each completed seek, playback restarts unless a pause was asked for; start()
        // itself does nothing while seeking.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (!paused)
                    ViewSelfieVideo.this.start();
            }

        });

        super.start();
        if (getElapsedTimeInSeconds() > 1) {
            seekTo((int) (getElapsedTimeInSeconds() * 1000));
        }
    }

    @Override
    public boolean isBuffered() {
        if (!prepared) return false;
        if (localFile) return true;
        // A stream counts as buffered once more than 3% is loaded, e.g. 4% of its length.
        return getBufferPercentage() > 3;
    }

    @Override
    public boolean isBuffering() {
        if (seeking) {
            AppHelper.logError("Selfie isSeekingByPausing, no buffering");
            return false;
        }

        return buffering;
    }

    @Override
    public void release() {
        loadListener = null;
    }

    @Override
    public void pause() {
        // During a sync correction only the request is recorded, and the correction's runnable
        // applies it.
        if (seeking) {
            paused = true;
            return;
        }
        seeking = false;
        // Freezes the clock at its current value and clears the anchor, so the next read
        // re-anchors to the player position.
        basePosition = getElapsedTimeInSeconds();
        lastSyncTime = 0;
        paused = true;
        AppHelper.logError("Selfie before pause:" + getElapsedTimeInSeconds());
        AppHelper.logError("Selfie pause");
        super.pause();
    }

    @Override
    public void resume() {
        lastSyncTime = System.currentTimeMillis();
        // Puts lastSeekTime 500 ms in the past, so syncToMaster may correct 500 ms after resuming
        // instead of 1 s.
        lastSeekTime = System.currentTimeMillis() - 500;
        // Playback restarts only after a recorded pause, and ended is cleared then too.
        if (paused) {
            AppHelper.logError("Selfie resume " + getElapsedTimeInSeconds());
            ended = false;
            super.start();
        }
        paused = false;
    }

    @Override
    public void destroy() {

    }

    public View getView() {
        return this;
    }

    public void setVolume(float volume){
        // Before preparation the value is only stored, and onPrepared applies it.
        this.volume = volume;
        volumeSet = true;
        if (mediaPlayer!=null) {
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

}
