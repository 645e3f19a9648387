/*
 * Lays out two children side by side and moves them together by one offset: the content starts at
 * x = offset and the menu follows at width + offset. setOffset clamps the offset and requests a
 * layout, and both the finger drag from SwipeMenuController and the 200 ms animations of
 * smoothOpenMenu and smoothCloseMenu go through it.
 */
package com.tortefen.mykara.customview.swipemenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list row: the adapter's own row view on top, and the swipe menu laid out just right of it.
 * Sliding the row left by up to the menu's width reveals the menu.
 */
public class SwipeMenuLayout extends ViewGroup {
    private View contentView;
    private final SwipeMenuView menuView;
    private int position;
    // horizontal offset of the content, from -menu width (open) to 0 (closed)
    private int offset;
    private ValueAnimator animator;

    public SwipeMenuLayout(Context context, View contentView, SwipeMenuView menuView) {
        super(context);
        this.contentView = contentView;
        this.menuView = menuView;
        // Back-link so a menu tap can report its row and SwipeMenuView can check that the row is
        // open.
        menuView.setLayout(this);
        addView(contentView);
        addView(menuView);
    }

    public View getContentView() {
        return contentView;
    }

    public void setContentView(View view) {
        // The adapter reused the same view, so there is nothing to swap.
        if (view == contentView)
            return;
        removeView(contentView);
        contentView = view;
        // Index 0 keeps the content before the menu in child order.
        addView(view, 0);
    }

    public SwipeMenuView getMenuView() {
        return menuView;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getMenuWidth() {
        return menuView.getMenuWidth();
    }

    public boolean hasMenu() {
        // A row built with no menu items has width 0 and the controller never swipes it.
        return getMenuWidth() > 0;
    }

    public boolean isOpen() {
        // Any partial offset counts as open, so a row that is mid-drag or mid-animation accepts
        // menu taps.
        return offset != 0;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int newOffset) {
        // Clamp example: with a 300 px menu, -450 becomes -300 and 40 becomes 0.
        newOffset = Math.max(-getMenuWidth(), Math.min(0, newOffset));
        if (newOffset != offset) {
            offset = newOffset;
            requestLayout();
        }
    }

    public void smoothOpenMenu() {
        animateTo(-getMenuWidth());
    }

    public void smoothCloseMenu() {
        animateTo(0);
    }

    /**
     * The running animation is cancelled first, otherwise its next update would move the row again
     * after the jump to 0.
     */
    public void closeMenu() {
        if (animator != null)
            animator.cancel();
        setOffset(0);
    }

    private void animateTo(int target) {
        // Each new animation starts from the current offset, so reversing direction mid-animation
        // does not jump.
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutParams lp = contentView.getLayoutParams();
        // The content's own layout height, or wrap_content when it has no layout params, decides
        // the row height; the width is the full width given to the row.
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0,
                lp == null ? LayoutParams.WRAP_CONTENT : lp.height);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
        int height = contentView.getMeasuredHeight();
        // The menu gets exactly the sum of its item widths and the content's height, so its
        // buttons fill the row height.
        menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        contentView.layout(offset, 0, offset + width, height);
        menuView.layout(width + offset, 0, width + offset + getMenuWidth(), height);
    }
}
