/*
 * Draws one stroked arc inside the view's padded area. The Paint comes from configurePaint or
 * setPaint, and the start and sweep angles come from the setters; nothing is drawn until a paint
 * exists.
 */
package com.tortefen.livekara.liveroom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ViewArc extends View {

    public ViewArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors request MATCH_PARENT in each direction, so the arc's oval spans the
        // parent unless a layout replaces these params.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
    }


    float strokeColor;

    public void configurePaint(int color, float strokeWidth) {
        strokeColor = color;
        // The paint is created only once, with anti-aliasing and round caps; later calls change
        // just its color, width and stroke style.
        if (paint == null) {

            paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        paint.setColor(color);

        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    float startAngle;

    RectF bounds;

    public void setStartAngle(float angle) {
        startAngle = angle;
    }

    float sweepAngle;

    /**
     * The value goes to drawArc as a sweep measured clockwise from startAngle, not as an absolute
     * end; start -90 with 180 traces the right half from the top to the bottom.
     */
    public void setEndAngle(float angle) {

        sweepAngle = angle;
    }

    Paint paint;

    public void setPaint(Paint paint) {
        this.paint = paint;
    }


    public ViewArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null)
            return;
        if (bounds == null)
            bounds = new RectF();
        bounds.top = getPaddingTop();
        bounds.left = getPaddingLeft();
        bounds.right = getWidth() - getPaddingRight();
        bounds.bottom = getHeight() - getPaddingBottom();
        // With useCenter false only the curved edge is stroked, with no lines to the center.
        canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
    }
}
