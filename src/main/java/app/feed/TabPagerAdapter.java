/*
 * Serves three page fragments, taken from the supplied list by position, to a ViewPager through
 * the FragmentPagerAdapter contract, and titles each tab from string resources. setPrimaryItem
 * records the view of whichever fragment the pager marks current.
 */
package app.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tortefen.mykara.R;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private List<PageFragment> fragments;
    private Context context;
    private View currentView;

    public TabPagerAdapter(FragmentManager fm, List<PageFragment> fragments, Context context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Fixed at three to match the titles, so the list must hold at least three fragments or
        // getItem throws.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 2 fall through the switch and keep this empty title.
        String title = "";
        switch (position) {
            case 0:
                title = context.getString(R.string.duet);
                break;

            case 1:
                title = context.getString(R.string.recorded);
                break;

            case 2:
                title = context.getString(R.string.profile_activity);
                break;
        }
        return title;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        Fragment fragment = (Fragment) object;
        // Null while the fragment has no view yet.
        currentView = fragment.getView();
    }
}
