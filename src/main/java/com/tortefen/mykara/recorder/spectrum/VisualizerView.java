/*
 * Draws a live audio display that leaves fading trails. A java.util.Timer polls
 * BridgeToSuperpowered for realtime audio bytes every 20 ms, stores them and requests a redraw.
 * onDraw renders every SpectrumLayer into an offscreen bitmap, dims that bitmap a little each
 * frame and copies it to the screen. The constructor starts the timer and adds one bar layer.
 * Detaching from the window cancels the timer, and attaching restarts it if none is running.
 */
package com.tortefen.mykara.recorder.spectrum;

import visualizer.BarSpectrumLayer;
import visualizer.SpectrumLayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.tortefen.karacore.BridgeToSuperpowered;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import audiodata.FrequencyData;
import audiodata.TimeDomainData;

public class VisualizerView extends View {
    private static final String TAG = VisualizerView.class.getName();
    private Set<SpectrumLayer> layers;
    private byte[] audioData;
    private byte[] frequencyData;

    private Rect drawBounds = new Rect();

    private Paint clearPaint = new Paint();
    private Paint fadePaint = new Paint();

    Bitmap buffer;
    Canvas bufferCanvas;
    Timer refreshTimer;
    /**
     * When set, the next frame washes the buffer once with clearPaint after the fade, then the
     * flag is cleared.
     */
    boolean clearRequested = false;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        audioData = null;
        frequencyData = null;

        clearPaint.setColor(Color.argb(122, 255, 255, 255));
        fadePaint.setColor(Color.argb(218, 255, 255, 255)); // Adjust alpha to change how quickly the image fades
        // MULTIPLY with a translucent white scales the existing buffer pixels down on every frame,
        // so older drawings fade gradually instead of being erased.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        layers = new HashSet<>();

        startVisualizing();
    }

    public void addLayer(SpectrumLayer renderer) {
        if (renderer != null) {
            layers.add(renderer);
        }
    }

    private void startRefreshTimer() {
        // Any running timer is cancelled first, so a second call does not leave two timers posting
        // redraws.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        // After a 100 ms delay, the task runs every 20 ms on the timer's own thread, which is why
        // it uses postInvalidate rather than invalidate.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Everything is caught because an exception escaping a TimerTask ends the Timer's
                // thread and stops all further refreshes.
                try {
                    byte[] data = BridgeToSuperpowered.getInstance().getRealtimeAudioData();
                    if (data != null) {
                        setAudioData(data);
                    }
                    // Redraws even when no new data arrived, so the fade keeps progressing.
                    postInvalidate();
                }
                catch (Throwable t) {

                }
            }
        }, 100, 20);
    }

    /**
     * Also called from the constructor. Each call restarts the timer and adds another new bar
     * layer to the set.
     */
    public void startVisualizing() {
        startRefreshTimer();

        Paint spectrumPaint = new Paint();
        spectrumPaint.setStrokeWidth(1f);
        spectrumPaint.setAntiAlias(true);
        spectrumPaint.setColor(Color.rgb(232, 85, 5));

        Paint spectrumPaint2 = new Paint();
        spectrumPaint2.setStrokeWidth(5f);
        spectrumPaint2.setAntiAlias(true);
        spectrumPaint2.setColor(Color.rgb(255, 0, 0));

        BarSpectrumLayer barSpectrumLayer = new BarSpectrumLayer(spectrumPaint, spectrumPaint2, false);
        addLayer(barSpectrumLayer);

    }

    public void setAudioData(byte[] audioData) {
        this.audioData = audioData;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor has already started a timer, so this only restarts one after
        // onDetachedFromWindow has cleared it.
        if (refreshTimer == null) {
            startRefreshTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBounds.set(0, 0, getWidth(), getHeight());

        // Sized from the canvas and recreated whenever the canvas size changes.
        if(buffer==null || buffer.getWidth()!=canvas.getWidth() || buffer.getHeight()!=canvas.getHeight()) {
            buffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            // Dropping the canvas forces a new one bound to the new bitmap; the old trail is lost
            // on a resize.
            bufferCanvas = null;
        }
        if(bufferCanvas==null) {
            bufferCanvas = new Canvas(buffer);
        }
        if (audioData != null) {
            // Every layer draws the same sample block onto the persistent buffer, on top of
            // whatever earlier frames left there.
            TimeDomainData data = new TimeDomainData(audioData);

            for (SpectrumLayer renderer : layers) {
                renderer.render(bufferCanvas, data, drawBounds);
            }
        }

        if (frequencyData != null) {

            FrequencyData data = new FrequencyData(frequencyData);

            for (SpectrumLayer renderer : layers) {
                renderer.renderFrequency(bufferCanvas, data, drawBounds);
            }
        }

        // Applied after rendering, so the newest frame is dimmed once immediately and older frames
        // are dimmed again on every pass.
        bufferCanvas.drawPaint(fadePaint);

        if (clearRequested) {
            clearRequested = false;
            bufferCanvas.drawPaint(clearPaint);
        }

        // An identity Matrix draws the buffer at the origin, unscaled.
        canvas.drawBitmap(buffer, new Matrix(), null);
    }
}
