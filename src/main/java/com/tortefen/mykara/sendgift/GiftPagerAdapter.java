/*
 * A top-level pager with one titled tab per gift category; each tab holds a nested ViewPager
 * driven by a GiftGridAdapter. Categories are appended with addPage, and their item lists and
 * titles are kept as parallel lists. A selection inside any grid is forwarded to the
 * GiftPageClickListener along with the index of the tab it came from.
 */
package com.tortefen.mykara.sendgift;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.model2.ShopItem2;

public class GiftPagerAdapter extends PagerAdapter {
    Context context;
    ArrayList<ArrayList<ShopItem2>> pageItems = new ArrayList<ArrayList<ShopItem2>>();
    ArrayList<String> pageTitles = new ArrayList<String>();
    GiftPageClickListener listener;

    class PageHolder {
        public View view;
        public int position;

        public PageHolder(View v, int pos) {
            view = v;
            position = pos;
        }
    }

    public interface GiftPageClickListener {
        public void onPageGiftClick(ShopItem2 gift, int page);
    }

    public GiftPagerAdapter(Context ctx, GiftPageClickListener listener) {
        context = ctx;
        this.listener = listener;
    }

    /**
     * Items and title are appended together so that index i of both lists describes the same tab.
     */
    public void addPage(ArrayList<ShopItem2> items, String title) {
        pageItems.add(items);
        pageTitles.add(title);
    }

    @Override
    public int getCount() {
        return pageItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ArrayList<ShopItem2> items = pageItems.get(position);
        ViewPager view = new ViewPager(context);
        // A null or empty category still produces a tab, but it holds an empty ViewPager with no
        // adapter.
        if (items != null && items.size() > 0) {
            GiftGridAdapter gridAdapter = new GiftGridAdapter(context, items, new GiftGridAdapter.GiftSelectListener() {
                @Override
                public void onGiftSelected(Object grid, ShopItem2 item) {
                    // The grid passes itself, so its pageIndex tells the listener which tab the
                    // gift came from.
                    listener.onPageGiftClick(item, ((GiftGridAdapter) grid).pageIndex);
                }
            });
            // This is set right after construction, before the grid builds any page that could
            // trigger a selection.
            gridAdapter.pageIndex = position;

            view.setAdapter(gridAdapter);
        }

        PageHolder holder = new PageHolder(view, position);
        container.addView(view);
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageHolder holder = (PageHolder) object;
        container.removeView(holder.view);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return ((PageHolder) o).view == view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles.get(position);
    }


}
