/*
 * Serves a fixed set of pager fragments and their tab titles, taken from setData as parallel lists
 * read at the same position.
 */
package app.purchase;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PurchasePagerAdapter extends FragmentPagerAdapter {
    ArrayList<String> tittle;
    private List<Fragment> fragments = new ArrayList<>();
    private Context context;


    public PurchasePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Must be called before the adapter is set on a ViewPager, since it does not notify observers;
     * titles need at least as many entries as fragments.
     */
    public void setData(ArrayList<String> tittle, List<Fragment> fragments) {
        this.tittle = tittle;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tittle.get(position);
    }
}
