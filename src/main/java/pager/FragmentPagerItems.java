/*
 * Holds the ordered page list for FragmentPagerItemAdapter along with the context it uses to
 * instantiate fragments. Creator is a fluent builder whose add calls append to one
 * FragmentPagerItems instance.
 */
package pager;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ogaclejapan.smarttablayout.utils.PagerItems;

public class FragmentPagerItems extends PagerItems<FragmentPagerItem> {
    public FragmentPagerItems(Context context) {
        super(context);
    }

    public static Creator create(final Context context) {
        return new Creator(context);
    }

    public static class Creator {

        private final FragmentPagerItems items;

        public Creator(final Context context) {
            items = new FragmentPagerItems(context);
        }

        public Creator add(final FragmentPagerItem item) {
            items.add(item);
            return this;
        }

        /**
         * The title-and-class overloads use width 1.0f. The one without extras gets an empty
         * bundle.
         */
        public Creator add(final CharSequence title,
                           final Class<? extends Fragment> fragmentClass) {
            return add(FragmentPagerItem.createDefault(title, fragmentClass));
        }

        public Creator add(final CharSequence title,
                           final Class<? extends Fragment> fragmentClass,
                           final Bundle extras) {
            return add(FragmentPagerItem.createWithDefaultSize(title, fragmentClass, extras));
        }

        public FragmentPagerItems create() {
            // Returns the same instance the builder filled, so later add calls on this Creator
            // still change it.
            return items;
        }
    }
}
