/*
 * Measures a frame so that one side is derived from the other by a stored ratio. Each setter
 * stores one ratio, clears the other and requests a new layout, and onMeasure then turns the given
 * side into an exact spec for both sides.
 */
package com.tortefen.mykara.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps an aspect ratio: either its height follows its width
 * (setAspectHperW) or its width follows its height (setAspectWperH). With no ratio set it
 * measures like a plain FrameLayout.
 */
public class FrameLayoutAspect extends FrameLayout {
    /**
     * 0 means unset. Each setter clears the other field, so at most one ratio applies at a time.
     */
    float heightPerWidth;
    float widthPerHeight;

    public FrameLayoutAspect(Context context) {
        super(context);
    }

    public FrameLayoutAspect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutAspect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectHperW(float ratio) {
        heightPerWidth = ratio;
        widthPerHeight = 0;
        requestLayout();
    }

    public void setAspectWperH(float ratio) {
        widthPerHeight = ratio;
        heightPerWidth = 0;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightPerWidth > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, a width of 1080 with heightPerWidth 0.5625 gives an exact height of
            // 607, because 607.5 is truncated by the int cast.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (width * heightPerWidth), MeasureSpec.EXACTLY));
        } else if (widthPerHeight > 0) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (height * widthPerHeight), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            // With neither ratio above 0, the parent's specs pass through unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
