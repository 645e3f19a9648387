/*
 * Feeds FragmentPagerItems to a ViewPager: page count, title and width come from the items, and
 * getItem builds a new fragment from the item at that position. FragmentPagerAdapter calls getItem
 * only when no fragment for that position is already in the FragmentManager. Created fragments are
 * tracked per position by weak reference, added in instantiateItem and removed in destroyItem, so
 * the map does not keep them alive.
 */
package pager;

import android.view.ViewGroup;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;

public class FragmentPagerItemAdapter extends FragmentPagerAdapter {

    private final FragmentPagerItems pagerItems;

    private final SparseArrayCompat<WeakReference<Fragment>> fragmentRefs;

    public FragmentPagerItemAdapter(final FragmentManager fragmentManager, final FragmentPagerItems pagerItems) {
        super(fragmentManager);

        this.pagerItems = pagerItems;

        // Initial capacity matches the page count.
        fragmentRefs = new SparseArrayCompat<>(this.pagerItems.size());
    }

    @Override
    public Fragment getItem(final int position) {
        return getPagerItem(position).createFragment(pagerItems.getContext(), position);
    }

    protected FragmentPagerItem getPagerItem(final int position) {
        return pagerItems.get(position);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        fragmentRefs.remove(position);

        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return pagerItems.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return getPagerItem(position).getTitle();
    }

    @Override
    public float getPageWidth(final int position) {
        return getPagerItem(position).getWidth();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final Object object = super.instantiateItem(container, position);

        if (object instanceof Fragment) {
            fragmentRefs.put(position, new WeakReference<>((Fragment) object));
        }

        return object;
    }
}
