/*
 * Lays out its children in a square whose side is the smaller of the two sizes the parent offers.
 */
package com.tortefen.mykara.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutQuare extends RelativeLayout {
    public RelativeLayoutQuare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Forces a square layout using the smaller of the two measured sizes
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);

        // For example, an offer of 1080 by 720 becomes 720 by 720. The incoming modes are dropped,
        // and both sides are passed on as EXACTLY.
        if (width > height) width = height;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    }

    public RelativeLayoutQuare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
