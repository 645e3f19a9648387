/*
 * Describes one ViewPager page as a title, a width and a fragment class name with an argument
 * bundle, and builds the fragment by class name when the adapter asks for it.
 */
package pager;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ogaclejapan.smarttablayout.utils.PagerItem;

public class FragmentPagerItem extends PagerItem {

    private final String className;
    private final Bundle extras;

    protected FragmentPagerItem(final CharSequence title, final float width, final String className,
                                final Bundle extras) {
        super(title, width);

        this.className = className;
        this.extras = extras;
    }

    public static FragmentPagerItem create(final CharSequence title, final float width,
                                           final Class<? extends Fragment> fragmentClass) {
        // An empty bundle is made so createFragment always has one to write the position into.
        return createWithBundle(title, width, fragmentClass, new Bundle());
    }

    public static FragmentPagerItem createWithBundle(final CharSequence title, final float width,
                                                     final Class<? extends Fragment> fragmentClass,
                                                     final Bundle extras) {
        return new FragmentPagerItem(title, width, fragmentClass.getName(), extras);
    }

    public static FragmentPagerItem createDefault(final CharSequence title,
                                                  final Class<? extends Fragment> fragmentClass) {
        // Width 1.0f makes the page fill the pager.
        return create(title, 1.0f, fragmentClass);
    }

    public static FragmentPagerItem createWithDefaultSize(final CharSequence title,
                                                          final Class<? extends Fragment> fragmentClass,
                                                          final Bundle extras) {
        return createWithBundle(title, 1.0f, fragmentClass, extras);
    }

    static void putPosition(final Bundle bundle, int position) {
        bundle.putInt("FragmentPagerItem:Position", position);
    }

    public Fragment createFragment(final Context context, final int position) {
        // The stored bundle is changed in place: each call overwrites its position entry before
        // the bundle becomes the fragment's arguments.
        putPosition(extras, position);
        return Fragment.instantiate(context, className, extras);
    }
}
