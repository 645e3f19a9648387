/*
 * A player with no media that shows the song title and one avatar, or two for a duet, and keeps
 * time from the wall clock alone. Elapsed time is now minus startTime, and seek, pause and resume
 * shift startTime and pauseTime so the clock appears to stop and continue. It never reports
 * buffering or an error, so in a PlaybackController it is ready at once. setSyncWindow records a
 * state and a window, and events for that state raised within the window are kept from the
 * listener, which lets the controller's own pauses and resumes pass silently.
 */
package app.playback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.views.OverlayController;

import app.avatar2.AvatarBinder;
import app.model2.Record;
import app.model2.UserProfile;
import app.util2.AppHelper;

public class VirtualSelfiePlayer implements Player {
    PlaybackListener listener;
    Handler handler;
    /**
     * Wall-clock ms at which position 0 would have been; it stays 0 until the first start, resume
     * or seek.
     */
    long startTime;
    /**
     * Wall-clock ms of the last pause; resume() sets it back to 0.
     */
    long pauseTime;
    /**
     * Uses the controller's codes 5, 6 and 10; the initial 4 makes isRunning, isPausing and
     * isStopped all false.
     */
    int state;
    Context context;
    ViewGroup soloFrame;
    ViewGroup duetFrame;
    ViewGroup overlayControls;
    FrameLayout container;

    OverlayController controls;
    Record song;
    View view;

    // one time request
    int requestedState;
    /**
     * Length in ms of the window opened by setSyncWindow.
     */
    int syncWindowMs;
    /**
     * Wall-clock ms of the last setSyncWindow call.
     */
    long syncTimestamp;
    /**
     * Must run on a thread with a Looper for new Handler(). The constructor adds the inflated
     * layout to container at once and schedules the overlay controls to hide after 2000 ms.
     */
    public VirtualSelfiePlayer(Context context, FrameLayout container, PlaybackListener listener) {
        this.context = context;
        this.container = container;
        this.listener = listener;
        this.state = 4;
        handler = new Handler();

        ViewGroup playerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_player_playback_mp3, null);
        container.addView(playerView);
        this.view = playerView;
        soloFrame = (ViewGroup) playerView.findViewById(R.id.solo_frame);
        duetFrame = (ViewGroup) playerView.findViewById(R.id.duet_frame);
        overlayControls = (ViewGroup) playerView.findViewById(R.id.overlay_controls);

        // The overlay buttons drive this player directly: play calls start(), which restarts from
        // 0 unless already running, and pause calls pause().
        controls = new OverlayController(overlayControls, new OverlayController.OverlayCallbacks() {
            @Override
            public void onReport() {
                if (VirtualSelfiePlayer.this.listener != null) VirtualSelfiePlayer.this.listener.onFinished();
            }

            @Override
            public void onPlay() {
                VirtualSelfiePlayer.this.start();
            }

            @Override
            public void onPause() {
                VirtualSelfiePlayer.this.pause();
            }

            @Override
            public void onSingLater() {
                if (VirtualSelfiePlayer.this.listener != null) VirtualSelfiePlayer.this.listener.onSyncComplete();
            }

            @Override
            public void onSeekChanged(float value) {

            }
        });
        controls.hideLater(2000);
    }

    public OverlayController getControls() {
        return controls;
    }

    /**
     * A song with a featured user shows the duet frame with the featured user's and the recorder's
     * avatars; otherwise the solo frame shows only the recorder. The song is also the duration
     * source.
     */
    public void bindSong(Record song) {
        this.song = song;
        controls.setTitleText(song.name);

        if (song.hasFeatUser()) {
            soloFrame.setVisibility(View.GONE);
            duetFrame.setVisibility(View.VISIBLE);

            ImageView avatar = (ImageView) duetFrame.findViewById(R.id.imgFAvatar1);
            loadAvatar(avatar, song.featUser);

            avatar = (ImageView) duetFrame.findViewById(R.id.imgFAvatar2);
            loadAvatar(avatar, song.recorder);
        } else {
            soloFrame.setVisibility(View.VISIBLE);
            duetFrame.setVisibility(View.GONE);
            ImageView avatar = (ImageView) soloFrame.findViewById(R.id.imgFAvatar);
            loadAvatar(avatar, song.recorder);
        }
    }

    /**
     * Sets the theme's default avatar first and replaces it through AvatarBinder only when the
     * user has an avatar value; the attribute array is recycled right after reading.
     */
    void loadAvatar(ImageView avatar, UserProfile user) {
        int[] styleableRes = { R.attr.ava_default };
        TypedArray ta = context.obtainStyledAttributes(styleableRes);
        Drawable drawable = ta.getDrawable(0);
        ta.recycle();

        avatar.setImageDrawable(drawable);

        if (user.getAvatar() != null) {
            AvatarBinder.Companion.loadAvatar(user.getAvatar(), avatar);
        }
    }

    /**
     * True when the state matches the last setSyncWindow request and fewer than syncWindowMs ms
     * have passed. For example, a 1000 ms window for 6 opened 400 ms ago hides an onPaused.
     */
    boolean isRecentRequest(int reqeustState) {
        return (requestedState == reqeustState &&
                (System.currentTimeMillis() - syncTimestamp) < syncWindowMs);
    }

    /**
     * Sets the controls directly on the main thread, otherwise posts the update to handler.
     */
    void updateControls() {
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
    public boolean hasError() {
        return false;
    }

    @Override
    public boolean isBuffered() {
        return true;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public boolean isRunning() {
        return state == 5;
    }

    @Override
    public boolean isPausing() {
        return state == 6;
    }

    @Override
    public boolean isStopped() {
        return state == 99 || state == 10;
    }

    @Override
    public String getErrorString() {
        return "";
    }

    @Override
    public void destroy() {

    }

    /**
     * Keeps counting while paused; only resume() shifts startTime to take out the paused time.
     */
    @Override
    public float getElapsedTimeInSeconds() {
        return (float) (System.currentTimeMillis() - startTime) / 1000f;
    }

    @Override
    public float getDurationInSeconds() {
        return (float) song.duration;
    }

    @Override
    public void seekToSeconds(float seconds) {
        // seekToSeconds(12.3) puts startTime 12300 ms before now.
        startTime = System.currentTimeMillis() - (int) (seconds * 1000);
        // While paused, the pause moment is moved to now, so resume() keeps the new position
        // instead of adding the time paused before the seek.
        if (pauseTime != 0) pauseTime = System.currentTimeMillis();
    }

    @Override
    public void resume() {
        state = 5;
        updateControls();
        // The first resume without start() sets position 0; otherwise the position held at pause is kept.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        // For example, with startTime 1000, a pause at 6000 and a resume at 9000, delta is 5000
        // and startTime becomes 4000, so elapsed reads 5 s again.
        long delta = (pauseTime > startTime ? pauseTime : System.currentTimeMillis()) - startTime;
        startTime = System.currentTimeMillis() - delta;
        pauseTime = 0;
        // onPlaying is skipped when the controller announced this resume through setSyncWindow.
        if (!isRecentRequest(5)) {
            if (listener != null) {
                listener.onPlaying(this);
            }
        }
    }

    @Override
    public void start() {
        // Already running: only the controls are refreshed, and the position is kept.
        if (state == 5) {
            controls.setState(state);
            return;
        }

        // Otherwise playback restarts from 0, dropping any paused position.
        startTime = System.currentTimeMillis();
        pauseTime = 0;

        state = 5;
        controls.setState(state);
        if (!isRecentRequest(5)) {
            if (listener != null) {
                listener.onPlaying(this);
            }
        }
    }

    @Override
    public void pause() {
        // A repeated pause keeps the first pause moment and sends no event.
        if (state == 6) {
            updateControls();
            return;
        }
        state = 6;
        pauseTime = System.currentTimeMillis();

        updateControls();
        if (!isRecentRequest(6)) {
            if (listener != null) {
                listener.onPaused(this);
            }
            AppHelper.logErrorWithTag(name(), "sending event: " + requestedState);
        } else {
            AppHelper.logErrorWithTag(name(), "rejecting: " + requestedState);
        }
    }

    /**
     * Only changes the state; the clock fields stay as they are and no listener event is sent.
     */
    @Override
    public void stop() {
        state = 10;
        updateControls();
    }

    /**
     * Every event for this state within limitTime ms is hidden from the listener until another
     * call replaces the window.
     */
    @Override
    public void setSyncWindow(int state, int limitTime) {
        requestedState = state;
        syncWindowMs = limitTime;
        syncTimestamp = System.currentTimeMillis();
    }

    /**
     * Only drops the listener; the view stays in its container.
     */
    @Override
    public void release() {
        listener = null;
    }

    @Override
    public String name() {
        return "VirtualSelfie";
    }
}
