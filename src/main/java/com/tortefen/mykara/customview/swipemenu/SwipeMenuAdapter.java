/*
 * Decorates any ListAdapter for the swipe-menu lists: each row the wrapped adapter produces is
 * placed in a SwipeMenuLayout beside a SwipeMenuView, and menu taps are forwarded to the shared
 * SwipeMenuController. Every other ListAdapter call passes straight to the wrapped adapter, so
 * counts, ids, view types and data-set observers stay those of the original adapter.
 */
package com.tortefen.mykara.customview.swipemenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import swipe.SwipeMenu;
import swipe.SwipeMenuCreator;

/**
 * Wraps a list adapter so every row view sits in a {@link SwipeMenuLayout} with the menu the
 * creator builds for the row's view type.
 */
public class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuView.OnItemClickListener {
    private final ListAdapter adapter;
    private final Context context;
    /**
     * Supplies the menu creator when a row is first built and receives the menu taps; it is the
     * same controller that handles the list's touches.
     */
    private final SwipeMenuController controller;

    public SwipeMenuAdapter(Context context, ListAdapter adapter, SwipeMenuController controller) {
        this.context = context;
        this.adapter = adapter;
        this.controller = controller;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout;
        // A recycled row keeps its menu, because ListView hands back only a convertView of the
        // same view type and the menu was built for that type. The row may have been left open at
        // another position, so its offset is reset before the content is refreshed.
        if (convertView instanceof SwipeMenuLayout) {
            layout = (SwipeMenuLayout) convertView;
            layout.closeMenu();
            // The old content view is offered to the wrapped adapter for reuse; setContentView
            // swaps children only when a different view comes back.
            layout.setContentView(adapter.getView(position, layout.getContentView(), parent));
        } else {
            View contentView = adapter.getView(position, null, parent);
            SwipeMenu menu = new SwipeMenu(context);
            // The view type is set before create runs, so a creator can build a different menu for
            // each row type.
            menu.setViewType(adapter.getItemViewType(position));
            SwipeMenuCreator creator = controller.getMenuCreator();
            // Without a creator the menu stays empty, its width is 0, and the row never reacts to
            // swipes because hasMenu is false.
            if (creator != null)
                creator.create(menu);
            SwipeMenuView menuView = new SwipeMenuView(context, menu);
            menuView.setOnItemClickListener(this);
            layout = new SwipeMenuLayout(context, contentView, menuView);
        }
        // Set on both paths, because the controller and the menu-click path read it to report
        // which adapter row was touched.
        layout.setPosition(position);
        return layout;
    }

    @Override
    public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
        // view.getLayout is the row the SwipeMenuLayout constructor linked this menu to; the
        // controller turns it into an adapter position.
        controller.onMenuItemClick(view.getLayout(), menu, index);
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }
}
