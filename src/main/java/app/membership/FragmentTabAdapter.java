/*
 * Supplies a pager with fragments and tab titles held in two parallel lists, so position n gives
 * the nth fragment and the nth title.
 */
package app.membership;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentTabAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    /**
     * The one-argument super constructor keeps the legacy mode in which pages receive
     * setUserVisibleHint calls.
     */
    public FragmentTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Adding both together keeps the two lists the same length, which getPageTitle relies on for
     * every position below getCount.
     */
    public void addFragment(Fragment fm, String title) {
        fragments.add(fm);
        titles.add(title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
