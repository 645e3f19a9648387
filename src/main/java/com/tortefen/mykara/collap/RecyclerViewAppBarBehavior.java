/*
 * An AppBarLayout behavior that lets a fling started inside a RecyclerView carry on into the app
 * bar once the list is back at its starting point. On each nested fling it attaches one
 * FlingScrollListener per RecyclerView, restarts that listener's fling timing, and marks the fling
 * consumed while the list is scrolled down. The listener sums the scroll distance, and at or above
 * zero it calls this behavior's onNestedFling again with the remaining velocity.
 */
package com.tortefen.mykara.collap;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RecyclerViewAppBarBehavior extends AppBarLayout.Behavior {
    /**
     * One listener per RecyclerView, created on that list's first fling, so addOnScrollListener
     * runs only once per list.
     */
    private Map<RecyclerView, FlingScrollListener> scrollListeners = new HashMap<>();

    public RecyclerViewAppBarBehavior() {
        super();
    }

    public RecyclerViewAppBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout,
                                 View target, float velocityX, float velocityY, boolean consumed) {
        boolean use = consumed;
        if (target instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) target;
            FlingScrollListener scrollListener = this.scrollListeners.get(recyclerView);
            if (scrollListener == null) {
                scrollListener = new FlingScrollListener(coordinatorLayout, appBarLayout, this);
                this.scrollListeners.put(recyclerView, scrollListener);
                recyclerView.addOnScrollListener(scrollListener);
            }
            // Defaults to 1 for other layout managers and is then raised to at least 3: a found
            // position of 0 becomes 3, while 7 stays 7.
            int firstVisiblePosition = 1;
            if(recyclerView.getLayoutManager() instanceof LinearLayoutManager){
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            }
            if(firstVisiblePosition <= 3) firstVisiblePosition = 3;
            scrollListeners.get(recyclerView).startFling(velocityY, firstVisiblePosition);
            // The fling counts as consumed while the list's summed scroll is above zero, and
            // passes through to the app bar once it drops to zero or below.
            use = scrollListeners.get(recyclerView).getScrollDistance() > 0;
        }
        return super.onNestedFling(coordinatorLayout, appBarLayout, target, velocityX, velocityY, use);
    }


    /**
     * Passes the rest of a fling on to the app bar once the list has scrolled back to its top.
     */
    private static class FlingScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Weak references keep this listener, which the RecyclerView holds, from keeping the
         * layout, the app bar or the behavior alive.
         */
        private WeakReference<CoordinatorLayout> coordinatorRef;
        private WeakReference<AppBarLayout> appBarRef;
        private WeakReference<RecyclerViewAppBarBehavior> behaviorRef;
        private boolean dragging;
        private int scrollDistance;
        private float flingVelocity;
        private int flingDuration;
        private double flingLog;
        private long flingStartTime;
        private long lastScrollTime;
        private float density;
        float frictionFactor = 0.35f;
        float decelerationRate = 0.015f;
        float referenceDistance;
        float physicalCoefficient;
        private float decelerationFactor;
        private int firstVisiblePosition;

        public FlingScrollListener(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, RecyclerViewAppBarBehavior behavior) {
            // referenceDistance is density × 160 pixels and physicalCoefficient scales it by fixed
            // factors, so the fling duration depends on velocity relative to screen density.
            density = Resources.getSystem().getDisplayMetrics().density;
            referenceDistance = (density * 160f);
            physicalCoefficient = referenceDistance * 386.0878f * 0.84f;
            decelerationFactor = (float) (Math.log(0.78) / Math.log(0.9));
            coordinatorRef = new WeakReference<>(coordinatorLayout);
            appBarRef = new WeakReference<>(appBarLayout);
            behaviorRef = new WeakReference<>(behavior);
        }

        private double decelerationLog(int velocity) {
            return Math.log((frictionFactor * Math.abs(velocity)) / (decelerationRate * physicalCoefficient));
        }

        /**
         * Duration in ms is 1000 × exp(l / (decelerationFactor − 1)), where decelerationFactor ≈
         * 2.358. At density 1, physicalCoefficient ≈ 51890, so velocity 2000 gives l = ln(700 /
         * 778.4) ≈ −0.106 and a duration of about 924 ms. The sign is ignored, so −2000 gives the
         * same result.
         */
        private int flingDurationOf(int velocity) {
            double decelerationLog = decelerationLog(velocity);
            return (int) (1000.0 * Math.exp(decelerationLog / (decelerationFactor - 1.0)));
        }

        public int getScrollDistance() {
            return scrollDistance;
        }

        /**
         * Truncates the velocity to an int and resets the start time. It runs on every nested
         * fling, including the hand-offs made from onScrolled.
         */
        public void startFling(float flingVelocity, int firstVisiblePosition) {
            this.flingVelocity = flingVelocity;
            this.firstVisiblePosition = firstVisiblePosition;
            int v = (int) flingVelocity;
            this.flingDuration = flingDurationOf(v);
            this.flingStartTime = System.currentTimeMillis();
            this.flingLog = decelerationLog(v);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // scrollDistance sums dy since this listener was added, so zero is where the list
            // stood at its first fling, not necessarily its top.
            scrollDistance += dy;
            boolean scrollingToTop = scrollDistance <= 0;
            // The hand-off fires on each scroll callback while the list is at or above that point,
            // the user is not dragging and all three weak references are still set.
            if (scrollingToTop && !dragging && appBarRef.get() != null && coordinatorRef.get() != null && behaviorRef.get() != null) {
                lastScrollTime = System.currentTimeMillis();
                long time = lastScrollTime - flingStartTime;
                int fudgedDuration = flingDuration;
                // Passes half the velocity, scaled by the fraction of the fling that remains. For
                // example, velocity −3000 with a 900 ms duration and 300 ms elapsed gives −3000 ×
                // 600 / 1800 = −1000.
                behaviorRef.get().onNestedFling(coordinatorRef.get(), appBarRef.get(), recyclerView, 0f, (flingVelocity * (fudgedDuration - time) / (fudgedDuration * 2)), false);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the dragging state blocks the hand-off; the settling and idle states allow it.
            dragging = newState == RecyclerView.SCROLL_STATE_DRAGGING;
        }
    }

}
