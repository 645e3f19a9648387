/*
 * Runs the touch state machine that the swipe-menu list views call from their
 * onInterceptTouchEvent and onTouchEvent. A down records the start point, finds the row under the
 * finger and closes any other open row. A move past the touch slop that is more horizontal than
 * vertical becomes a swipe that drags that row's offset, while a mainly vertical move is left to
 * the list's scrolling. On up or cancel the row settles, and openView tracks the open row, which
 * closeOthers, closeMenu and menu clicks also clear.
 */
package com.tortefen.mykara.customview.swipemenu;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import swipe.SwipeMenu;
import swipe.SwipeMenuCreator;

/**
 * The swipe-menu behaviour shared by the list views of this package: a horizontal drag on a row
 * slides it to reveal its menu; released past half the menu width it stays open, otherwise it
 * closes. Only one row is open at a time.
 */
public class SwipeMenuController {
    /**
     * Per-gesture phase: NONE until the slop is crossed, then SWIPE (the row follows the finger)
     * or SCROLL (the list owns the gesture); reset on each down and on up or cancel.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_SWIPE = 1;
    private static final int STATE_SCROLL = 2;

    private final ListView listView;
    /**
     * Distance in pixels a finger must travel before a move counts as a swipe or a scroll, scaled
     * for the screen density by ViewConfiguration.
     */
    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private SwipeMenuListView.OnMenuItemClickListener menuItemClickListener;
    private SwipeMenuListView.OnSwipeListener swipeListener;

    /**
     * Row under the current gesture's down event, or null when the down was not on a
     * SwipeMenuLayout.
     */
    private SwipeMenuLayout touchView;
    /**
     * The row left open, or null; kept so a touch elsewhere can close it.
     */
    private SwipeMenuLayout openView;
    private float downX;
    private float downY;
    /**
     * Offset the touched row had at the down, so dragging an already open row continues from there
     * instead of jumping back to 0.
     */
    private int startOffset;
    private int state = STATE_NONE;

    public SwipeMenuController(ListView listView) {
        this.listView = listView;
        this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public SwipeMenuCreator getMenuCreator() {
        return menuCreator;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(SwipeMenuListView.OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSwipeListener(SwipeMenuListView.OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    /**
     * Closes the tapped row unless the listener returns true; with no listener the menu closes
     * after every tap.
     */
    void onMenuItemClick(SwipeMenuLayout layout, SwipeMenu menu, int index) {
        boolean keepOpen = false;
        if (menuItemClickListener != null && layout != null)
            keepOpen = menuItemClickListener.onMenuItemClick(layout.getPosition(), menu, index);
        if (!keepOpen && layout != null) {
            layout.smoothCloseMenu();
            if (openView == layout)
                openView = null;
        }
    }

    /**
     * Closes the open row, if any, unless it is the row at the given adapter position.
     */
    public void closeOthers(int position) {
        if (openView != null && openView.getPosition() != position) {
            openView.smoothCloseMenu();
            openView = null;
        }
    }

    public void closeMenu() {
        if (openView != null) {
            openView.closeMenu();
            openView = null;
        }
    }

    private SwipeMenuLayout findRow(MotionEvent ev) {
        // pointToPosition gives an adapter position; subtracting the first visible position turns
        // it into an index among the current children. Example: a touch on adapter row 12 while
        // row 10 is first visible gives child 2.
        int index = listView.pointToPosition((int) ev.getX(), (int) ev.getY());
        if (index == ListView.INVALID_POSITION)
            return null;
        View child = listView.getChildAt(index - listView.getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        state = STATE_NONE;
        touchView = findRow(ev);
        // Touching another row, or empty space, closes the open row at once, before any move
        // decides what the gesture is.
        if (openView != null && openView != touchView) {
            openView.smoothCloseMenu();
            openView = null;
        }
        startOffset = touchView == null ? 0 : touchView.getOffset();
    }

    /**
     * Takes the gesture away from the row's own children once it is a horizontal drag on a row
     * with a menu. It only decides; onTouchEvent handles the following moves and sets the state.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When no child takes the down, onTouchEvent receives it too and calls onDown
                // again with the same coordinates, which leaves the same state.
                onDown(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                return touchView != null && touchView.hasMenu()
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
            default:
                return false;
        }
    }

    /**
     * Returns true when the event belongs to a row swipe and must not reach the list's own
     * scrolling.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // The direction is decided once per gesture: the first move past the slop fixes
                // SWIPE or SCROLL, so sideways drift during a vertical scroll does not start a
                // swipe.
                if (state == STATE_NONE) {
                    if (touchView != null && touchView.hasMenu()
                            && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        state = STATE_SWIPE;
                        // Asks the list's parents not to take the rest of this gesture while the
                        // row is being dragged.
                        listView.requestDisallowInterceptTouchEvent(true);
                        if (swipeListener != null)
                            swipeListener.onSwipeStart(touchView.getPosition());
                    } else if (Math.abs(dy) > touchSlop) {
                        state = STATE_SCROLL;
                    }
                }
                if (state == STATE_SWIPE) {
                    // setOffset clamps to the range from minus the menu width to 0. Example: an
                    // open 300 px menu (startOffset -300) dragged 120 px right gives -180.
                    touchView.setOffset(startOffset + (int) dx);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == STATE_SWIPE) {
                    state = STATE_NONE;
                    // Open offsets are negative, so -offset is the revealed width. Example: with a
                    // 300 px menu, release at -160 gives 160 > 150 and the menu opens; at -140 it
                    // closes.
                    if (-touchView.getOffset() > touchView.getMenuWidth() / 2) {
                        touchView.smoothOpenMenu();
                        openView = touchView;
                    } else {
                        touchView.smoothCloseMenu();
                        if (openView == touchView)
                            openView = null;
                    }
                    if (swipeListener != null)
                        swipeListener.onSwipeEnd(touchView.getPosition());
                    // Consuming the up keeps the ListView from treating the end of a swipe as a
                    // row click.
                    return true;
                }
                state = STATE_NONE;
                return false;
            default:
                return false;
        }
    }
}
