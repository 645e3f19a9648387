/*
 * Drives the selrovex tab pager: each position gets a title and a SelroVexFragment whose list type
 * is set through the "fragment_type" argument. Positions 0 to 3 map to types 1, 2, 4 and 3, and
 * getItem passes the shared mediaSource to every fragment it creates.
 */
package app.selrovex;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import app.model2.SongSource;

/**
 * The adapter for selrovex's tabs
 */
public class SelroVexPagerAdapter extends FragmentPagerAdapter {

    // four tabs when true, otherwise two
    boolean fourTabs = true;

    /**
     * Must be set before the pager creates its pages, because getItem copies this reference into
     * each new fragment.
     */
    public SongSource mediaSource;

    /**
     * Maps tab positions to SelroVexFragment list types and titles.
     */
    public SelroVexPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0)
            return (BaseApplication.getInstance()).getString(R.string.sheet_youtube);
        else if (position == 1)
            return (BaseApplication.getInstance()).getString(R.string.sheet_duet);
        else if (position == 2)
            return (BaseApplication.getInstance()).getString(R.string.sheet_singer);
        else
            return (BaseApplication.getInstance()).getString(R.string.sheet_mp3);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();

        // The mapping is not in order: position 2 is list type 4, and position 3 is type 3.
        if (position == 0)
            args.putInt("fragment_type", 1);
        else if (position == 1)
            args.putInt("fragment_type", 2);
        else if (position == 2)
            args.putInt("fragment_type", 4);
        else
            args.putInt("fragment_type", 3);

        SelroVexFragment fragment = new SelroVexFragment();
        fragment.setArguments(args);
        fragment.mediaSource = mediaSource;
        return fragment;
    }

    @Override
    public int getCount() {

        // With two tabs only positions 0 and 1 exist, so only list types 1 and 2 are shown.
        if (fourTabs)
            return 4;
        else
            return 2;
    }


}
