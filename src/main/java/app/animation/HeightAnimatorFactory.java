package app.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Khởi tạo Animator hỗ trợ thay đổi chiều cao View một cách mượt mà.
 */
public class HeightAnimatorFactory {

    /**
     * Tạo một Animator chuyển chiều cao từ {@code initialHeight} tới
     * {@code expandedHeight}; caller chịu trách nhiệm bắt đầu animation.
     *
     * @param target          View cần áp dụng hiệu ứng.
     * @param initialHeight chiều cao bắt đầu (px).
     * @param expandedHeight chiều cao kết thúc (px).
     * @return Animator đã gắn listener cập nhật LayoutParams.
     */
    public static Animator createHeightAnimator(final View target, int initialHeight, int expandedHeight) {
        // Each frame writes the animated int into LayoutParams.height; for example, 120 to 300 px
        // passes through every value in between. The ValueAnimator default duration and
        // interpolator apply unless the caller changes them.
        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, expandedHeight);
        animator.addUpdateListener(new HeightUpdateListener(target));
        return animator;
    }

    /**
     * Listener tối giản cập nhật LayoutParams khi giá trị animator thay đổi.
     */
    public static class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final View view;

        public HeightUpdateListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // The view must already have LayoutParams. The cast to Integer holds because the
            // animator is built with ofInt.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
            view.setLayoutParams(layoutParams);
        }
    }
}
