/*
 * Image view that, when only one dimension is given, derives the other from the drawable's aspect
 * ratio. A zero size in a measure spec counts as not given, whatever its mode. With no drawable it
 * measures 0×0. If the calculation throws, it falls back to the normal measurement of ImageView.
 */
package com.tortefen.mykara.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();
            if (null == d) {
                setMeasuredDimension(0, 0);
            } else {
                // Only the sizes are read; the modes (EXACTLY, AT_MOST, UNSPECIFIED) are ignored.
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                int newWidth = 0;
                int newHeight = 0;
                if (0 == heightSize && 0 == widthSize) {
                    // 没有宽高要求
                    newWidth = widthSize;
                    newHeight = heightSize;
                } else if (0 == heightSize) {
                    // 给定了宽度
                    newWidth = widthSize;
                    // A width of 300 and a 200×100 drawable give a height of 300 × 100 / 200 =
                    // 150. Integer division truncates.
                    newHeight = newWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
                } else if (0 == widthSize) {
                    // 给定了高度
                    newHeight = heightSize;
                    // A height of 150 and a 200×100 drawable give a width of 300.
                    newWidth = newHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
                } else {
                    // 双果都给定范围
                    newWidth = widthSize;
                    newHeight = heightSize;
                }
                setMeasuredDimension(newWidth, newHeight);
            }
        } catch (Exception ex) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
