/*
 * Lottie view that replays an animation with a delay between plays, keeping the repeat count
 * itself instead of handing it to Lottie. playAnimation adds an animator listener and a Handler;
 * each end of a play lowers the count and posts a delayed replay or cancels once the count runs
 * out. cancelAnimation, a cancel event and detaching from the window all remove the listener. The
 * detached flag blocks replays after the view leaves the window. Every constructor also raises a
 * static instance counter that finalize lowers, logging both changes.
 */
package com.tortefen.mykara.utils;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import app.util2.AppHelper;

public class LottieAnimationViewEx extends LottieAnimationView {
    public LottieAnimationViewEx(Context context) {
        super(context);
        trackInstance();
    }

    public LottieAnimationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackInstance();
    }

    public LottieAnimationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackInstance();
    }

    /**
     * Does nothing with its argument.
     */
    public static void ignoreView(View lav) {}

    /**
     * With the default 1, the first end of a play cancels with no replay. With 3, the first end
     * lowers it to 2 and schedules a replay, and the next end lowers it to 1 and cancels.
     */
    int repeatCount = 1;
    /**
     * Zero means "not yet set"; the first end of a play fills it with half the animation's
     * duration, for example 600 ms for a 1200 ms animation.
     */
    long frameDelay = 0;
    Handler handler;
    boolean detached = false;
    boolean scheduled = false;

    /**
     * The count is not forwarded to the superclass; replays come only from the listener below.
     */
    @Override
    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    @Override
    public int getRepeatCount() {
        return repeatCount;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before the flag is set, so a play that ends during detaching
        // cannot schedule another replay.
        stopRepeating();
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    public void playAnimation() {
        // The replay runnable also calls this, and the scheduled flag keeps the listener from
        // being added twice.
        startRepeating();
        super.playAnimation();
    }

    @Override
    public void cancelAnimation() {
        // Pending replays must be dropped here, before stopRepeating discards the Handler
        // reference they were posted on.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        stopRepeating();
        super.cancelAnimation();
    }


    /**
     * A view that is already detached gets no listener, so a play started then is not repeated.
     * The no-argument Handler binds to the calling thread's looper.
     */
    void startRepeating() {
        if (!scheduled && !detached) {
            addAnimatorListener(listener);
            scheduled = true;
            handler = new Handler();
        }
    }

    void stopRepeating() {
        removeAnimatorListener(listener);
        scheduled = false;
        handler = null;
    }

    // Replays the animation after a delay until the repeat count is used up
    Animator.AnimatorListener listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (detached)
                return;
            if ((repeatCount == LottieDrawable.INFINITE || repeatCount > 0) && handler != null) {
                if (frameDelay == 0)
                    frameDelay = (int) getDuration() / 2;
                if (repeatCount > 1)
                    repeatCount--;
                if (repeatCount == LottieDrawable.INFINITE || repeatCount > 1)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The view may detach during the delay, so the flag is checked
                                // again; any failure is printed, not rethrown.
                                if (!detached)
                                    playAnimation();
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, frameDelay);
                else {
                    // The handler is cleared before cancelAnimation runs, so the callback removal
                    // in cancelAnimation is skipped.
                    handler = null;
                    cancelAnimation();
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            stopRepeating();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Shared by all instances; the class lock guards it because finalize runs on a different
     * thread from the constructors.
     */
    static int instanceCount = 0;
    void trackInstance() {
        synchronized (LottieAnimationViewEx.class) {
            instanceCount++;
            AppHelper.logErrorWithTag("lottie", "objects = " + instanceCount);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        synchronized (LottieAnimationViewEx.class) {
            instanceCount--;
            AppHelper.logErrorWithTag("lottie", "objects = " + instanceCount);
        }
        super.finalize();
    }
}
