/*
 * Lays out its children in a square whose side is the smaller nonzero size offered by the parent,
 * scaled by a ratio read from the first attribute of a styleable set as a percentage. Each
 * constructor reads the ratio once, and onMeasure passes FrameLayout an exact spec of the same
 * size for both width and height.
 */
package com.tortefen.mykara.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.StyleableIds;

public class FrameLayoutQuare extends FrameLayout {
    float ratio;

    public FrameLayoutQuare(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrIdsSet60);
        // the attribute holds the ratio as a percentage
        int iRatio = a.getInt(0, 100);
        a.recycle();
        // A missing attribute gives the default 100, so the ratio is 1.0; a value of 75 gives
        // 0.75.
        ratio = iRatio / 100f;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The sizes are read without their modes, so a zero size is treated as "not given".
        int size = (widthSize > heightSize ? heightSize : widthSize);

        // A zero width falls back to the height and a zero height keeps the width; otherwise the
        // smaller side wins. With width 400, height 300 and ratio 0.5 the side is 300, then 150.
        if (widthSize == 0)
            widthSize = heightSize;
        else {
            if (heightSize != 0)
                widthSize = size;
        }

        // The cast truncates, so 301 × 0.5 gives 150.
        widthSize = (int) (widthSize * ratio);
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY));
    }

    public FrameLayoutQuare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrIdsSet60);
        int iRatio = a.getInt(0, 100);
        a.recycle();
        ratio = iRatio / 100f;
    }
}
