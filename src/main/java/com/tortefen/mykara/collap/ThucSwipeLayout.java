package com.tortefen.mykara.collap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The profile's pull-to-stretch container. A downward drag on it (or a drag distance reported by
 * a tab page through {@link #pull(int)}) is passed to the pull listener, which stretches the
 * header; lifting the finger reports a release. The pivot listener gets the drag as a fraction of
 * the layout height.
 */
public class ThucSwipeLayout extends FrameLayout {

    public interface OnLayoutPullListener {
        void onPull(float distance);

        void onRelease();
    }

    public interface OnPivotChangeListener {
        void onPivotChanged(float yRatio);
    }

    private OnLayoutPullListener pullListener;
    private OnPivotChangeListener pivotListener;
    private float downY;
    private boolean pulling;

    public ThucSwipeLayout(Context context) {
        super(context);
    }

    public ThucSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThucSwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLayoutPullListener(OnLayoutPullListener listener) {
        this.pullListener = listener;
    }

    public void setProfileCollapPivotY(OnPivotChangeListener listener) {
        this.pivotListener = listener;
    }

    /** Reports a pull of the given distance in pixels, as a drag on the layout would. */
    public void pull(int distance) {
        if (!isEnabled()) {
            return;
        }
        if (distance <= 0) {
            release();
            return;
        }
        pulling = true;
        if (pullListener != null) {
            pullListener.onPull(distance);
        }
        if (pivotListener != null && getHeight() > 0) {
            pivotListener.onPivotChanged(Math.min(1f, distance / (float) getHeight()));
        }
    }

    private void release() {
        if (pulling) {
            pulling = false;
            if (pullListener != null) {
                pullListener.onRelease();
            }
            if (pivotListener != null) {
                pivotListener.onPivotChanged(0f);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return isEnabled();
            case MotionEvent.ACTION_MOVE:
                pull((int) (event.getY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
