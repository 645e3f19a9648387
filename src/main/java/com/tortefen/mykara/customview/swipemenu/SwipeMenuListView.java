/*
 * Plugs SwipeMenuController into a plain ListView: setAdapter wraps the given adapter in
 * SwipeMenuAdapter, the setters pass to the controller, and both touch callbacks ask the
 * controller before the ListView. The wrapper and the list share one controller, so settings made
 * here reach rows as they are built.
 */
package com.tortefen.mykara.customview.swipemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import swipe.SwipeMenu;
import swipe.SwipeMenuCreator;

/**
 * A ListView whose rows can be swiped left to reveal a menu built by a {@link SwipeMenuCreator}.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * @return true to keep the menu open, false to close it
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private final SwipeMenuController controller;

    public SwipeMenuListView(Context context) {
        super(context);
        controller = new SwipeMenuController(this);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new SwipeMenuController(this);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        controller = new SwipeMenuController(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // null passes through unwrapped so the adapter can still be cleared; a menu creator set
        // after this call still applies to rows built later, since the wrapper reads it from the
        // controller.
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(getContext(), adapter, controller));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        controller.setMenuCreator(menuCreator);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        controller.setOnMenuItemClickListener(listener);
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        controller.setOnSwipeListener(listener);
    }

    public void closeMenu() {
        controller.closeMenu();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The controller returns true only for a horizontal drag on a row with a menu; otherwise
        // the ListView's own interception for vertical scrolling runs.
        return controller.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A swipe move or its release is consumed here, so the ListView neither scrolls nor clicks
        // the row for it.
        if (controller.onTouchEvent(ev))
            return true;
        return super.onTouchEvent(ev);
    }
}
