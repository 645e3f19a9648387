/*
 * Serves the fragment list given by RedeemFragment as ViewPager pages, one page per list entry.
 */
package reward;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tortefen.mykara.R;

import java.util.List;

public class RedeemPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private Context context;

    public RedeemPagerAdapter(FragmentManager fm, List<Fragment> fragments, Context context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles assume the card grid at position 0 and the gift grid at 1, as RedeemFragment
        // orders them; any other position gets an empty title.
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.card_exchange);
            case 1:
                return context.getResources().getString(R.string.gift_exchange);
        }
        return "";
    }
}
