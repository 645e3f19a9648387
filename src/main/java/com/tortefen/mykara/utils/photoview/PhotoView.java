/*
 * Zooms the image with a pinch between 1x and 4x and pans it while zoomed. The scale detector
 * updates scale and zoomMatrix, and applyMatrix switches between fit-centre at 1x and matrix mode
 * above it. The touch listener must be fed every event for both the detector and the panning to
 * work, and a pager reads getScale to decide whether to page.
 */
package com.tortefen.mykara.utils.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms with a pinch and pans while zoomed. The pager forwards its touches to
 * {@link #getPhotoTouchListener()} and reads {@link #getScale()} to tell a swipe from a pan.
 */
public class PhotoView extends AppCompatImageView {
    /**
     * Zoom is clamped to this range. At exactly MIN_SCALE the view falls back to fit-centre.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    /**
     * Once in matrix mode, it holds the whole image matrix: the fitted base with the zoom and pan
     * applied on top.
     */
    private final Matrix zoomMatrix = new Matrix();
    private float scale = 1.0f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    private final View.OnTouchListener photoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event goes to the scale detector first, so a pinch is seen even while panning
            // is handled below.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Panning only happens while zoomed in and not in the middle of a pinch.
                    if (scale > MIN_SCALE && !scaleDetector.isInProgress()) {
                        zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        applyMatrix();
                    }
                    // The last position is updated on every move, so each translation is the step
                    // since the previous event.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                default:
                    break;
            }
            // Every touch is consumed.
            return true;
        }
    };

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, scale 3.5 with a factor of 1.5 gives 5.25, which is clamped to 4,
                // so the applied factor is 4 / 3.5, about 1.14.
                float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = next / scale;
                scale = next;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Returning to 1x drops any pan and zoom, so the next zoom starts from the fitted
                // image.
                if (scale == MIN_SCALE) {
                    zoomMatrix.reset();
                }
                applyMatrix();
                return true;
            }
        });
    }

    private void applyMatrix() {
        if (scale == MIN_SCALE) {
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            if (getScaleType() != ScaleType.MATRIX) {
                // On the first step above 1x, the fit-centre matrix is put in front of the zoom,
                // so zooming starts from the fitted image and not from the raw bitmap.
                Matrix base = new Matrix(getImageMatrix());
                base.postConcat(zoomMatrix);
                zoomMatrix.set(base);
                setScaleType(ScaleType.MATRIX);
            }
            setImageMatrix(zoomMatrix);
        }
    }

    public float getScale() {
        return scale;
    }

    public View.OnTouchListener getPhotoTouchListener() {
        return photoTouchListener;
    }
}
