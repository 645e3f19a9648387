/*
 * Draws a five-pointed star, outlined or filled, inside a view that is always measured as a
 * square. onMeasure forces both sides to the smaller offered size. onDraw rebuilds the star path
 * from the current width on every draw. configurePaint swaps in a new Paint with the chosen color
 * and style, and init starts the view as a red outline.
 */
package com.tortefen.mykara.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tortefen.mykara.activity.MainActivity;

import app.system.AppUtils;

public class StarView extends View {

    Paint paint;
    Matrix matrix = new Matrix();
    int color;
    boolean filled;

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        configurePaint(0xffff0000, false);
    }

    /**
     * Outer radius is half the width and inner radius half of that, both centred on (radius,
     * radius). Each step adds an outer vertex and then an inner vertex offset by half a step. The
     * path is then turned -18° about the centre so the outer vertex at 270° points straight up (y
     * grows downward), giving an upright star.
     */
    private Path createStarPath() {
        float w = this.getWidth();
        float radius = w / 2;
        float radiusS = radius / 2;
        float point = 5;
        // 360/5 gives 72° between outer points, and half is 36°, which places each inner point
        // midway between two outer points.
        final float step = (float) Math.toRadians(360f / point);
        final float half = step / 2;
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // theta 0 puts the first outer vertex at (w, radius), so the path starts exactly there.
        path.moveTo(w, radius);  // Line to first known vertex
        for (double theta = 0; theta < (float) (2 * Math.PI); theta += step) {  // Step circle in equal rads
            // Point on outer diameter
            float xo = (float) (radius * Math.cos(theta) + radius);
            float yo = (float) (radius * Math.sin(theta) + radius);
            // Point on inner diameter
            float xi = (float) (radius + radiusS * Math.cos(theta + half));
            float yi = (float) (radius + radiusS * Math.sin(theta + half));
            // Line to outer point, then inner point
            path.lineTo(xo, yo);
            path.lineTo(xi, yi);
        }
        path.close();
        matrix.reset();
        // The pivot uses height/2 as well as width/2, which matches only because onMeasure keeps
        // the view square.
        matrix.setRotate(-18, getWidth()/2, getHeight()/2);
        path.transform(matrix);
        return path;
    }

    /**
     * A fresh Paint is built on each call. Nothing here calls invalidate, so the new look shows up
     * on the next draw.
     */
    public void configurePaint(int color, boolean filled) {
        this.color = color;
        this.filled = filled;
        paint = new Paint();
        paint.setColor(color);
        if (filled) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        else {
            paint.setStyle(Paint.Style.STROKE);
        }
        // The stroke is 1dp converted to pixels through the MainActivity instance, so that
        // instance must exist when this runs.
        paint.setStrokeWidth(AppUtils.dpToPx(1, MainActivity.getInstance()));
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(createStarPath(), paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // For example, offered 300x200 gives size 200, and both specs become EXACTLY 200.
        int size = width > height ? height : width;
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }
}
