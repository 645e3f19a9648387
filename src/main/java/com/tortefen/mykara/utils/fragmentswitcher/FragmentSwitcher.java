package com.tortefen.mykara.utils.fragmentswitcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * A container that shows one tab of its FragmentTabsAdapter at a time. The shown fragment is added
 * to this view (which needs an id); the one shown before is hidden, so its state stays.
 */
public class FragmentSwitcher extends FrameLayout {

    private FragmentTabsAdapter adapter;
    private Fragment currentFragment;
    private int currentItem = -1;

    public FragmentSwitcher(Context context) {
        super(context);
    }

    public FragmentSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentTabsAdapter adapter) {
        this.adapter = adapter;
        currentFragment = null;
        currentItem = -1;
    }

    public FragmentTabsAdapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        Fragment fragment = adapter.getItem(position);
        FragmentTransaction ft = adapter.getFragmentManager().beginTransaction();
        if (currentFragment != null && currentFragment != fragment && currentFragment.isAdded()
                && adapter.indexOf(currentFragment) >= 0) {
            ft.hide(currentFragment);
        }
        if (!fragment.isAdded()) {
            ft.add(getId(), fragment, "switcher:" + getId() + ":" + adapter.getItemId(position));
        } else {
            ft.show(fragment);
        }
        // at once, as a pager does: callers reach the shown tab's views right after switching
        ft.commitNowAllowingStateLoss();
        currentFragment = fragment;
        currentItem = position;
    }

    /** The index of the shown tab; it follows the fragment when tabs before it were removed. */
    public int getCurrentItem() {
        if (adapter != null && currentFragment != null) {
            int index = adapter.indexOf(currentFragment);
            if (index >= 0) {
                return index;
            }
        }
        return currentItem;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
