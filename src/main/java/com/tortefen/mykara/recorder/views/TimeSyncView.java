/*
 * A panel for nudging an audio start offset in steps of 0.05 seconds. The rewind and forward
 * buttons both go through shiftTime, which asks the controller for the new offset and turns the
 * out-of-range result into a toast. A valid offset is stored in the controller's effect
 * properties, and in playback mode it is also pushed to LatencyManager in milliseconds.
 * refreshLabel then shows the offset. The done button ends the session through the controller's
 * onStop.
 */
package com.tortefen.mykara.recorder.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.PlayerActivity;

import java.lang.ref.WeakReference;

import app.util.ToastHelper;
import app.util2.AppHelper;
import audio.LatencyManager;

public class TimeSyncView extends LinearLayout {
    /**
     * Held weakly so this view does not keep the recorder view alive; every handler reads it
     * through get().
     */
    WeakReference<RecorderView> controller;

    public TimeSyncView(Context context, RecorderView controller) {
        super(context);

        this.controller = new WeakReference<RecorderView>(controller);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PlayerActivity.getInstance().getLayoutInflater().inflate(R.layout.view_effect_timesync, this);
        findViewById(R.id.buttonMoveRewind).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftTime(false);
            }
        });
        findViewById(R.id.buttonMoveForward).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftTime(true);
            }
        });

        findViewById(R.id.button_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TimeSyncView.this.controller.get().onStop();
            }
        });

        refreshLabel();
    }

    int stepCount = 0;
    float stepSize = 0;

    void shiftTime(boolean forward) {
        float step = 0.05f;
        if (!forward) step = -step;
        // The controller applies the signed step, for example -0.05 for rewind, and returns the
        // resulting offset.
        float newValue = controller.get().toTimeOffset(step);
        // -1000 means the offset would go out of range
        if (newValue == -1000) {
            String message;
            if (forward) {
                message = PlayerActivity.getInstance().getString(R.string.time_sync_too_much_forward);
            } else {
                message = PlayerActivity.getInstance().getString(R.string.time_sync_too_much_backward);
            }

            ToastHelper.showSuccessToast(PlayerActivity.getInstance(), message);
            return;
        }

        AppHelper.logError("Audio StartTime:" + newValue);
        controller.get().getEffectProperties().audioStartTime = newValue;
        if (controller.get().isPlaybackMode()) {
            // Seconds become negated milliseconds, for example a new value of 0.15 gives a
            // syncValue of -150.
            LatencyManager.syncValue = -(int) (newValue * 1000.0f);
        }
        refreshLabel();
    }

    void refreshLabel() {
        String formatted = "0.00";
        // The label shows the start time negated, so an audioStartTime of -0.10 is displayed as
        // 0.10.
        float value = -controller.get().getEffectProperties().audioStartTime;
        if (value < 0) {
            formatted = String.format("%.2f", value);
        } else if (value > 0) {
            formatted = String.format("%.2f", value);
        }
        // A tiny negative value such as -0.001 formats as "-0.00", so it is normalised to match
        // the zero default.
        if (formatted.equals("-0.00")) formatted = "0.00";
        ((TextView) findViewById(R.id.textViewEffectTitle)).setText(formatted);
    }
}
