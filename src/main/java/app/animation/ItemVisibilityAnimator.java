package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Chịu trách nhiệm hiển thị hoặc ẩn nội dung item theo hiệu ứng mở rộng/thu gọn,
 * đồng thời điều phối việc recycle của ViewHolder.
 */
public class ItemVisibilityAnimator {

    /**
     * Ẩn nội dung item với hoặc không có animation.
     *
     * @param holder       ViewHolder đang được xử lý.
     * @param contentView  Phần nội dung cần ẩn.
     * @param expandView   View phục vụ callback.
     * @param animate      true để chạy hiệu ứng, false để ẩn ngay.
     * @param listener     Lắng nghe hoàn tất thao tác.
     */
    public static void animateHide(final RecyclerView.ViewHolder holder,
                                   final View contentView,
                                   final View expandView,
                                   boolean animate,
                                   @Nullable final ExpandListener listener) {
        // Order matters here. The content goes GONE only while createExpandAnimator measures, so
        // the target height is the collapsed one. It then goes VISIBLE again so the content stays
        // on screen while the item shrinks.
        if (animate) {
            contentView.setVisibility(View.GONE);
            Animator animator = ExpandAnimations.createExpandAnimator(holder);
            contentView.setVisibility(View.VISIBLE);
            // Alpha is left at 0 once the content is hidden, and animateShow relies on that to
            // fade it back in. The position is read when the callback fires, so it can be
            // RecyclerView.NO_POSITION if the holder was unbound in the meantime.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    contentView.setVisibility(View.GONE);
                    contentView.setAlpha(0);
                    if (listener != null) {
                        listener.onItemCollapsed(holder.getAdapterPosition(), expandView);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    contentView.setVisibility(View.GONE);
                    contentView.setAlpha(0);
                    if (listener != null) {
                        listener.onItemCollapsed(holder.getAdapterPosition(), expandView);
                    }
                }
            });
            animator.start();
        } else {
            contentView.setVisibility(View.GONE);
            contentView.setAlpha(0);
            if (listener != null) {
                listener.onItemCollapsed(holder.getAdapterPosition(), expandView);
            }
        }
    }

    /**
     * Hiển thị nội dung item với hoặc không có animation.
     *
     * @param holder       ViewHolder đang được xử lý.
     * @param contentView  Phần nội dung cần hiển thị.
     * @param expandView   View phục vụ callback.
     * @param animate      true để chạy hiệu ứng, false để hiển thị ngay.
     * @param listener     Lắng nghe hoàn tất thao tác.
     */
    public static void animateShow(final RecyclerView.ViewHolder holder,
                                   final View contentView,
                                   final View expandView,
                                   boolean animate,
                                   @Nullable final ExpandListener listener) {
        if (animate) {
            // The content is made VISIBLE before measuring so the target height includes it. Alpha
            // stays at the value hiding left, so the content is laid out but unseen while the item
            // grows.
            contentView.setVisibility(View.VISIBLE);
            Animator animator = ExpandAnimations.createExpandAnimator(holder);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The fade starts only after the height animation ends. Its own
                    // RecyclableToggleListener keeps the holder from being recycled during the
                    // fade.
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(contentView, View.ALPHA, 1F);
                    alphaAnimator.addListener(new ExpandAnimations.RecyclableToggleListener(holder));
                    alphaAnimator.start();
                    // This fires as the fade starts, not when it finishes.
                    if (listener != null) {
                        listener.onItemExpanded(holder.getAdapterPosition(), expandView);
                    }
                }
            });
            animator.start();
        } else {
            // The immediate paths set alpha directly, matching the values the animated paths end
            // at.
            contentView.setVisibility(View.VISIBLE);
            contentView.setAlpha(1);
            if (listener != null) {
                listener.onItemExpanded(holder.getAdapterPosition(), expandView);
            }
        }
    }

    /**
     * Bảo đảm chỉ một item được phép mở rộng tại một thời điểm.
     *
     * @param <VH> ViewHolder có khả năng mở rộng.
     */
    public static class SingleExpandController<VH extends RecyclerView.ViewHolder & ExpandableViewHolder> {
        private ExpandListener listener;
        /**
         * A value of -1 means no item is expanded.
         */
        private int expandedPosition = -1;

        /**
         * This is meant to be called on every bind. It applies the state without animation, so a
         * recycled holder never keeps another item's expansion. It also stores the listener for
         * toggle(); until then toggle passes a null listener.
         */
        public void applyState(VH holder, int holderPosition, ExpandListener listener) {
            this.listener = listener;
            if (holderPosition == expandedPosition) {
                ExpandableViewHolder expandable = holder;
                animateShow(holder, expandable.getContentView(), expandable.getExpandView(), false, listener);
            } else {
                ExpandableViewHolder expandable = holder;
                animateHide(holder, expandable.getContentView(), expandable.getExpandView(), false, listener);
            }
        }

        public void toggle(VH holder) {
            // Tapping the expanded item collapses it. Tapping any other item expands that one and
            // collapses the previous one.
            if (expandedPosition == holder.getAdapterPosition()) {
                expandedPosition = -1;
                ExpandableViewHolder expandable = holder;
                animateHide(holder, expandable.getContentView(), expandable.getExpandView(), true, listener);
            } else {
                int previousPosition = expandedPosition;
                expandedPosition = holder.getAdapterPosition();
                ExpandableViewHolder expandable = holder;
                animateShow(holder, expandable.getContentView(), expandable.getExpandView(), true, listener);

                // itemView must be a direct child of the RecyclerView, or this cast fails.
                RecyclerView listView = (RecyclerView) holder.itemView.getParent();
                RecyclerView.ViewHolder heldView = listView.findViewHolderForLayoutPosition(previousPosition);
                // If the previous item is off screen it has no holder. Its collapsed state is
                // applied by applyState when it is bound again, because its position no longer
                // matches.
                if (heldView != null) {
                    // Every holder in the list must implement ExpandableViewHolder, or this cast
                    // fails.
                    ExpandableViewHolder prevExpandable = (ExpandableViewHolder) heldView;
                    animateHide(heldView, prevExpandable.getContentView(), prevExpandable.getExpandView(), true, listener);
                }
            }
        }
    }

    /**
     * Giao diện mô tả ViewHolder có phần nội dung mở rộng.
     */
    public interface ExpandableViewHolder {
        View getContentView();

        View getExpandView();
    }
}
