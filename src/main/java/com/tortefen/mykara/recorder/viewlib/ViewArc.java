/*
 * Draws a single stroked arc fitted inside the view's padded bounds. Nothing is drawn until a
 * paint is supplied through setStrokeStyle or setPaint. The angle setters only store values, which
 * show on the next redraw.
 */
package com.tortefen.mykara.recorder.viewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ViewArc extends View {
    Paint arcPaint;
    RectF arcBounds;
    float startAngle;
    float endAngle;
    float color;

    public ViewArc(Context context) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Creates the paint once, with anti-aliasing and round caps; later calls change only its color
     * and width. If setPaint supplied a paint, that paint is modified in place.
     */
    public void setStrokeStyle(int color, float lineWidth) {
        this.color = color;

        if(arcPaint==null) {
            arcPaint = new Paint();
            arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        arcPaint.setColor(color);
        arcPaint.setStrokeWidth(lineWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(arcPaint==null) return;
        if(arcBounds==null) arcBounds = new RectF();
        arcBounds.top = getPaddingTop();;
        arcBounds.left = getPaddingLeft();;
        arcBounds.right = getWidth() - getPaddingRight();
        arcBounds.bottom = getHeight() - getPaddingBottom();

        // The third argument is a sweep, not an end angle. Angles run clockwise from 3 o'clock, so
        // startAngle -90 with endAngle 90 draws a quarter arc from 12 o'clock to 3 o'clock.
        canvas.drawArc(arcBounds, startAngle, endAngle, false, arcPaint);
    }

    public void setEndAngle(float angle) {
        endAngle = angle;
    }

    public void setPaint(Paint paint) {
        arcPaint = paint;
    }

    public void setStartAngle(float angle) {
        startAngle = angle;
    }

    public ViewArc(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ViewArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
