package com.tortefen.mykara.customview.swipemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.tortefen.mykara.customview.PullAndLoadListview;

import app.model2.SongSource;
import swipe.SwipeMenuCreator;

/**
 * A pull-to-refresh / load-more list whose rows can also be swiped left to reveal a menu. Touch
 * events are first offered to an optional {@link SongSource}, which may use them (for example to
 * slide the screen's header) before the list scrolls.
 */
public class SwipePullLoadListView extends PullAndLoadListview {
    private final SwipeMenuController controller;
    private SongSource touchSource;

    public SwipePullLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new SwipeMenuController(this);
    }

    public SwipePullLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        controller = new SwipeMenuController(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(getContext(), adapter, controller));
    }

    public void setTouchDelegate(SongSource source) {
        this.touchSource = source;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        controller.setMenuCreator(menuCreator);
    }

    public void setOnMenuItemClickListener(SwipeMenuListView.OnMenuItemClickListener listener) {
        controller.setOnMenuItemClickListener(listener);
    }

    public void setOnSwipeListener(SwipeMenuListView.OnSwipeListener listener) {
        controller.setOnSwipeListener(listener);
    }

    /**
     * A row at this adapter position started to swipe: any other open row closes.
     */
    public void onSwipeStarted(int position) {
        controller.closeOthers(position);
    }

    /**
     * Before the list is reloaded: closes the open row and lets load-more fire again.
     */
    public void prepareRefresh() {
        controller.closeMenu();
        resetLastItemPosition();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return controller.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchSource != null && touchSource.onTouch(ev))
            return true;
        if (controller.onTouchEvent(ev))
            return true;
        return super.onTouchEvent(ev);
    }
}
