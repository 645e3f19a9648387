/*
 * Clips itself and its children to a rounded rectangle with a fixed 16 dp radius. draw renders
 * everything into an offscreen bitmap, erases the corners with an alpha mask, and copies the
 * result onto the real canvas. init prepares the radius and the two paints. createMask builds a
 * mask that is opaque only outside the rounded rectangle, and draw keeps that mask until the
 * canvas size changes.
 */
package com.tortefen.mykara.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class RoundedCornerLayout extends FrameLayout {

    private Paint layerPaint;
    private Paint clearPaint;
    private Bitmap mask;

    private float radius;

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Fills the whole mask opaque, then clears the rounded rectangle, so only the four corner
     * areas keep alpha.
     */
    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, 0, width, height, paint);
        // CLEAR ignores the paint colour and zeroes every pixel the shape covers.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        RectF rectF = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return mask;
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // The radius is 16 dp in pixels, for example 48 px at a density of 3.0.
        radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16,
                context.getResources().getDisplayMetrics()
        );

        layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // When the mask is drawn with CLEAR, the offscreen pixels under its opaque corners are
        // erased and everything inside the rounded rectangle stays.
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Without this the framework may skip draw for a layout with no background and draw only
        // the children, unclipped.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // A bitmap cannot have a zero dimension, so an empty canvas draws nothing.
        if (canvas.getWidth() == 0 || canvas.getHeight() == 0)
            return;
        // A new full-size bitmap is allocated on every draw, sized from the canvas rather than
        // from the view.
        Bitmap offscreenBitmap = Bitmap.createBitmap(
                canvas.getWidth(),
                canvas.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
        // Drawing the background and children here, not on the real canvas, lets the corners be
        // erased before anything becomes visible.
        super.draw(offscreenCanvas);

        // Built from the drawn canvas size and reused until that size changes.
        if (mask == null || mask.getWidth() != canvas.getWidth()
                || mask.getHeight() != canvas.getHeight())
            mask = createMask(canvas.getWidth(), canvas.getHeight());

        offscreenCanvas.drawBitmap(
                mask,
                0f,
                0f,
                clearPaint
        );
        canvas.drawBitmap(
                offscreenBitmap,
                0f,
                0f,
                layerPaint
        );
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }
}
