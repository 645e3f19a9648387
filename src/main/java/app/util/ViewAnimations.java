/*
 * Plays a rotate-in animation on a view. animateIn and animateInThen go from angle 90 to 0 through
 * runAnimation, which pivots on the screen center and can notify an OnEndListener when the
 * animation ends.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

public class ViewAnimations {

    public static void animateIn(View view, Context context) {
        animateInThen(view, context, null);
    }

    public static void animateInThen(View view, Context context, OnEndListener listener) {
        runAnimation(90, 0, false, view, context, listener);
    }

    private static void runAnimation(float startAngle, float endAngle, boolean applyRotation, View v, Context context, final OnEndListener listener) {
        // Find the center of the screen
        float centerX = ViewUtils.getRealScreenSize(context).x / 2.0f;
        // The pivot comes from the real screen size rather than the view's own bounds, so every
        // view turns about the same point.
        float centerY = ViewUtils.getRealScreenSize(context).y / 2.0f;

        // Rotate around the screen center; the listener is told when the animation ends
        ZoomRotateAnimation rotation = new ZoomRotateAnimation(startAngle, endAngle, centerX, centerY, 400.0f, applyRotation);
        rotation.reset();
        rotation.setDuration(300);
        // fillAfter keeps the final transform on the view after the 300 ms run instead of snapping
        // back.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // With no listener, as when called from animateIn, no AnimationListener is attached at
        // all.
        if (listener != null) {
            rotation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    listener.onEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        // Clearing first cancels any animation still running, so a repeat call restarts from the
        // start angle.
        v.clearAnimation();
        v.startAnimation(rotation);
    }

    public interface OnEndListener {
        void onEnd();
    }
}
