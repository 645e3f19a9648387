package com.tortefen.mykara.recorder.views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Full-screen countdown shown above the recorder before a take starts. It counts the given
 * seconds down and then reports event 0 (start) to its listener. It takes the touches meant for
 * the recorder below while it shows.
 */
public class RecordingOverlay extends FrameLayout {

    public interface RecordingOverlayListener {
        void onOverlayEvent(int event);
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    final TextView counterText;
    RecordingOverlayListener listener;
    int remaining;
    boolean running;

    /**
     * @param dimmed a darker background, used before a fresh take.
     */
    public RecordingOverlay(Activity activity, boolean dimmed) {
        super(activity);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(dimmed ? 0xB0000000 : 0x60000000);
        setClickable(true);
        counterText = new TextView(activity);
        counterText.setTextColor(Color.WHITE);
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 96);
        counterText.setGravity(Gravity.CENTER);
        addView(counterText, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            if (remaining <= 0) {
                fire(0);
                return;
            }
            counterText.setText(String.valueOf(remaining));
            remaining--;
            handler.postDelayed(this, 1000);
        }
    };

    public void start(int seconds, RecordingOverlayListener listener) {
        this.listener = listener;
        this.remaining = seconds;
        running = true;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void fire(int event) {
        RecordingOverlayListener l = listener;
        if (l != null) l.onOverlayEvent(event);
    }

    public void stopCountdown() {
        running = false;
        handler.removeCallbacks(tick);
        setVisibility(GONE);
    }

    public void release() {
        stopCountdown();
        listener = null;
    }
}
