/*
 * Draws a thin progress bar along the bottom edge of the view, filled from the left in proportion
 * to progress. An optional grey track sits behind the fill, and an optional downward-pointing
 * triangle thumb sits above the fill's end. setProgress redraws immediately, while the flags and
 * fill color take effect on the next draw.
 */
package com.tortefen.mykara.recorder.viewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.system.AppUtils;

public class PlaybackProgressView extends View {
    Paint paint = new Paint();
    Rect barRect = new Rect(0,0,0,0);
    /**
     * Fraction of the width to fill: 0.5 on a 300 px wide view fills to x = 150. The value is not
     * clamped.
     */
    float progress = 0.0F;
    /**
     * Starts as 0, which is fully transparent, until setFillColor is called.
     */
    int fillColor;
    public boolean showTrack = true;
    public boolean showThumb = false;
    Path thumbPath;
    float thumbSize;
    float thumbX, thumbY;

    int barHeight;

    public PlaybackProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions();
    }

    void initDimensions() {
        // Bar height in pixels for 4 dp at the device density.
        barHeight = (int)AppUtils.dpToPx(4.0F, getContext());
    }

    public void setProgress(float value) {
        progress = value;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if(showTrack) {
            barRect.set(0, getHeight() - barHeight, getWidth(), getHeight());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x80808080);
            canvas.drawRect(barRect, paint);

            // Over the track, the fill stops one pixel short of the bottom edge, so a line of the
            // track shows beneath it.
            barRect.set(0, getHeight() - barHeight, (int)(getWidth()*progress), getHeight()-1);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawRect(barRect, paint);
        }
        else {
            barRect.set(0, getHeight() - barHeight, (int)(getWidth()*progress), getHeight());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawRect(barRect, paint);
        }

        if(showThumb) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xC0C00000);
            thumbX = getWidth()*progress;
            // The tip sits one pixel above the bar, and the triangle, thumbSize wide and tall,
            // rises upward from there.
            thumbY = getHeight() - 1 - barHeight ;

            thumbPath.reset();
            thumbPath.moveTo(thumbX, thumbY);
            thumbPath.lineTo(thumbX - thumbSize / 2.0F, thumbY - thumbSize);
            thumbPath.lineTo(thumbX + thumbSize / 2.0F, thumbY - thumbSize);
            thumbPath.lineTo(thumbX, thumbY);
            thumbPath.close();

            canvas.drawPath(thumbPath, paint);
        }
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public PlaybackProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimensions();
    }
}
