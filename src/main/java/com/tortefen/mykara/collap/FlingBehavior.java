/*
 * An AppBarLayout behavior that rewrites the consumed flag of flings coming from scrolling views
 * before the standard behavior handles them.
 */
package com.tortefen.mykara.collap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ScrollingView;

import com.google.android.material.appbar.AppBarLayout;

public class FlingBehavior extends AppBarLayout.Behavior {

    private boolean scrollingUp;

    public FlingBehavior() {
        super();
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                                 View target, float velocityX, float velocityY, boolean consumed) {
        // For a ScrollingView target the incoming flag is replaced, not combined: consumed is true
        // when velocityY is positive or the view is already scrolled down. For example, velocityY
        // -2000 at offset 0 gives false, so the app bar may react, while the same fling at offset
        // 40 gives true. Other targets keep their flag.
        if (target instanceof ScrollingView) {
            ScrollingView scroller = (ScrollingView) target;
            boolean opening = velocityY > 0.0F;
            boolean isScrolled = scroller.computeVerticalScrollOffset() > 0;
            consumed = opening || isScrolled;
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        scrollingUp = dy > 0;
    }
}
