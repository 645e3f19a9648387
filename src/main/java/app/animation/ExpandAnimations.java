package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Cung cấp API để tạo animator hiệu ứng mở rộng/thu gọn cho ViewHolder bất kỳ
 * đảm bảo trạng thái recycle/kích thước được khôi phục an toàn.
 */
public class ExpandAnimations {

    /**
     * Tạo Animator khiến toàn bộ item chuyển tới chiều cao đo được mới.
     *
     * @param holder ViewHolder đang được xử lý.
     * @return Animator đã gắn đủ listener đồng bộ trạng thái recyclable và layout.
     */
    public static Animator createExpandAnimator(final RecyclerView.ViewHolder holder) {
        final View parent = (View) holder.itemView.getParent();
        // The parent's width bounds the measurement, so the holder must be attached; otherwise
        // this throws.
        if (parent == null) {
            throw new IllegalStateException("Cannot animate the layout of a view that has no parent");
        }

        // This is read before measure(), which overwrites the measured height with the new target.
        final int initialHeight = holder.itemView.getMeasuredHeight();
        // AT_MOST the parent width with an UNSPECIFIED height gives the content's natural,
        // uncapped height. For example, 80 px with the content gone becomes 240 px with it
        // visible.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        holder.itemView.measure(widthMeasureSpec, heightMeasureSpec);
        final int targetHeight = holder.itemView.getMeasuredHeight();

        Animator animator = HeightAnimatorFactory.createHeightAnimator(holder.itemView, initialHeight, targetHeight);
        // This stops the holder from being recycled while its height is still animating.
        animator.addListener(new RecyclableToggleListener(holder));
        // After the end, the size returns to MATCH_PARENT by WRAP_CONTENT. The item then resizes
        // with its content instead of staying pinned at the final pixel height.
        animator.addListener(new ViewSizeResetListener(holder.itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return animator;
    }

    /**
     * Listener phụ trợ cho Animator liên quan đến recyclable của ViewHolder.
     */
    public static class RecyclableToggleListener extends AnimatorListenerAdapter {
        private final RecyclerView.ViewHolder holder;

        public RecyclableToggleListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            holder.setIsRecyclable(true);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            holder.setIsRecyclable(true);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            holder.setIsRecyclable(false);
        }
    }

    /**
     * Listener phụ trợ sau khi Animator kết thúc, đảm bảo LayoutParams cuối cùng.
     */
    public static class ViewSizeResetListener extends AnimatorListenerAdapter {
        private final View view;
        private final int targetWidth;
        private final int targetHeight;

        public ViewSizeResetListener(View view, int targetWidth, int targetHeight) {
            this.view = view;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = targetWidth;
            params.height = targetHeight;
            view.setLayoutParams(params);
        }
    }
}
