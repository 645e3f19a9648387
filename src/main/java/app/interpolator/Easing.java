/*
 * Maps progress values through paired accelerate and decelerate curves and derives a scale factor
 * from them; fromId returns one of two shared instances for id 0 or 1.
 */
package app.interpolator;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public abstract class Easing {
    public static final Easing ACCELERATE = new AccelerateDecelerateEasing();
    public static final Easing LINEAR = new LinearEasing();

    public abstract float accelerate(float input);

    public abstract float decelerate(float input);

    /**
     * The base scale is 1, so LinearEasing never rescales.
     */
    public float getScale(float f) {
        return 1.0f;
    }

    public static Easing fromId(int i) {
        if (i == 0) {
            return ACCELERATE;
        }
        if (i == 1) {
            return LINEAR;
        }
        // Ids other than 0 and 1 are rejected.
        throw new IllegalArgumentException("Unknown id: " + i);
    }

    public static class AccelerateDecelerateEasing extends Easing {
        private final Interpolator accelerator;
        private final Interpolator decelerator;

        public AccelerateDecelerateEasing() {
            // Power 3 makes AccelerateInterpolator compute t^6 and DecelerateInterpolator
            // 1-(1-t)^6.
            this(3.0f);
        }

        @Override
        public float accelerate(float input) {
            return this.accelerator.getInterpolation(input);
        }

        @Override
        public float decelerate(float input) {
            return this.decelerator.getInterpolation(input);
        }

        @Override
        public float getScale(float input) {
            // At input 0 or 1 the denominator is 1, so the scale is 1; at 0.5 with power 3,
            // accelerate is 0.015625 and decelerate 0.984375, giving 1/1.96875, about 0.508.
            return 1.0f / ((1.0f - accelerate(input)) + decelerate(input));
        }

        public AccelerateDecelerateEasing(float power) {
            this.accelerator = new AccelerateInterpolator(power);
            this.decelerator = new DecelerateInterpolator(power);
        }
    }

    public static class LinearEasing extends Easing {
        @Override
        public float accelerate(float input) {
            // Linear easing is the identity for both directions.
            return input;
        }

        @Override
        public float decelerate(float input) {
            return input;
        }

        public LinearEasing() {
        }
    }
}
