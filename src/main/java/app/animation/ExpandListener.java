package app.animation;

import android.view.View;

/**
 * Nhận thông báo khi một phần tử trong danh sách mở rộng hoặc thu gọn,
 * hỗ trợ xử lý dữ liệu/trạng thái ngoài phạm vi hiệu ứng.
 */
public interface ExpandListener {
    /**
     * Được gọi sau khi phần tử vừa hoàn tất mở rộng.
     *
     * @param position    vị trí trong adapter.
     * @param expandView  view mở rộng của item để tham chiếu.
     */
    void onItemExpanded(int position, View expandView);

    /**
     * Được gọi sau khi phần tử vừa hoàn tất thu gọn.
     *
     * @param position    vị trí trong adapter.
     * @param expandView  view mở rộng của item để tham chiếu.
     */
    void onItemCollapsed(int position, View expandView);
}
