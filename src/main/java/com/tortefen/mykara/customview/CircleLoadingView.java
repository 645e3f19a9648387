/*
 * Draws a bitmap dimmed to 38.2% brightness and shows the undimmed bitmap through a pie wedge that
 * sweeps with percent, inside a ring. When percent reaches exactly 100 after progress has been
 * drawn, an undimmed circle grows from the ring radius to half the view's diagonal, and then the
 * plain bitmap is shown. updateGeometry rebuilds the scaled bitmap, shaders and radii whenever a
 * bitmap or a new size arrives, and does nothing before measurement. The int state carries this
 * sequence from one onDraw to the next.
 */
package com.tortefen.mykara.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.ui.StyleableIds;

public class CircleLoadingView extends View {
    private Bitmap scaledBitmap;
    private Bitmap sourceBitmap;
    private int percent;
    private float centerX;
    private float centerY;
    /**
     * Pulse length in ms (attribute index 2, default 800). Dividing it by the 25ms frame delay
     * gives the number of growth steps.
     */
    private float animationDuration;
    private Paint bitmapPaint;
    private Paint progressPaint;
    private Paint ringPaint;
    private Paint pulsePaint;
    private Paint plainPaint;
    private RectF arcBounds;
    // 0: progress shown, 1: finishing pulse running, 2: idle
    private int state;
    /**
     * Current pulse radius. Because it is an int, each += radiusStep drops the fraction.
     */
    private int pulseRadius;
    private float maxRadius;
    private int strokeWidth;
    private int baseRadius;
    private float radiusStep;

    public CircleLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Multiplies red, green and blue by 0.382 and keeps alpha, so bitmapPaint draws a darkened
        // copy.
        ColorMatrix cm = new ColorMatrix();
        float scale = 0.382f;
        cm.setScale(scale, scale, scale, 1f);
        ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setColorFilter(cmcf);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        plainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        state = 2;
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.circleLoadingViewAttrs);
        try {
            // Attribute indices: 3 is the drawable, 0 the pulse radius, 2 the duration and 1 the
            // stroke width. A value of -1 means derive it from the view width later.
            Drawable drawable = a.getDrawable(3);
            pulseRadius = a.getDimensionPixelSize(0, -1);
            animationDuration = a.getFloat(2, 800f);
            strokeWidth = a.getDimensionPixelSize(1, -1);
            if (drawable instanceof BitmapDrawable) {
                sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
                // This usually returns early because the view is not measured yet, and
                // onSizeChanged repeats it.
                updateGeometry();
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * For a 200x200 view with default attributes: pulseRadius = 50, strokeWidth = 5, maxRadius ≈
     * 141.4 and radiusStep ≈ 91.4 / 32 ≈ 2.86. Since pulseRadius is an int, it actually grows by 2
     * per frame.
     */
    private void updateGeometry() {
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        if (w == 0 || h == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (pulseRadius < 0) {
            pulseRadius = w >> 2;
        }
        baseRadius = pulseRadius;
        centerX = w / 2f;
        centerY = h / 2f;
        scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, w, h, true);
        arcBounds = new RectF(w / 2 - pulseRadius, h / 2 - pulseRadius, w / 2 + pulseRadius, h / 2 + pulseRadius);
        ringPaint.setStyle(Paint.Style.STROKE);
        if (strokeWidth < 0) {
            strokeWidth = w / 36;
        }
        ringPaint.setStrokeWidth(strokeWidth);

        maxRadius = (float) Math.sqrt(w * w + h * h) / 2;
        radiusStep = (maxRadius - pulseRadius) / (animationDuration / 25);

        Matrix matrix = new Matrix();
        // Fits the whole source bitmap centered in the view, so the shader-painted wedge, ring and
        // pulse line up with the undimmed image.
        matrix.setRectToRect(new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        BitmapShader shader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);


        progressPaint.setShader(shader);
        ringPaint.setShader(shader);
        pulsePaint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sourceBitmap == null) {
            return;
        }
        final int saveCount;
        // At 0 percent only the dimmed bitmap is drawn.
        if (percent == 0) {
            saveCount = canvas.save();
            canvas.drawBitmap(scaledBitmap, 0, 0, bitmapPaint);
            canvas.restoreToCount(saveCount);
        } else if(percent < 100) {
            saveCount = canvas.save();
            canvas.drawBitmap(scaledBitmap, 0, 0, bitmapPaint);
            canvas.drawCircle(centerX, centerY, baseRadius, ringPaint);
            // The sweep starts at the top and runs clockwise; for example, 25 percent gives 90
            // degrees.
            canvas.drawArc(arcBounds, -90, (float) (percent / 100.0 * 360.0), true, progressPaint);
            // Marks that progress was drawn, which the finishing pulse needs.
            if(state == 2){
                state = 0;
            }
            canvas.restoreToCount(saveCount);
        } else {
            // First pulse frame; growth continues at 25ms steps after a 100ms pause.
            if(percent == 100 && state == 0){
                saveCount =  canvas.save();
                canvas.drawBitmap(scaledBitmap, 0, 0, bitmapPaint);
                canvas.drawCircle(centerX, centerY, pulseRadius, pulsePaint);
                pulseRadius += radiusStep;
                state = 1;
                postInvalidateDelayed(100);
                canvas.restoreToCount(saveCount);
            } else if(state == 1){
                saveCount =  canvas.save();
                canvas.drawBitmap(scaledBitmap, 0, 0, bitmapPaint);
                canvas.drawCircle(centerX, centerY, pulseRadius, pulsePaint);
                pulseRadius += radiusStep;
                // Once the pulse covers the corners, the state returns to idle and the radius
                // resets for the next run.
                if(pulseRadius >= maxRadius) {
                    state = 2;
                    pulseRadius = baseRadius;
                }else {
                    postInvalidateDelayed(25);
                }
                canvas.restoreToCount(saveCount);
            } else {
                saveCount = canvas.save();
                canvas.drawBitmap(scaledBitmap, 0, 0, plainPaint);
                canvas.restoreToCount(saveCount);
            }

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            if (scaledBitmap != null) {
                // The scaled bitmap is dropped so a stale size is never kept; updateGeometry
                // rebuilds it when a source exists.
                scaledBitmap = null;
            }
            if (sourceBitmap != null) {
                updateGeometry();
            }
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
        updateGeometry();
    }

    public void setPercent(int progress) {
        this.percent = progress;
        // Uses postInvalidate, so progress may be set from a non-UI thread.
        postInvalidate();
    }
}
