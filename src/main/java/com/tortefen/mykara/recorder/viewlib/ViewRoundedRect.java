/*
 * Draws a rounded rectangle filling the view inside its padding, with the corner radius read from
 * XML. With strokeEnabled, the fill is followed by a thin translucent black outline on the same
 * bounds; otherwise only the fill is drawn. setFillColor changes the fill and redraws.
 */
package com.tortefen.mykara.recorder.viewlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui.StyleableIds;

public class ViewRoundedRect extends View {
    Paint paint = new Paint();
    RectF bounds = new RectF(0,0,0,0);
    int fillColor = 0xFFFFFFFF;
    float cornerRadius = 0.0F;
    float cornerOffset = 0.0F;
    public boolean strokeEnabled = true;
    boolean antiAliasApplied = false;

    public ViewRoundedRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ViewRoundedRect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.roundedRectAttrs, 0, 0);

        try {
            // getDimension returns pixels; when the attribute is absent, the fallback of 4 is used
            // as-is, in pixels.
            cornerRadius = a.getDimension(0, 4F);
        }
        finally {
            a.recycle();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if(!antiAliasApplied) {
            antiAliasApplied = true;
            paint.setAntiAlias(true);
        }

        // Reset every pass because the outline step leaves the shared paint set to the outline
        // color.
        paint.setColor(fillColor);
        bounds.top = getPaddingTop();
        bounds.left = getPaddingLeft();
        bounds.right = getWidth() - getPaddingRight();
        bounds.bottom = getHeight() - getPaddingBottom();

        if(strokeEnabled) {

            paint.setStyle(Paint.Style.FILL);

            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is never set, so it keeps Paint's default of 0, which Android draws
            // as a one-pixel hairline.
            paint.setColor(0x40000000);

            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        }
        else {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        }
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }
}
