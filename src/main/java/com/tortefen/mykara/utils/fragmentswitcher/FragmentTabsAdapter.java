/*
 * Keeps the tabs in two parallel lists, the fragments and their ids, which are added and removed
 * together by index. FragmentSwitcher reads getItem, getItemId and indexOf from it and uses
 * getFragmentManager for its transactions.
 */
package com.tortefen.mykara.utils.fragmentswitcher;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The tabs a FragmentSwitcher shows: a list of fragment instances. Tabs can be added on top and
 * removed again; setCurrent remembers the fixed tab to come back to (getFirstIndex).
 */
public class FragmentTabsAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Parallel to fragments: the id at an index belongs to the fragment at the same index.
     */
    private final ArrayList<Long> ids = new ArrayList<>();
    /**
     * Ids only grow and are never reused, so a tab added after a removal never gets the tag of a
     * removed one.
     */
    private long nextId = 0;
    /**
     * Only stored and read back. removeTab does not shift it when earlier tabs go.
     */
    private int firstIndex = 0;

    public FragmentTabsAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public void addTab(Fragment fragment) {
        fragments.add(fragment);
        ids.add(nextId++);
        notifyDataSetChanged();
    }

    public void addFragment(Fragment fragment) {
        addTab(fragment);
    }

    /** Removes the tab at the index and drops its fragment from the fragment manager. */
    public void removeTab(int index) {
        if (index < 0 || index >= fragments.size()) {
            return;
        }
        // Both lists lose the same index, which keeps them parallel.
        Fragment fragment = fragments.remove(index);
        ids.remove(index);
        if (fragment.isAdded()) {
            // The removal commits asynchronously and is allowed after state is saved. A fragment
            // that was never added is just dropped from the lists.
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        notifyDataSetChanged();
    }

    public void removeFragment(int index) {
        removeTab(index);
    }

    public void setCurrent(int index) {
        firstIndex = index;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int indexOf(Fragment fragment) {
        return fragments.indexOf(fragment);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ids.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = fragments.indexOf(object);
        // A fragment that is no longer listed reports POSITION_NONE, so a pager drops it. A listed
        // one reports its current, possibly shifted, index.
        return index >= 0 ? index : POSITION_NONE;
    }
}
