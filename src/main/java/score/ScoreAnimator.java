/*
 * Displays a number over a window view. scoreView creates one large, white, centred TextView and
 * adds it to the window when the window is a ViewGroup. show then makes the window visible and
 * either writes the score at once or runs a ValueAnimator from 0 to the score. The TextView is
 * kept in scoreText, so repeated show calls reuse one view instead of stacking new ones.
 */
package score;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows the score of a take in the given window: counted up from 0 when animated, or at once.
 * The listener hears the end of the counting.
 */
public class ScoreAnimator {

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    final int score;
    final View window;
    final AnimationEndListener listener;
    /**
     * Null until scoreView first runs.
     */
    TextView scoreText;

    public ScoreAnimator(int score, View window, AnimationEndListener listener) {
        this.score = score;
        this.window = window;
        this.listener = listener;
    }

    TextView scoreView() {
        if (scoreText == null) {
            scoreText = new TextView(window.getContext());
            scoreText.setTextColor(Color.WHITE);
            scoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
            scoreText.setGravity(Gravity.CENTER);
            // If the window is not a ViewGroup, the TextView is still created and kept but is not
            // attached to anything.
            if (window instanceof ViewGroup) {
                ((ViewGroup) window).addView(scoreText, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
        }
        return scoreText;
    }

    /**
     * @param animate count up over 1.5 s and then call the listener; false shows the score only.
     */
    public void show(boolean animate) {
        final TextView text = scoreView();
        window.setVisibility(View.VISIBLE);
        if (!animate) {
            // On this path the listener is not called.
            text.setText(String.valueOf(score));
            return;
        }
        // The animator counts from 0 to the score, so a score of 85 shows values running from 0 up
        // to 85 over the duration.
        ValueAnimator counter = ValueAnimator.ofInt(0, score);
        counter.setDuration(1500);
        counter.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                text.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        counter.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This writes the exact score again, because the last update frame is not relied
                // on to land on it.
                text.setText(String.valueOf(score));
                // The listener may be null; in that case the count just ends.
                if (listener != null) listener.onAnimationEnd();
            }
        });
        counter.start();
    }
}
