/*
 * Clips the drawn image to a circle that fits inside the view: onDraw rebuilds a circular path
 * from the current size and draws the image within it.
 */
package com.tortefen.mykara.utils.cropimages;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows its image clipped to a circle (avatars).
 */
public class RoundImageView extends AppCompatImageView {
    /**
     * Reused for every draw, and reset each time, so no path is allocated during drawing.
     */
    private final Path clipPath = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            clipPath.reset();
            // The circle is centred, with a radius of half the shorter side. A 200x120 view gives
            // centre (100, 60) and radius 60.
            clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            // At zero width or height the image is drawn without clipping.
            super.onDraw(canvas);
        }
    }
}
