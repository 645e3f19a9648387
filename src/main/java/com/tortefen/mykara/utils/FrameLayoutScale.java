/*
 * Keeps the width offered by the parent and sets the height to that width times a ratio read from
 * the first attribute of a styleable set as a percentage. Both constructors read the ratio, and
 * onMeasure forces exact specs only when the offered height differs from the derived one.
 */
package com.tortefen.mykara.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.ui.StyleableIds;

public class FrameLayoutScale extends FrameLayout {
    float ratio;

    public FrameLayoutScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrIdsSet60);
        // the attribute holds the ratio as a percentage
        int iRatio = a.getInt(0, 100);
        a.recycle();
        ratio = iRatio / 100f;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // With width 400 and ratio 0.5 the height is 200; the cast truncates any fraction.
        int newHeight = (int) (width * ratio);
        // When the offered height already matches, the original specs pass through with their
        // modes unchanged; otherwise both sides become EXACTLY.
        if (newHeight != height) {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public FrameLayoutScale(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrIdsSet60);
        int iRatio = a.getInt(0, 100);
        a.recycle();
        ratio = iRatio / 100f;
    }
}
