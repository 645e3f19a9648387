/*
 * Drives a playback overlay inside a root view. The overlay has play and pause buttons, a progress
 * fill and a draggable seek bar, time labels, optional sing-later and report buttons, and a vocal
 * volume control worked by a seek bar or by vertical swipes. Callers push the playback time
 * through setProgress and the player state through setState, where 3 is treated as loading and 5
 * as playing. setState recomputes which controls show, and updateVisibility applies the
 * overlayVisible flag. Vocal volume is kept in the local config as "vocal_volume" from 0 to 1;
 * each change is saved, sent to the bridge as property 12 and reported through onSeekChanged.
 * Auto-hide uses hideToken so that only the latest scheduled hide acts.
 */
package com.tortefen.mykara.recorder.views;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.viewlib.PlaybackProgressView;

import v9.AppConfig;
import app.util2.AppHelper;
import app.system.AppUtils;

public class OverlayController implements OverlayView {
    public interface BackListener {
        void onBack();
    }

    public interface OverlayCallbacks {
        void onSeekChanged(float percent);
        void onSingLater();
        void onReport();
        void onPause();
        void onPlay();
    }

    public interface SeekListener {
        void onSeek(float percent);
    }

    ViewGroup root;
    Handler handler;
    OverlayCallbacks callbacks;

    /**
     * true while the overlay controls are shown. It starts true.
     */
    boolean overlayVisible;
    /**
     * duration and position are in seconds, as the m:ss formatting in setProgress treats them.
     */
    float duration = 0f;
    float position = 0f;
    boolean singLaterShown = false;
    View buttonsView;
    View actionBarView;
    SeekBar vocalSeekBar;

    /**
     * Bumped by each hideLater. A pending HideOverlayTask acts only if its token still equals this
     * value.
     */
    int hideToken = 0;
    /**
     * Set on entering state 3, so that the first state 5 afterwards hides the overlay at once.
     */
    boolean wasLoading = false;

    /**
     * true while the progress bar is dragged and for about a second after release. While it is
     * true, setProgress leaves the bar alone.
     */
    boolean seeking;
    SeekBar progressSeekBar;
    boolean seekEnabled;
    SeekListener seekListener;
    /**
     * The last value given to setState. toggleOverlay replays it.
     */
    int state;
    /**
     * Becomes true once a vertical move passes 5% of the view height, so the following ACTION_UP
     * does not toggle the overlay.
     */
    boolean swiping = false;

    public OverlayController(ViewGroup root, OverlayCallbacks callbacks) {
        this.root = root;
        this.callbacks = callbacks;
        handler = new Handler();
        overlayVisible = true;

        buttonsView = this.root.findViewById(R.id.overlay_buttons);
        actionBarView = this.root.findViewById(R.id.action_bar_view);

        // On first run the default of 0.5 is stored and saved before it is read back below.
        if (!AppConfig.getLocalConfig().hasValue("vocal_volume")) {
            AppConfig.getLocalConfig().putDouble(0.5, "vocal_volume");
            AppConfig.saveLocalConfigFile();
        }

        // set vocal volume
        float percent = (float) AppConfig.getLocalConfig().readFloat("vocal_volume");
        BridgeToSuperpowered.setProperty(12, percent);
        AppHelper.logError("Vocal volume scale: " + percent);

        this.root.findViewById(R.id.vocal_seekbar_shadow).setVisibility(View.GONE);
        vocalSeekBar = (SeekBar) this.root.findViewById(R.id.vocal_seekbar);

        // Bar progress is volume × 1000, so 0.5 gives 500, matching the division by 1000 in the
        // listener.
        vocalSeekBar.setProgress((int) (1000 * percent));
        vocalSeekBar.setVisibility(View.INVISIBLE);
        vocalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so programmatic setProgress calls also save and apply
                // the volume, such as the one in the vocal_volume click handler.
                setVocalVolume(progress / 1000f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                OverlayController.this.root.findViewById(R.id.overlay_seeking_progress_position_frame).setVisibility(View.GONE);

                // Clears the percentage label and hides the overlay one second after the drag
                // ends.
                hideLater(1000);
            }
        });

        this.root.findViewById(R.id.vocal_swipe).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return OverlayController.this.onSwipe(view, motionEvent);
            }
        });

        this.root.findViewById(R.id.vocal_volume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OverlayController.this.vocalSeekBar.setVisibility(View.VISIBLE);
                OverlayController.this.root.findViewById(R.id.vocal_seekbar_shadow).setVisibility(View.VISIBLE);
                // Re-reads the stored value, which swipes may have changed, before the bar is
                // shown.
                vocalSeekBar.setProgress((int) (1000 * AppConfig.getLocalConfig().readFloat("vocal_volume")));
            }
        });
        progressSeekBar = (SeekBar) this.root.findViewById(R.id.seekBar_progress);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (duration>0)
                {
                    // The label shows the drag target, not the current time. For example, a
                    // duration of 200 and progress 250 give 50 s, shown as "0:50".
                    float time = duration * (seekBar.getProgress() / 1000f);
                    if (seeking)
                    {
                        TextView overlayText=(TextView) OverlayController.this.root.findViewById(R.id.overlay_seeking_progress_position);
                        int seconds = (int) time;
                        overlayText.setText(String.format("%d:%02d", (seconds / 60), (seconds) % 60));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking= true;
                OverlayController.this.root.findViewById(R.id.overlay_seeking_progress_position_frame).setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppHelper.logError("seek to: (onStopTrackingTouch)" + seekBar.getProgress());
                OverlayController.this.root.findViewById(R.id.overlay_seeking_progress_position_frame).setVisibility(View.GONE);
                // seeking stays true for one more second after release, so setProgress does not
                // move the bar during that time.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If a new drag started within that second, seeking stays true.
                        if (!progressSeekBar.isPressed())
                            seeking = false;
                    }
                }, 1000);

                // The listener receives a fraction from 0 to 1, for example 0.25 for progress 250.
                if (seekListener!=null)
                    seekListener.onSeek(seekBar.getProgress()/1000f);
            }
        });

        // Tapping anywhere on the root shows or hides the overlay.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOverlay();
            }
        });

        this.root.findViewById(R.id.overlay_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each play or pause press schedules a hide 2.5 s later, which replaces any
                // pending hide.
                hideLater(2500);
                callbacks.onPause();
            }
        });

        this.root.findViewById(R.id.overlay_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideLater(2500);
                callbacks.onPlay();
            }
        });

        this.root.findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // backListener is a public field and may be unset, so it is checked before use.
                if (OverlayController.this.backListener != null) {
                    OverlayController.this.backListener.onBack();
                }
            }
        });

        PlaybackProgressView progressView = (PlaybackProgressView) this.root.findViewById(R.id.overlay_progress);
        progressView.setFillColor(AppUtils.getActionBarColor(this.root.getContext()));
    }


    public BackListener backListener;

    @Override
    public void setProgress(float position, float duration) {

        // The fields are updated at once, but the views change only when the posted Runnable runs
        // on the handler. For example, position 30 and duration 120 give ff 0.25, bar progress
        // 250, and the labels "0:30" and "2:00".
        final float ff = position / duration;
        this.duration = duration;
        this.position = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PlaybackProgressView progressFill = (PlaybackProgressView) OverlayController.this.root.findViewById(R.id.overlay_progress);
                    progressFill.setProgress(ff);

                    // The bar is not moved while the user is dragging or has just released it.
                    if (!seeking)
                        progressSeekBar.setProgress((int) (1000 * ff));

                    TextView overlayText = (TextView) OverlayController.this.root.findViewById(R.id.overlay_progress_position);
                    TextView overlayDuration=(TextView) OverlayController.this.root.findViewById(R.id.overlay_progress_duration);

                    // When the duration is not positive or the end has been reached, both labels
                    // reset to "0:00" and the fill resets to 0.
                    if (duration>0 && position<duration) {
                        progressFill.setProgress(position / duration);

                        overlayDuration.setText(String.format("%d:%02d", ((int) duration / 60), ((int) duration) % 60));
                        overlayText.setText(String.format("%d:%02d", ((int) position / 60), ((int) position) % 60));
                    }
                    else
                    {
                        overlayText.setText("0:00");
                        overlayDuration.setText("0:00");
                        progressFill.setProgress(0);
                    }
                }
                catch (Throwable error) {
                    error.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setState(int newState) {

        // This only logs; the state update still proceeds on the calling thread.
        if (AppUtils.isMainThread() == false) {
            AppHelper.logError("Bingo! calling in non-ui thread!");
        }

        AppHelper.logError("overlay: new state="+newState+" old state="+state);

        state = newState;

        // 3: loading
        if (newState == 3) {
            // Loading forces the overlay visible and remembers it, so that the first playing state
            // can hide it again.
            overlayVisible = true;
            wasLoading = true;

            root.findViewById(R.id.overlay_loading).setVisibility(View.VISIBLE);
            root.findViewById(R.id.overlay_pause).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.overlay_play).setVisibility(View.INVISIBLE);

            if (singLaterShown) {
                root.findViewById(R.id.overlay_sing_later).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.overlay_report).setVisibility(View.INVISIBLE);
            }

            root.findViewById(R.id.overlay_progress_position).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.overlay_progress_duration).setVisibility(View.INVISIBLE);
        }
        else {
            root.findViewById(R.id.overlay_loading).setVisibility(View.INVISIBLE);

            // The seek bar swaps with the plain progress frame only once playback is past 1 second
            // and seeking is enabled.
            if (seekEnabled && position>1) {
                root.findViewById(R.id.seekBar_progress).setVisibility(overlayVisible ? View.VISIBLE : View.INVISIBLE);
                root.findViewById(R.id.playback_progress_frame).setVisibility(overlayVisible ? View.INVISIBLE : View.VISIBLE);
            }

            // 5: playing
            if (newState == 5) {
                // Only the first playing state after loading hides the overlay at once. Otherwise
                // the overlay stays as it is until the hideLater below.
                if (wasLoading) {
                    overlayVisible = false;
                    wasLoading = false;
                }
                root.findViewById(R.id.overlay_pause).setVisibility(View.VISIBLE);
                root.findViewById(R.id.overlay_play).setVisibility(View.INVISIBLE);
                if (singLaterShown) {
                    root.findViewById(R.id.overlay_sing_later).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.overlay_report).setVisibility(View.VISIBLE);
                }
            } else {
                // Any state other than 3 and 5 shows the play button instead of pause.
                root.findViewById(R.id.overlay_pause).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.overlay_play).setVisibility(View.VISIBLE);
                if (singLaterShown) {
                    root.findViewById(R.id.overlay_sing_later).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.overlay_report).setVisibility(View.VISIBLE);
                }
            }

            root.findViewById(R.id.overlay_progress_position).setVisibility(View.VISIBLE);
            root.findViewById(R.id.overlay_progress_duration).setVisibility(View.VISIBLE);
        }

        AppHelper.logError("overlay: overlay_1 is "+overlayVisible);
        // Runs last, so when the overlay is hidden, sing-later and report end up GONE even though
        // they were made visible above.
        updateVisibility();

        if (newState == 5) {
            // Playing always schedules an auto-hide, including when toggleOverlay replays state 5
            // to show the overlay.
            hideLater(2500);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * Shows or hides every overlay part from overlayVisible. While not loading and seekable, the
     * seek bar shows with the overlay and the plain progress frame shows without it.
     */
    void updateVisibility() {
        buttonsView.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
        actionBarView.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);

        if (state!= 3 && seekEnabled) {
            root.findViewById(R.id.seekBar_progress).setVisibility(overlayVisible ? View.VISIBLE : View.INVISIBLE);
            root.findViewById(R.id.playback_progress_frame).setVisibility(overlayVisible ? View.INVISIBLE : View.VISIBLE);
        } else {
            root.findViewById(R.id.seekBar_progress).setVisibility(View.INVISIBLE);
        }

        if (singLaterShown) {
            root.findViewById(R.id.overlay_sing_later).setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.overlay_report).setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
        }
        root.findViewById(R.id.overlay_background_color).setVisibility(overlayVisible ? View.VISIBLE : View.GONE);

        root.findViewById(R.id.vocal_volume_controls).setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * No views are refreshed here; the change takes effect on the next setState or
     * updateVisibility.
     */
    public void setSeekable(boolean enabled, SeekListener listener) {
        seekEnabled = enabled;
        this.seekListener = listener;
    }

    public void setTitleText(String title) {
        View view = root.findViewById(R.id.action_bar_view);
        TextView titleView =  view.findViewById(R.id.actionbar_title);
        titleView.setSelected(true);
        titleView.setText(title);
    }

    class HideOverlayTask implements Runnable {
        public int token = 0;

        @Override
        public void run() {
            // For example, hideLater(2500) takes token 1 and then hideLater(1000) takes token 2.
            // When the first task fires, hideToken is 2, so only the second task hides the
            // overlay.
            if (token == hideToken) {
                try {
                    overlayVisible = false;
                    AppHelper.logError("overlay: overlay is "+overlayVisible);
                    updateVisibility();
                }
                catch (Throwable error){
                    error.printStackTrace();
                }
            }
        }
    }

    public void hideLater(int millisec) {
        HideOverlayTask task = new HideOverlayTask();
        task.token = ++hideToken;

        handler.postDelayed(task, millisec);
    }

    /**
     * The finger's last y is kept in the session config as "vocal_swipe_y" between events.
     */
    boolean onSwipe(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        float x = motionEvent.getX();
        float y = motionEvent.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            AppConfig.getSessionConfig().putDouble(y, "vocal_swipe_y");
        }
        else if (action == MotionEvent.ACTION_UP) {
            this.root.findViewById(R.id.overlay_seeking_progress_position_frame).setVisibility(View.GONE);

            if (swiping == false)
                toggleOverlay();

            swiping = false;
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            // dy is a fraction of the view height. On a 400 px view, a 40 px move down gives 0.1
            // and lowers the volume from 0.6 to 0.5; moving up raises it.
            float dy = (float) (y - AppConfig.getSessionConfig().readFloat("vocal_swipe_y"));
            AppHelper.logError(String.format("moving: %f", dy));
            dy /= view.getHeight();

            // Moves under 5% of the height are ignored until swiping starts, so a tap still
            // reaches the toggle on ACTION_UP.
            if (swiping == false && !(Math.abs(dy) > 0.05)) {
                return true;
            }
            else if (swiping == false) {
                swiping = true;
            }

            // The anchor is reset to the current y, so each move applies only the distance since
            // the previous event.
            AppConfig.getSessionConfig().putDouble(y, "vocal_swipe_y");

            float percent = (float) AppConfig.getLocalConfig().readFloat("vocal_volume") - dy;
            AppHelper.logError(String.format("progress: %f", percent));

            setVocalVolume(percent);
        }

        // Every event is consumed, so the view below never sees these touches.
        return true;
    }


    void setVocalVolume(float percent) {
        // Clamped to the range 0 to 1: 1.2 becomes 1 and -0.1 becomes 0. The label shows a whole
        // percent, so 0.456 shows as "45".
        percent = percent < 0 ? 0 : percent;
        percent = percent > 1 ? 1 : percent;

        AppConfig.getLocalConfig().putDouble(percent, "vocal_volume");
        AppConfig.saveLocalConfigFile();

        callbacks.onSeekChanged(percent);
        BridgeToSuperpowered.setProperty(12, percent);

        this.root.findViewById(R.id.overlay_seeking_progress_position_frame).setVisibility(View.VISIBLE);
        TextView text = (TextView) this.root.findViewById(R.id.overlay_seeking_progress_position);
        text.setText(String.format("%d", (int) (percent * 100)));
    }

    public void enableSingButtons() {
        // Only registers the click handlers. From now on, setState and updateVisibility decide
        // when these two buttons show.
        singLaterShown = true;

        root.findViewById(R.id.overlay_sing_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.onSingLater();
                hideLater(250);
            }
        });

        root.findViewById(R.id.overlay_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.onReport();
                hideLater(250);
            }
        });
    }

    public void toggleOverlay() {
        if (overlayVisible) {
            overlayVisible = false;

            AppHelper.logError("overlay: overlay_2 is "+overlayVisible);
            // Replaying the current state recomputes all controls. When playing, showing the
            // overlay also schedules the 2.5 s auto-hide.
            setState(state);
        } else {
            overlayVisible = true;
            root.findViewById(R.id.action_bar_view).setVisibility(View.VISIBLE);
            setState(state);
            // The vocal seek bar stays hidden until the vocal_volume button is tapped.
            vocalSeekBar.setVisibility(View.INVISIBLE);
            root.findViewById(R.id.vocal_seekbar_shadow).setVisibility(View.GONE);
        }
    }
}
