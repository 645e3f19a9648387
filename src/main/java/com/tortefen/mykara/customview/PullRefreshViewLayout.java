/*
 * Wraps one content child with a pull-down refresh header. When the content is at its top, or
 * while refreshing, touches are intercepted, the content is shifted down by the drag, and the
 * header's visible height grows by the same amount. Releasing past refreshTriggerDistance animates
 * the content to finalOffset, enters the refreshing state and calls OnRefreshListener; a shorter
 * pull animates back to zero. Both animations are started on the header view but move only the
 * content, through setTargetOffsetTopAndBottom, and their listeners resync currentOffset from the
 * content's top when they end. While refreshing, a drag can push the header back up and hand the
 * touch stream to the content so it scrolls normally.
 */
package com.tortefen.mykara.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import com.tortefen.mykara.R;

/**
 * Only the header and one content child are measured and laid out; ensureTarget takes the last
 * child other than the header as the content.
 */
public class PullRefreshViewLayout extends ViewGroup {
    /**
     * Raw screen Y of the latest intercepted down or handled drag; -1 until the first down.
     */
    private float lastRawY = -1; // save event y

    public PullRefreshViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Distance a finger must travel before a drag that is not refreshing is intercepted.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Both animations use the platform medium animation duration; the public fields let
        // callers change it after construction.
        refreshDuration = returnToStartDuration = getResources().getInteger(
                android.R.integer.config_mediumAnimTime);
        // 60dp, e.g. 180px at density 3.0; a refresh parks the content at the same distance, so a
        // drag and its refresh position line up.
        refreshTriggerDistance = dpToPx(60);
        finalOffset = refreshTriggerDistance;
        headerView = new HeaderView(context);
        headerContentLayout = headerView
                .findViewById(R.id.xlistview_header_content);
        // Hidden until a drag or an animation shows it; index 0 draws it before the content, so
        // the content is painted over it.
        headerView.setVisibility(GONE);
        addView(headerView, 0);

        // Reads the header content height once, after the first layout; until then it is 0, so any
        // pull shows state 1.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        headerContentHeight = headerContentLayout.getHeight();
                        getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }
                });
        setWillNotDraw(false);
        ViewCompat.setNestedScrollingEnabled(this, true);
    }

    private HeaderView headerView;
    private RelativeLayout headerContentLayout;
    private int headerContentHeight;

    /**
     * content view, direct child
     */
    private View contentView;

    /**
	 * offset of the content while refreshing
	 */
    private int finalOffset;

    /**
     * Each frame moves the content from originalOffsetTop back toward 0.
     */
    private final Animation resetAnimation = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            moveToStart(interpolatedTime);
        }
    };

    private final Animation refreshPositionAnimation = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            int targetTop = finalOffset;
            int startTop = originalOffsetTop;
            // offsetTopAndBottom is relative, so the frame passes interpolated target minus
            // current top: from 300 toward 180 at t=0.5 the target is 240, and with the top at 260
            // the offset is -20.
            int targetOffsetTop = startTop + (int) ((targetTop - startTop) * interpolatedTime) - contentView.getTop();
            setTargetOffsetTopAndBottom(targetOffsetTop, false);
        }
    };

    /**
     * If refreshing was cleared while this animation ran, the end hides the header and chains the
     * return to start instead of entering state 2.
     */
    private Animation.AnimationListener animateToRefreshListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            headerView.setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (refreshing) {
                headerView.setState(2);
                // Only gesture-started refreshes notify; setRefreshing(true) leaves
                // notifyOnRefresh false.
                if (notifyOnRefresh && refreshListener != null) {
                    refreshListener.onRefresh();
                }
            } else {
                headerView.setState(0);
                headerView.setVisibility(GONE);
                animateToStart();
            }
            // Resync so the next drag or animation starts from where this one stopped.
            currentOffset = contentView.getTop();
        }
    };

    /**
     * Both ends put the header back in state 0; at the end it is hidden again.
     */
    private Animation.AnimationListener animateToStartListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            headerView.setState(0);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            headerView.setState(0);
            headerView.setVisibility(GONE);
            currentOffset = contentView.getTop();
        }
    };

    /**
     * Start top for whichever animation runs next, copied from currentOffset.
     */
    private int originalOffsetTop;
    /**
     * refreshing flag
     */
    private boolean refreshing;
    /**
     * values to calculate the correct distance
     */
    private int activePointerId;
    /**
     * Y where the gesture started, in view coordinates; moved to the current y when a refreshing
     * drag hands over to the content.
     */
    private float initialMotionY;
    private boolean isBeingDragged;
    /**
     * standard offset to get correct touch distance
     */
    private int currentOffset;
    /**
     * Content offset at touch-down; a refreshing drag adds yDiff to it.
     */
    private int fromDragPosition;
    /**
     * Last drag distance as a fraction of refreshTriggerDistance, kept so the reset animation
     * fades the progress from that value.
     */
    private float totalDragPercent;
    /*
    interpolator of the header animations
     */
    private Interpolator decelerateInterpolator = new DecelerateInterpolator(2.0f);

    private OnRefreshListener refreshListener;
    private int[] colorSchemeColors;
    private int touchSlop;

    public int returnToStartDuration;
    public int refreshDuration;
    /**
     * Chosen per state change; false for setRefreshing, so the listener fires only for gestures.
     */
    private boolean notifyOnRefresh;
    private int refreshTriggerDistance;
    /**
     * Whether the content has been sent a synthetic DOWN during a refreshing drag; later moves go
     * straight to it, and CANCEL or UP closes that stream.
     */
    private boolean hasSentDownEvent;

    /**
     * Returns -1 when the pointer is no longer in the event; every caller treats -1 as a reason to
     * stop handling.
     */
    private float getMotionEventY(MotionEvent ev, int activePointerId) {
        final int index = ev.findPointerIndex(activePointerId);
        if (index < 0) {
            return -1;
        }
        return ev.getY(index);
    }

    private void moveToStart(float interpolatedTime) {
        // Linear in interpolatedTime: with originalOffsetTop 180, t=0.5 gives a target of 90, and
        // the progress shrinks from totalDragPercent*100 to 0.
        int targetTop = originalOffsetTop - (int) (originalOffsetTop * interpolatedTime);
        int targetOffsetTop = targetTop - contentView.getTop();
        setTargetOffsetTopAndBottom(targetOffsetTop, false);
        headerView.setCircleProgressBarProgress(totalDragPercent * (1 - interpolatedTime) * 100);
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * start or stop refreshing and animate the header accordingly.
     * @param refreshing
     * @param notify
     */
    private void setRefreshingInternal(boolean refreshing, boolean notify) {
        // Repeated calls with the same state do nothing, so an animation already running is not
        // restarted.
        if (this.refreshing != refreshing) {
            notifyOnRefresh = notify;
            // Animations read contentView.getTop(), so the content must be resolved first.
            ensureTarget();
            this.refreshing = refreshing;
            if (this.refreshing) {
                headerView.setCircleProgressBarProgress(100f);
                animateToRefreshPosition();
            } else {
                animateToStart();
            }

        }
    }

    /**
     * Cached after the first hit; the loop does not break, so with several non-header children the
     * last one wins.
     */
    private void ensureTarget() {
        if (contentView != null) return;
        if (getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != headerView) {
                    contentView = child;
                }
            }
        }
    }

    private void animateToRefreshPosition() {
        // Starts from the cached offset, so currentOffset must be current; reset() lets the same
        // Animation instance run again, and clearAnimation stops a running animation before this
        // one starts.
        originalOffsetTop = currentOffset;
        refreshPositionAnimation.reset();
        refreshPositionAnimation.setDuration(refreshDuration);
        refreshPositionAnimation.setInterpolator(decelerateInterpolator);
        refreshPositionAnimation.setAnimationListener(animateToRefreshListener);
        headerView.clearAnimation();
        headerView.startAnimation(refreshPositionAnimation);
    }

    private void animateToStart() {
        originalOffsetTop = currentOffset;
        resetAnimation.reset();
        resetAnimation.setDuration(returnToStartDuration);
        resetAnimation.setInterpolator(decelerateInterpolator);
        resetAnimation.setAnimationListener(animateToStartListener);
        headerView.clearAnimation();
        headerView.startAnimation(resetAnimation);
    }

    /**
     * True while the content can still scroll toward its top, meaning a downward drag belongs to
     * it; needs contentView, which onMeasure and onLayout resolve.
     */
    private boolean canChildScrollUp() {
        return contentView.canScrollVertically(-1);
    }

    private void setTargetOffsetTopAndBottom(int offset, boolean requiresUpdate) {
        // offset is relative to the content's current top; the header's visible height grows by
        // the same offset, so it tracks the content's top as long as both started at 0, and the
        // progress shown is that height minus 50.
        contentView.offsetTopAndBottom(offset);
        currentOffset = contentView.getTop();
        updateHeaderPosition(offset);
        headerView.setCircleProgressBarProgress(headerView.getVisiableHeight() - 50);
    }

    private void updateHeaderPosition(float mTotalDragDistance) {
        headerView.setVisiableHeight((int) mTotalDragDistance
                + headerView.getVisiableHeight());
        // The state follows the pull only outside refreshing; during a refresh the header keeps
        // state 2.
        if (!refreshing) {
            if (headerView.getVisiableHeight() > headerContentHeight) {
                headerView.setState(1);
            } else {
                headerView.setState(0);
            }
        }
    }

    /**
     * Example: 60dp at density 3.0 gives 180px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    public int getFinalOffset() {
        return finalOffset;
    }

    public void setColor(int colorId) {
        setColorSchemeColors(colorId);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting lets the content scroll itself; while refreshing, interception stays
        // possible even if the content can scroll up.
        if (!isEnabled() || (canChildScrollUp() && !refreshing)) {
            // Fail fast if we're not in a state where a swipe is possible
            Log.d("PullRefreshView", "onInterceptTouchEvent: false");
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if(lastRawY == -1) {
                    lastRawY = ev.getRawY();
                }
                if( !refreshing ) {
                    // A zero offset moves nothing; it resyncs currentOffset from the content's top
                    // and redraws the header progress.
                    setTargetOffsetTopAndBottom( 0, true );
                }
                activePointerId = ev.getPointerId(0);
                isBeingDragged = false;
                final float initialDownY = getMotionEventY(ev, activePointerId);
                if (initialDownY == -1) {
                    return false;
                }
                initialMotionY = initialDownY;
                // Snapshot used by a refreshing drag as its starting offset.
                fromDragPosition = currentOffset;
                hasSentDownEvent = false;
                totalDragPercent = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == -1) {
                    return false;
                }
                final float y = getMotionEventY(ev, activePointerId);
                if (y == -1) {
                    return false;
                }
                // totalDragDistance
                final float yDiff = y - initialMotionY;
                if(refreshing) {
                    // While refreshing, a downward move is always taken, and an upward one only
                    // while the content is still pushed down: yDiff -5 with currentOffset 40
                    // intercepts, with currentOffset 0 it does not.
                    isBeingDragged = !(yDiff < 0) || currentOffset > 0;
                }
                else if (yDiff > touchSlop && !isBeingDragged) {
                    // Idle: intercept only once the downward travel exceeds touchSlop, e.g. 9px
                    // against a slop of 8.
                    isBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isBeingDragged = false;
                activePointerId = -1;
                break;
        }

        // Returning true routes the rest of the gesture to onTouchEvent.
        return isBeingDragged;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        ensureTarget();
        if (contentView == null) {
            return;
        }
        final int pLeft = getPaddingLeft(), pTop = getPaddingTop(), pRight = getPaddingRight(), pBottom = getPaddingBottom();
        final View child = this.contentView;
        // Carries the current drag or refresh offset across layout passes; without it a relayout
        // would snap the content back to the top.
        final int childOffset = child.getTop() - headerView.getTop();
        child.layout(pLeft, pTop + childOffset, pLeft + width - pRight, pTop + height - pBottom + childOffset);
        // The header fills the padded area; its visible height, not its bounds, decides how much
        // of it shows.
        headerView.layout(pLeft, pTop, pLeft + width - pRight, pTop + height - pBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ensureTarget();
        if (contentView == null) {
            return;
        }
        // Both children get exactly the padded size of this layout.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingRight() - getPaddingLeft(), MeasureSpec.EXACTLY);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        contentView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        headerView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an intercepted drag this view handles nothing itself.
        if (!isBeingDragged) {
            return super.onTouchEvent(event);
        }
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = event.findPointerIndex(activePointerId);

                if (pointerIndex < 0) {
                    return false;
                }
                final float y = event.getY(pointerIndex);
                final float yDiff = y - initialMotionY;
                event.getRawY();
                lastRawY = event.getRawY();
                if (refreshing) {
                    // While refreshing, the content is dragged from its touch-down offset and kept
                    // between 0 and refreshTriggerDistance.
                    int targetOffset = (int) (fromDragPosition + yDiff);

                    // With the header pushed off and the content able to scroll, the gesture
                    // restarts here and events go to the content, a synthesized DOWN first so it
                    // sees a whole gesture; the target -1 leaves the content top one pixel above
                    // zero.
                    if (canChildScrollUp()) {
                        fromDragPosition = 0;
                        initialMotionY = y;
                        if (hasSentDownEvent) {
                            contentView.dispatchTouchEvent(event);
                        } else {
                            MotionEvent downEvent = MotionEvent.obtain(event);
                            downEvent.setAction(MotionEvent.ACTION_DOWN);
                            hasSentDownEvent = true;
                            contentView.dispatchTouchEvent(downEvent);
                            downEvent.recycle();
                        }
                        targetOffset = -1;
                    } else if (targetOffset < 0) {
                        if (hasSentDownEvent) {
                            contentView.dispatchTouchEvent(event);
                        } else {
                            MotionEvent downEvent = MotionEvent.obtain(event);
                            downEvent.setAction(MotionEvent.ACTION_DOWN);
                            hasSentDownEvent = true;
                            contentView.dispatchTouchEvent(downEvent);
                            downEvent.recycle();
                        }
                        targetOffset = 0;
                    } else if (targetOffset <= refreshTriggerDistance) {
                        // Back in the header range: a content that had a DOWN gets a CANCEL, so it
                        // stops scrolling while the layout moves it.
                        if (hasSentDownEvent) {
                            MotionEvent cancelEvent = MotionEvent.obtain(event);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            hasSentDownEvent = false;
                            contentView.dispatchTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                    }
                    else{
                        // Past the trigger distance the content stops at refreshTriggerDistance.
                        targetOffset = refreshTriggerDistance;
                    }
                    setTargetOffsetTopAndBottom(targetOffset - currentOffset, true);
                }
                else{
                    // compute offset
                    final float scrollTop = yDiff * 0.3f;  // drag friction
                    // 0.3 is the drag friction: a 600px drag gives scrollTop 180.
                    float originalDragPercent = scrollTop / refreshTriggerDistance;
                    // An upward drag ends handling for this event and leaves the content where it
                    // is.
                    if( originalDragPercent < 0 ) return false;
                    totalDragPercent = Math.abs(originalDragPercent);

                    // With trigger and finalOffset both 180px, a 900px drag gives scrollTop 270,
                    // percent 1.5, extraOS 90, tension input 0.5, tensionPercent 0.21875,
                    // extraMove 78.75 and targetY 348. Below the trigger the tension is 0 and
                    // targetY equals scrollTop; the input caps at 2, adding at most finalOffset.
                    float extraOS = Math.abs(scrollTop) - refreshTriggerDistance;
                    float slingshotDist = finalOffset;
                    double tensionSlingshotPercent = Math.max(0, Math.min(extraOS, slingshotDist * 2) / slingshotDist);
                    float tensionPercent = (float) ((tensionSlingshotPercent / 4) - Math.pow((tensionSlingshotPercent / 4), 2)) * 2f;
                    float extraMove = slingshotDist * tensionPercent * 2;

                    // change view
                    int targetY = (int) ((slingshotDist * totalDragPercent) + extraMove);
                    if (headerView.getVisibility() != VISIBLE) {
                        headerView.setVisibility(VISIBLE);
                    }
                    setTargetOffsetTopAndBottom(targetY - currentOffset, true);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getActionIndex();
                // A newly pressed finger becomes the tracked pointer.
                activePointerId = event.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture was already ended by an earlier UP or CANCEL.
                if (activePointerId == -1) {
                    return false;
                }
                // A refreshing release only closes the stream forwarded to the content; the offset
                // stays where the drag left it.
                if (refreshing) {
                    if (hasSentDownEvent) {
                        contentView.dispatchTouchEvent(event);
                        hasSentDownEvent = false;
                    }
                    return false;
                }
                final int activePointerIndex = event.findPointerIndex(activePointerId);
                final float y = event.getY(activePointerIndex);

                // Same 0.3 friction as the drag: with a 180px trigger, releasing after 700px gives
                // 210 and starts a refresh.
                final float currentOffsetTop = (y - initialMotionY) * 0.3f;
                isBeingDragged = false;
                if (currentOffsetTop > refreshTriggerDistance) {
                    setRefreshingInternal(true, true);
                } else {
                    // Short pull: the header animates back without notifying anyone.
                    refreshing = false;
                    animateToStart();
                }

                activePointerId = -1;
                return false;
        }
        return true;
    }

    /**
     * setup colors to the circle progress bar of the header animations
     * @param colors
     */
    public void setColorSchemeColors(int... colors) {
        this.colorSchemeColors = colors;
    }

    /**
     * Classes that wish to be notified when the swipe gesture correctly
     * triggers refresh should implement this interface.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }



    /**
     * Set the listener to be notified when a refresh is triggered via the swipe
     * gesture.
     * @param refreshListener
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener){
        this.refreshListener = refreshListener;
    }

    /**
     * Notify the widget that refresh state has changed. Do not call this when
     * refresh is triggered by a swipe gesture.
     * @param refreshing
     */
    public void setRefreshing(boolean refreshing) {
        // Changes made this way pass notify false, so OnRefreshListener is not called; passing
        // false while refreshing animates the content back to 0.
        if (this.refreshing != refreshing) {
            setRefreshingInternal(refreshing, false);
        }
    }
}
