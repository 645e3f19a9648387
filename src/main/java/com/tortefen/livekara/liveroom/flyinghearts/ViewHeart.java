package com.tortefen.livekara.liveroom.flyinghearts;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

public class ViewHeart extends AppCompatImageView {

    public ViewHeart(Context context) {
        super(context);
    }

    public ViewHeart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewHeart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Moves the heart along p while fading it out. Both animators share one duration, so the heart
     * reaches full transparency just as it reaches the end of the path.
     */
    public void animateAlongPath(Path path, int duration) {
        // Set up the interpolator for this animation.
        PathInterpolator pathInterpolator = new PathInterpolator(0.2f, 0.3f, 0.3f, 0.2f);

        // Set up the actual movement animation and start it.
        ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(this, View.X, View.Y, path);
        // This curve only changes how fast the heart moves along path, not the shape of the route.
        positionAnimator.setInterpolator(pathInterpolator);
        positionAnimator.setDuration(duration);
        positionAnimator.start();

        // Set up an animator for the "alpha" property and start it.

        ObjectAnimator alphaAnimator =
                ObjectAnimator.ofFloat(this, "alpha", 1f,0f);

        alphaAnimator.setDuration(duration);
        alphaAnimator.start();
    }
}
