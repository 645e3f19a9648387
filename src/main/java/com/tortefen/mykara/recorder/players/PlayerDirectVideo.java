/*
 * Plays a video inside a caller-supplied container, with an overlay of controls kept above it, and
 * reports playback events to a PlaybackListener. loadSource hands an id to a VideoLinkDetector.
 * When that detector resolves a URL, playVideo runs on the UI thread and adds the video view
 * beneath the overlay. Once the video has loaded, onLoadResult calls the optional prepared hook
 * and then start. start, pause, resume and stop set the integer state that refreshControls pushes
 * to the overlay. setSyncWindow lets one expected play or pause event be held back from the
 * listener, and times pass through timeOffset in both directions.
 */
package com.tortefen.mykara.recorder.players;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.views.OverlayController;

import app.playback.Player;
import app.playback.PlaybackListener;
import app.videourl.VideoInfo;
import app.videourl.VideoLinkDetector;
import app.videourl.VideoListener;
import app.util2.AppHelper;

public class PlayerDirectVideo implements Player {
    // playback state code, also shown by the overlay controls
    int state;
    PlaybackListener listener;
    Context context;
    ViewSelfieVideo video;
    ViewGroup container;
    Handler handler;
    ViewGroup controlsView;
    OverlayController controls;
    /**
     * The event code that setSyncWindow marks as expected: 5 is what start and the overlay's play
     * checks against, 6 is what pause checks. timingWindow is how many milliseconds that
     * expectation lasts, counted from lastEventTime.
     */
    int timingStart;
    int timingWindow;
    long lastEventTime;
    /**
     * True from loadSource until the resolver answers either way, so isBuffering reports true for
     * the whole time the link is being resolved.
     */
    boolean loading = true;
    VideoInfo request;
    VideoLinkDetector resolver;
    /**
     * Added to the video's own duration and elapsed time, and subtracted on seek. With an offset
     * of 2.5, a video elapsed time of 10 reads as 12.5, and seekToSeconds(12.5) seeks the video to 10.
     */
    float timeOffset = 0.0F;
    /**
     * Optional hook that onLoadResult calls with the video's MediaPlayer just before start, and
     * only on a successful load; null skips it.
     */
    MediaPlayer.OnPreparedListener preparedListener = null;

    public PlayerDirectVideo(Context context, ViewGroup container, PlaybackListener listener) {
        this.container = container;
        this.context = context;
        this.listener = listener;
        state = 2;
        // The Handler binds to the looper of the thread that runs the constructor, so
        // refreshControls posts its overlay updates to that thread.
        handler = new Handler();

        // Inflated without a parent and added to the container below; playVideo later brings it
        // back in front of the video view.
        controlsView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_player_overlay_controls, null);
        controls = new OverlayController(controlsView, new OverlayController.OverlayCallbacks() {
            @Override
            public void onReport() {
                // A report press only tells the listener onFinished; nothing is stopped here.
                if (PlayerDirectVideo.this.listener != null) PlayerDirectVideo.this.listener.onFinished();
            }

            @Override
            public void onPlay() {
                // Only notifies the listener and does not start the video itself. Nothing is sent
                // if a play event (5) was expected within the sync window.
                if(!isDuplicateEvent(5)) {
                    if (PlayerDirectVideo.this.listener != null) PlayerDirectVideo.this.listener.onPlaying(PlayerDirectVideo.this);
                }
            }

            @Override
            public void onPause() {
                PlayerDirectVideo.this.pause();
            }

            @Override
            public void onSingLater() {
                if (PlayerDirectVideo.this.listener != null) PlayerDirectVideo.this.listener.onSyncComplete();
            }

            // Seek changes from the overlay are ignored by this player.
            @Override
            public void onSeekChanged(float newProgress) {
            }
        });

        this.container.addView(controlsView);
    }

    void onLoadResult(boolean result) {
        if(result) {
            // Called before start, so the hook receives the MediaPlayer before playback is
            // started.
            if(preparedListener!=null) preparedListener.onPrepared(video.mediaPlayer);
            start();
        }
        else {
            // Only a failed load reaches the listener here, and state stays at the 3 that
            // playVideo set.
            if(listener!=null) listener.onError(this, "Cannot load video.");
        }
    }

    public OverlayController getControls() {
        return controls;
    }

    public void hideControls() {
        controlsView.setVisibility(View.INVISIBLE);
    }

    /**
     * Resolves the id to a playable URL asynchronously. The video view is created before
     * startPlayback, so it already exists when the ready callback calls playVideo.
     */
    public void loadSource(String videoInfo) {
        loading = true;
        request = new VideoInfo();
        request.videoId = videoInfo;
        resolver = new VideoLinkDetector(context, new VideoListener() {
            @Override
            public void onVideoReady(final VideoInfo info) {
                // playVideo adds views, so it is posted to the UI thread; the cast requires
                // context to be an Activity.
                AppHelper.logError("PlayerDirectVideoY: mp4 detected: "+info.selectedUrl);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            playVideo(info.selectedUrl);
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
                // Cleared right after posting, possibly before playVideo has run; from then on
                // isBuffering defers to the video view.
                loading = false;
            }

            @Override
            public void onVideoError(VideoInfo lastVideoRequest, String errorString, int progress) {
                try {
                    // Cleared before reporting, so isBuffering stops returning true for a source
                    // that failed to resolve.
                    loading = false;
                    listener.onError(PlayerDirectVideo.this, errorString);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        resolver.clientCodeEnabled=true;
        video = new ViewSelfieVideo(context);
        resolver.startPlayback(request);
    }

    @Override
    public void destroy() {
        // Only the video view is removed; the overlay controls stay in the container.
        if(video!=null) {
            container.removeView(video);
            video.destroy();
        }
    }

    public void playVideo(String url) {
        // While state is 3, isBuffered keeps returning false until start, pause, resume or stop
        // raises it to 4 or more.
        state = 3;
        video.loadVideo(url, new ViewSelfieVideo.LoadCallback() {
            @Override
            public void onLoaded(boolean result) {
               onLoadResult(result);
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if(listener!=null) listener.onError(PlayerDirectVideo.this, context.getString(R.string.cannot_play_video));
                // Returning true tells MediaPlayer the error was handled, so it does not also call
                // its completion listener.
                return true;
            }
        });

        video.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Returning false leaves every info event unhandled.
                return false;
            }
        });

        container.addView(video);
        // The cast assumes the container is a FrameLayout whose addView supplies
        // FrameLayout.LayoutParams; the video is then stretched to fill the container and
        // centered.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video.getLayoutParams();
        lp.width=ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height=ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        video.setLayoutParams(lp);
        // The video view was added last and would otherwise cover the overlay; this puts the
        // controls back on top.
        container.bringChildToFront(controlsView);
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
        // Zero until loadSource has created a video view. Otherwise the offset is added, so a 60
        // second video with offset 2.5 reports 62.5.
        if(video==null) return 0.0F;
        return timeOffset+video.getDurationInSeconds();
    }

    @Override
    public float getElapsedTimeInSeconds() {
        if(video==null) return 0.0F;
        return timeOffset+video.getElapsedTimeInSeconds();
    }

    @Override
    public String getErrorString() {
        return video.getErrorString();
    }

    @Override
    public void setSyncWindow(int timing, int window) {
        this.timingStart = timing;
        this.timingWindow = window;
        // Starts the window now. Any event equal to timing within the next window milliseconds
        // counts as already announced.
        lastEventTime = System.currentTimeMillis();
    }

    @Override
    public void seekToSeconds(float time) {
        AppHelper.logError("seek "+name()+" to "+time);
        video.seekToSeconds(time-timeOffset);
    }

    @Override
    public boolean isRunning() {
        return video.isRunning();
    }

    // true when this event was already expected within the sync window
    boolean isDuplicateEvent(int event) {
        // Example: after setSyncWindow(6, 500), a pause 300 ms later returns true and the listener
        // is not told. At 600 ms, or for event 5, the result is false.
        return timingStart == event && (System.currentTimeMillis()-lastEventTime)<timingWindow;
    }

    @Override
    public boolean isBuffered() {
        // Below 4, meaning the initial 2 or playVideo's 3, playback has not been started, so the
        // video is not asked.
        if(state>=4) return video.isBuffered();
        return false;
    }

    @Override
    public void release() {
        listener = null;
    }

    void refreshControls() {
        // OverlayController is only touched on the main thread. Calls from other threads are
        // posted through handler and read state at the time they run.
        if(AppHelper.isMainThread()) {
            controls.setState(state);
        }
        else handler.post(new Runnable() {
            @Override
            public void run() {
                controls.setState(state);
            }
        });
    }

    @Override
    public boolean isStopped() {
        return video.isStopped();
    }

    @Override
    public boolean isBuffering() {
        if(loading) return true;
        return video.isBuffering();
    }

    @Override
    public void pause() {
        AppHelper.logErrorWithTag("PlayerDirectVideo", "pause 0");
        // Already at 6: only the overlay is resynced, so neither the listener nor the video is
        // paused a second time.
        if(state==6) {
            refreshControls();
            return;
        }
        state = 6;
        AppHelper.logErrorWithTag("PlayerDirectVideo", "pause 1");
        try {
            refreshControls();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        AppHelper.logErrorWithTag("PlayerDirectVideo", "pause 2");
        // An expected pause is not reported back to the listener; both branches still fall through
        // to pause the video.
        if(!isDuplicateEvent(6)) {
            if(listener!=null) listener.onPaused(PlayerDirectVideo.this);
            AppHelper.logErrorWithTag(name(), "sending event: "+timingStart);
        }
        else {
            AppHelper.logErrorWithTag(name(), "rejecting: "+timingStart);
        }
        AppHelper.logErrorWithTag("PlayerDirectVideo", "pause 3");
        video.pause();
    }

    @Override
    public void resume() {
        // resume has no already-in-state check and sends no listener event; it always sets 5 and
        // resumes the video.
        state = 5;
        refreshControls();
        AppHelper.logErrorWithTag("PlayerDirectVideo", "resume");
        video.resume();
    }

    @Override
    public void start() {
        AppHelper.logErrorWithTag("PlayerDirectVideo", "start");
        // Already at 5: only the overlay is updated, so onPlaying and video.start are not
        // repeated.
        if(state==5) {
            controls.setState(state);
            return;
        }
        state = 5;
        controls.setState(state);

        if(!isDuplicateEvent(5)) {
            if(listener!=null) listener.onPlaying(this);
        }
        video.start();
    }

    @Override
    public void stop() {
        AppHelper.logErrorWithTag("PlayerDirectVideo", "stop");
        // Stop sends no listener event; only the overlay and the video are updated.
        state = 10;
        controls.setState(state);
        video.stop();
    }

    @Override
    public String name() {
        return "PlayerDirectVideo";
    }
}
