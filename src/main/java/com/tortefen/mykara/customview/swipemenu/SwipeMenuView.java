/*
 * Builds a horizontal strip of TextView buttons, one per SwipeMenuItem in the menu's order, and
 * sums the items' widths into the distance the row slides by. Each button's id is its item index,
 * which onClick passes to the listener together with this view, whose layout back-link lets the
 * adapter find the row.
 */
package com.tortefen.mykara.customview.swipemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import swipe.SwipeMenu;
import swipe.SwipeMenuItem;

/**
 * The row of buttons built from a {@link SwipeMenu}; a tap reports the row position and the
 * button index.
 */
public class SwipeMenuView extends LinearLayout implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }

    private final SwipeMenu menu;
    private SwipeMenuLayout layout;
    private OnItemClickListener listener;
    private int menuWidth;

    public SwipeMenuView(Context context, SwipeMenu menu) {
        super(context);
        this.menu = menu;
        setOrientation(HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            addItem(context, items.get(i), i);
        }
    }

    private void addItem(Context context, SwipeMenuItem item, int index) {
        TextView button = new TextView(context);
        LayoutParams params = new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT);
        button.setLayoutParams(params);
        // The index doubles as the view id so the single click listener can tell the buttons
        // apart.
        button.setId(index);
        button.setGravity(Gravity.CENTER);
        button.setBackground(item.getBackground());
        if (item.getTitle() != null)
            button.setText(item.getTitle());
        // A size of 0 or less keeps the TextView's default text size.
        if (item.getTitleSize() > 0)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
        button.setTextColor(item.getTitleColor());
        Drawable icon = item.getIcon();
        if (icon != null)
            button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        button.setOnClickListener(this);
        addView(button);
        // Example: items 90 and 120 px wide give a menu width of 210, the furthest the row can
        // slide left.
        menuWidth += item.getWidth();
    }

    public int getMenuWidth() {
        return menuWidth;
    }

    public SwipeMenu getMenu() {
        return menu;
    }

    public SwipeMenuLayout getLayout() {
        return layout;
    }

    void setLayout(SwipeMenuLayout layout) {
        this.layout = layout;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps arrive only while the row is at least partly open; a tap on a closed row is
        // dropped.
        if (listener != null && layout != null && layout.isOpen()) {
            listener.onItemClick(this, menu, v.getId());
        }
    }
}
