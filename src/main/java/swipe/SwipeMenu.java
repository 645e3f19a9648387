/*
 * Holds an ordered, changeable list of SwipeMenuItem buttons together with a context and an
 * integer view type. getMenuItems returns the live list rather than a copy, so a caller who adds
 * to that list changes the menu directly.
 */
package swipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons revealed behind a list row when it is swiped to the left.
 */
public class SwipeMenu {
    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<>();
    /**
     * This is 0 until setViewType is called.
     */
    private int viewType;

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public void removeMenuItem(SwipeMenuItem item) {
        // This removes the first entry that is this same object, because SwipeMenuItem keeps
        // Object's equals. An item that is not in the list leaves it unchanged.
        items.remove(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public SwipeMenuItem getMenuItem(int index) {
        return items.get(index);
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
