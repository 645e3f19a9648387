/*
 * A CoordinatorLayout that can refuse nested scrolling. While passScrolling is false,
 * onStartNestedScroll returns false without asking the superclass or any child behavior, so
 * scrolling children no longer move views such as a collapsing app bar. It starts true in both
 * constructors.
 */
package com.tortefen.mykara.collap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class DisableableCoordinatorLayout extends CoordinatorLayout {
    private boolean passScrolling;

    public DisableableCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.passScrolling = true;
    }

    public DisableableCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.passScrolling = true;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return passScrolling && super.onStartNestedScroll(child, target, nestedScrollAxes);
    }

    public void setPassScrolling(boolean passScrolling) {
        this.passScrolling = passScrolling;
    }
}
