/*
 * Player that places an overlay control view and a ViewSelfieVideo in a container it is given. The
 * constructor inflates and adds the controls. loadVideo creates the video, adds it beneath the
 * controls and starts loading, and a successful load runs preparedListener and then start(). Most
 * other methods read the video field, so loadVideo must come before them. Overlay callbacks become
 * listener events or a pause(), state changes are mirrored into the overlay, times and seeks are
 * shifted by startOffset, and setSyncWindow holds back listener events for one state for a time.
 */
package com.tortefen.mykara.recorder.players;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.playback.Player;
import app.playback.PlaybackListener;
import app.util2.AppHelper;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.views.OverlayController;

public class DirectVideoPlayer implements Player {
    ViewSelfieVideo video;
    ViewGroup container;
    ViewGroup controlsView;
    Context context;
    PlaybackListener listener;
    /**
     * 2 after construction, 3 once loadVideo begins, 5 after start or resume, 6 after pause, 10
     * after stop; isBuffered counts any value below 4 as not loaded.
     */
    int state;
    int holdState, holdDuration;
    long holdStart;
    Handler handler;
    /**
     * Optional hook given the prepared MediaPlayer just before the automatic start; null by
     * default.
     */
    MediaPlayer.OnPreparedListener preparedListener = null;
    float startOffset = 0;
    OverlayController controls;

    public OverlayController getControls() {
        return controls;
    }

    public void setStartOffset(float offset) {
        this.startOffset = offset;
    }

    public DirectVideoPlayer(Context context, ViewGroup container, PlaybackListener listener) {
        this.container = container;
        this.context = context;
        this.listener = listener;
        this.state = 2;

        handler = new Handler();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent and added to the container at the end of the constructor.
        controlsView = (ViewGroup) inflater.inflate(R.layout.view_player_overlay_controls, null);
        controls = new OverlayController(controlsView, new OverlayController.OverlayCallbacks() {
            // Overlay play only tells the listener, unless a state-5 hold is active; it does not
            // call start() or touch the video.
            @Override
            public void onPlay() {
                if (!matchesHold(5)) {
                    if (DirectVideoPlayer.this.listener != null) {
                        DirectVideoPlayer.this.listener.onPlaying(DirectVideoPlayer.this);
                    }
                }
            }

            @Override
            public void onPause() {
                pause();
            }

            // Overlay actions become listener events: onReport sends onFinished and onSingLater
            // sends onSyncComplete.
            @Override
            public void onReport() {
                if (DirectVideoPlayer.this.listener != null) {
                    DirectVideoPlayer.this.listener.onFinished();
                }
            }

            @Override
            public void onSingLater() {
                if (DirectVideoPlayer.this.listener != null) {
                    DirectVideoPlayer.this.listener.onSyncComplete();
                }
            }

            @Override
            public void onSeekChanged(float percent) {
            }
        });

        container.addView(controlsView);
    }

    /**
     * Success gives preparedListener the view's MediaPlayer and then starts playback; failure
     * sends an error to the listener.
     */
    void onVideoLoaded(boolean result) {
        if (result) {
            if (preparedListener != null) {
                preparedListener.onPrepared(video.mediaPlayer);
            }
            start();
        } else {
            if (listener != null) {
                listener.onError(this, "Cannot load video.");
            }
        }
    }

    public void loadVideo(String url_or_path) {
        state = 3;
        video = new ViewSelfieVideo(context);
        video.loadVideo(url_or_path, new ViewSelfieVideo.LoadCallback() {
            @Override
            public void onLoaded(boolean result) {
                onVideoLoaded(result);
            }
        });

        // Set after video.loadVideo, so it replaces the error listener ViewSelfieVideo installed
        // there. Errors now report the cannot_play_selfie string and no longer call
        // onLoaded(false). Returning true marks the error handled, so VideoView skips its own
        // error handling.
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (listener != null) {
                    listener.onError(DirectVideoPlayer.this, context.getString(R.string.cannot_play_selfie));
                }
                return true;
            }
        });
        // Also replaces ViewSelfieVideo's info listener, so for this player its buffering flag is
        // not updated from MediaPlayer info events.
        video.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        // Adding the view makes the container give it default params. The cast needs FrameLayout
        // params, which a FrameLayout container gives. bringChildToFront then puts the controls
        // back above the video.
        container.addView(video);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        video.setLayoutParams(params);
        container.bringChildToFront(controlsView);
    }

    @Override
    public void destroy() {
        // Does nothing if loadVideo never ran; the controls view stays in the container.
        if (video != null) {
            container.removeView(video);
            video.destroy();
        }
    }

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
        return startOffset + video.getDurationInSeconds();
    }

    @Override
    public float getElapsedTimeInSeconds() {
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
        AppHelper.logError("seek " + name() + " to " + time);
        video.seekToSeconds(time - startOffset);
    }

    @Override
    public boolean isRunning() {
        return video.isRunning();
    }

    void notifyControls() {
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
        // False while loading (state 3); after start (5) the video decides.
        if (state >= 4)
            return video.isBuffered();

        return false;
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
        AppHelper.logErrorWithTag("PlayerDirectVideo", "pause 0");
        // A repeat pause only refreshes the controls, so the listener hears of each pause once.
        if (state == 6) {
            notifyControls();
            return;
        }

        state = 6;
        AppHelper.logErrorWithTag("PlayerDirectVideo", "pause 1");
        // Guarded so a failure in the controls cannot skip the listener event and the video pause
        // below.
        try {
            notifyControls();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        AppHelper.logErrorWithTag("PlayerDirectVideo", "pause 2");
        if (!matchesHold(6)) {
            if (listener != null) {
                listener.onPaused(this);
            }
            AppHelper.logErrorWithTag("" + name(), "sending event: " + holdState);
        } else {
            AppHelper.logErrorWithTag("" + name(), "rejecting: " + holdState);
        }
        AppHelper.logErrorWithTag("PlayerDirectVideo", "pause 3");
        // The video pauses last, after the controls and listener have been told.
        video.pause();
    }

    @Override
    public void resume() {
        // Unlike pause and start, resume sends no listener event and ignores any hold.
        state = 5;
        notifyControls();

        AppHelper.logErrorWithTag("PlayerDirectVideo", "resume");
        video.resume();
    }

    @Override
    public void start() {
        AppHelper.logErrorWithTag("PlayerDirectVideo", "start");
        // A second start, e.g. the automatic one after load followed by a caller's, only refreshes
        // the controls and sends no second onPlaying.
        if (state == 5) {
            controls.setState(state);
            return;
        }

        state = 5;
        controls.setState(state);
        if (!matchesHold(5)) {
            if (listener != null) {
                listener.onPlaying(this);
            }
        }
        // The video starts after the listener has been told.
        video.start();
    }

    @Override
    public void stop() {
        AppHelper.logErrorWithTag("PlayerDirectVideo", "stop");
        // No listener event is sent on stop.
        state = 10;
        controls.setState(state);
        video.stop();
    }

    @Override
    public String name() {
        return "PlayerDirectVideo";
    }
}
