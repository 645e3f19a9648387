/*
 * Wraps a ViewSelfieVideo as a Player. The constructor adds the view full-size to the container
 * and loads the URL; once loading succeeds it rescales the view to the container width and starts
 * playback. Reported times and seek targets are shifted by startOffset, so callers use a shared
 * timeline while the video counts from its own zero. State changes go to the OverlayController
 * when one is set and to the PlaybackListener, and setSyncWindow holds back listener events for
 * one state for a time. The inner video's stop and error events are passed on to the listener with
 * this player as source.
 */
package com.tortefen.mykara.recorder.players;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.playback.Player;
import app.playback.PlaybackListener;
import app.util2.AppHelper;

import com.tortefen.mykara.recorder.views.OverlayController;

public class DirectLinkPlayer implements Player {
    Context context;
    FrameLayout container;
    PlaybackListener listener;
    ViewSelfieVideo video;
    OverlayController controls;
    /**
     * Last state written by start, resume, pause or stop (5, 6 or 10); notifyControls pushes it to
     * the controls.
     */
    int state;
    /**
     * Hold window set by setSyncWindow: for holdDuration ms after holdStart, matchesHold blocks
     * listener events for holdState.
     */
    int holdState, holdDuration;
    long holdStart;
    int offsetX = 0, offsetY = 0;
    /**
     * Seconds at which the video begins on the caller's timeline; added to reported times and
     * subtracted from seek targets.
     */
    float startOffset;
    Handler handler;

    /**
     * A value of 1 makes the video surface translucent in the constructor.
     */
    int mode;

    public View getView() {
        return video;
    }

    public void setStartOffset(float offset) {
        this.startOffset = offset;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setVolume(float volume){
        video.setVolume(volume);
    }
    /**
     * Adds the view and starts loading at once; loadVideo may swap the url for a cached local
     * copy.
     */
    public DirectLinkPlayer(final Context context, final FrameLayout container, String url, int mode, final PlaybackListener listener) {
        this.context = context;
        this.container = container;
        this.listener = listener;

        startOffset = 0;
        this.mode = mode;
        handler = new Handler();
        video = new ViewSelfieVideo(context);
        // Only onStopped and onError from the inner video are passed on; the rest are ignored. The
        // listener field is read when each event arrives, so after release() nothing is passed on.
        video.eventListener = new PlaybackListener() {
            @Override
            public void onBuffering(Object source) {
            }

            @Override
            public void onPaused(Object source) {

            }

            @Override
            public void onSyncComplete() {

            }

            @Override
            public void onPlaying(Object source) {
            }

            @Override
            public void onStopped(Object source) {
                //on play video selfie complete forward to parrent player
                if (DirectLinkPlayer.this.listener!=null){
                    DirectLinkPlayer.this.listener.onStopped(DirectLinkPlayer.this);
                }
            }

            @Override
            public void onReady(Object source) {
            }

            @Override
            public void onError(Object source, String error) {
                if (DirectLinkPlayer.this.listener!=null){
                    DirectLinkPlayer.this.listener.onError(DirectLinkPlayer.this, error);
                }
            }

            @Override
            public void onPositionChanged(Object source, double time) {
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onTrackToggled(Object source, boolean soundOn) {

            }
        };


        // Keeps the surface out of the media-overlay layer and gives it a translucent pixel
        // format, so transparent pixels show what lies behind.
        if (mode == 1) {
            //transparent video
            video.setZOrderMediaOverlay(false);
            video.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        video.setLayoutParams(params);
        // Added full-size before loading so playback has a surface; the real size is set once the
        // video dimensions are known.
        container.addView(video);

        video.loadVideo(url, new ViewSelfieVideo.LoadCallback() {
            @Override
            public void onLoaded(boolean result) {
                try {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    int containerWidth = container.getWidth();
                    int containerHeight = container.getHeight();
                    // mediaPlayer is assigned in onPrepared just before this callback runs for a
                    // successful load.
                    int videoWidth = video.mediaPlayer.getVideoWidth();
                    int videoHeight = video.mediaPlayer.getVideoHeight();

                    // Fits the container width and keeps the aspect ratio: a 640x480 video in a
                    // 1080-wide container gets height 480*1080/640 = 810. A zero video width
                    // throws, and the catch below takes it.
                    videoHeight = videoHeight * containerWidth/videoWidth;
                    videoWidth = containerWidth;
                    params.width = videoWidth;
                    params.height = videoHeight;
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    video.setLayoutParams(params);

                    // A video taller than the container is moved up by the overflow so its bottom
                    // meets the container's bottom, e.g. height 1920 in 1600 gives Y = -320.
                    if (videoHeight > containerHeight) {
                        video.setY(containerHeight - videoHeight);
                    }
                    start();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    @Override
    public void destroy() {
        // The view stays in the container; only the reference is dropped.
        try {
            video.pause();
            video = null;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * setSyncWindow(6, 500) followed by pause() 200 ms later gives 6 == 6 and 200 < 500, so
     * onPaused is not sent.
     */
    boolean matchesHold(int target) {
        return holdState == target && System.currentTimeMillis() - holdStart < holdDuration;
    }

    @Override
    public boolean isPausing() {
        return video.isPausing();
    }

    @Override
    public boolean hasError() {
        return video.hasError();
    }

    @Override
    public float getDurationInSeconds() {
        // Before the video is prepared its duration is 0, so this returns startOffset alone.
        return startOffset + video.getDurationInSeconds();
    }

    @Override
    public float getElapsedTimeInSeconds() {
        //compensate offset
        return video.getElapsedTimeInSeconds() + startOffset;
    }

    @Override
    public String getErrorString() {
        return video.getErrorString();
    }

    @Override
    public void setSyncWindow(int state, int duration) {
        holdState = state;
        holdDuration = duration;
        holdStart = System.currentTimeMillis();
    }

    @Override
    public void seekToSeconds(float time) {
        AppHelper.logError(String.format("Selfie seek to: %.3f startTime: %.3f selfieVideoClock: %.3f", time, startOffset, time - startOffset));
        // Time 12.5 with startOffset 2.0 asks the video for 10.5. The video runs its sync logic
        // instead of a plain seek, so the call may be skipped or turned into a pause.
        video.seekToSeconds(time - startOffset);
    }

    @Override
    public boolean isRunning() {
        return video.isRunning();
    }

    /**
     * Calls from other threads are posted through handler. The posted runnable reads state when it
     * runs, so it shows the latest value.
     */
    void notifyControls() {
        if (controls == null)
            return;
        if (AppHelper.isMainThread()) {
            controls.setState(state);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    controls.setState(state);
                }
            });
        }
    }

    @Override
    public boolean isBuffered() {
        return video.isBuffered();
    }

    @Override
    public void release() {
        listener = null;
    }

    @Override
    public boolean isStopped() {
        return video.isStopped();
    }

    @Override
    public boolean isBuffering() {
        return video.isBuffering();
    }

    @Override
    public void pause() {
        video.pause();
        state = 6;

        if (controls!=null) {
            notifyControls();
        }

        // The listener hears of the pause unless a hold for state 6 is active.
        if (!matchesHold(6)) {
            if (listener != null) {
                listener.onPaused(this);
            }
        }
    }

    @Override
    public void resume() {
        video.resume();
        state = 5;
        // Controls update only when no state-5 hold is active and a listener is set; resume sends
        // no listener event.
        if (!matchesHold(5) && listener != null) {
            notifyControls();
        }
    }

    @Override
    public void start() {
        video.start();
        state = 5;
        // Calls setState directly here, not through notifyControls, so there is no hop to the main
        // thread.
        if (controls != null)
            controls.setState(5);

        if (!matchesHold(5)) {
            if (listener != null) {
                listener.onPlaying(this);
            }
        }
    }

    @Override
    public void stop() {
        video.stop();
        state = 10;
        if (controls != null)
            notifyControls();
        // onStopped goes out whatever hold is set.
        if (listener != null) {
            listener.onStopped(this);
        }
    }

    @Override
    public String name() {
        return "DirectLinkVideo";
    }
}
