/*
 * Shows a list of HvProperty entries as a horizontal strip of icon cells above a ViewPager whose
 * pages are WebViews loading each entry's help URL. newInstance stores the list and the entry to
 * open first in fields, and onCreateView uses them to set up the pager adapter and build the
 * strip. Tapping a cell selects it and moves the pager, and a page change selects the matching
 * cell. Strip and pager stay in step through cellViews, whose indices match both the cells list
 * and the pager positions. A back-press handler is added to the hosting BaseActivity when the view
 * is created and removed when back is consumed or the fragment is destroyed.
 */
package app.membership;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.fragment.BaseFragment;

import app.model2.HvProperty;
import app.util.ViewUtils;
import app.util2.AppHelper;

import java.util.ArrayList;

public class PropertyDetailFragment extends BaseFragment {
    HorizontalScrollView cellScroller;
    ArrayList<HvProperty> cells;
    /**
     * Holds one inflated cell per entry, in the same order as cells, so one index addresses the
     * list, the strip and the pager.
     */
    ArrayList<View> cellViews;
    HvProperty selectedCell;
    /**
     * The cell currently highlighted; it is null until the first selection.
     */
    View selectedView;
    ViewPager pager;
    View rootView;

    /**
     * Serves both the system back key and the toolbar back button. It removes itself after closing
     * so it does not stay registered with the activity.
     */
    BaseActivity.BackPressHandler backListener = new BaseActivity.BackPressHandler() {
        @Override
        public boolean consumeBack() {
            closeFragment(true);
            ((BaseActivity) getActivity()).removeBackPressHandler(backListener);
            return true;
        }
    };

    /**
     * The fields are set directly on the new instance. cells must be non-null and non-empty by the
     * time the view is built, because getCount and buildCells read it.
     */
    public static PropertyDetailFragment newInstance(HvProperty selectedCell, ArrayList<HvProperty> cells) {
        PropertyDetailFragment fragment = new PropertyDetailFragment();
        fragment.selectedCell = selectedCell;
        fragment.cells = cells;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hv_fragment_property_detail, container, false);

        ((BaseActivity) getActivity()).addBackPressHandler(backListener);

        applyTopMargin(R.id.actionbar, rootView);
        rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backListener.consumeBack();
            }
        });

        pager = rootView.findViewById(R.id.pager);
        cellScroller = rootView.findViewById(R.id.cellScroller);

        final PropertyPagerAdapter pagerAdapter = new PropertyPagerAdapter();
        // Gives the adapter the list it counts pages from in getCount.
        pagerAdapter.cells = cells;
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any failure here is printed and swallowed, so a swipe never throws out of the
                // listener.
                try {
                    View v = cellViews.get(position);
                    // Highlights the strip cell for the new page. If a tap already selected it,
                    // selecting again turns it off and back on.
                    selectCellView(v);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        tvTitle.setText(getText(R.string.hv_benefit_of_lkhv));

        buildCells();
        return rootView;
    }

    @Override
    public void onDestroy() {
        AppHelper.logError("destroy FragmentHVPropertyDetail");
        ((BaseActivity) getActivity()).removeBackPressHandler(backListener);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    class PropertyPagerAdapter extends PagerAdapter {
        public ArrayList<HvProperty> cells;
        ArrayList<PageHolder> pageHolders = new ArrayList<>();

        /**
         * Removes the page's WebView from the pager, destroys it and drops its holder from
         * pageHolders.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PageHolder holder = (PageHolder) object;
            container.removeView(holder.view);
            ((WebView) holder.view).destroy();
            pageHolders.remove(holder);
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        /**
         * Creates a fresh WebView for each page. Pages the pager drops are destroyed in
         * destroyItem and rebuilt here when they are needed again.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            WebView webView = new WebView(getContext());
            // Reads the fragment's list, which is the same list given to the adapter in onCreateView.
            webView.loadUrl(PropertyDetailFragment.this.cells.get(position).getHelpUrl());
            // Overview mode together with a wide viewport lets the page lay out at its own width
            // and then zoom out to fit the pager page.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setScrollbarFadingEnabled(false);

            container.addView(webView);
            PageHolder holder = new PageHolder(webView, position);
            pageHolders.add(holder);
            return holder;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Compares by identity because instantiateItem returns the holder, not the view
            // itself.
            return ((PageHolder) object).view == view;
        }
    }

    class PageHolder {
        public View view;
        public int position;

        public PageHolder(View view, int position) {
            this.view = view;
            this.position = position;
        }
    }

    /**
     * Sets the previous cell's icon back to its off image and hides its line, then turns the new
     * cell on, then scrolls the strip if needed. If an icon fails to load, the old image stays.
     */
    void selectCellView(View cell) {
        if (selectedView != null) {
            ImageView img = selectedView.findViewById(R.id.cell_icon);
            HvProperty prop = (HvProperty) selectedView.getTag();
            Drawable icon = ViewUtils.loadAssetImage(getContext(), prop.getImageOff());
            if (icon != null) {
                img.setImageDrawable(icon);
            }
            View selectionLine = selectedView.findViewById(R.id.selectedLine);
            selectionLine.setVisibility(View.INVISIBLE);
        }

        selectedView = cell;
        HvProperty prop = (HvProperty) cell.getTag();
        if (prop != null) {
            ImageView img = selectedView.findViewById(R.id.cell_icon);
            Drawable icon = ViewUtils.loadAssetImage(getContext(), prop.getImageOn());
            if (icon != null) {
                img.setImageDrawable(icon);
            }
            View selectionLine = selectedView.findViewById(R.id.selectedLine);
            selectionLine.setVisibility(View.VISIBLE);
        }

        // Scroll only when the selected cell is not fully visible
        int x = cell.getWidth() * cellViews.indexOf(cell);
        // This check assumes all cells have equal width. Example: width 100 at index 3 gives x
        // 300. With scroll 200 and root width 360, the cell spans 300..400 inside 200..560, so
        // there is no scroll. At index 5 the cell spans 500..600, so the strip scrolls to 500.
        if (x >= cellScroller.getScrollX() && x + cell.getWidth() < cellScroller.getScrollX() + rootView.getWidth()) {
            return;
        }
        cellScroller.scrollTo(x, 0);
    }

    /**
     * Inflates one cell per entry in list order, tags it with its entry, shows its off icon and
     * adds it to the strip. cellViews is replaced on each call.
     */
    void buildCells() {
        LinearLayout root = rootView.findViewById(R.id.listOfCells);
        cellViews = new ArrayList<>();

        for (HvProperty property : cells) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.hv_dacquyen_cell_notext, null);
            view.setTag(property);
            view.setOnClickListener(cellClickListener);
            cellViews.add(view);
            ImageView img = view.findViewById(R.id.cell_icon);
            Drawable icon = ViewUtils.loadAssetImage(getContext(), property.getImageOff());
            if (icon != null) {
                img.setImageDrawable(icon);
            }

            root.addView(view);
        }

        // selectCellView's scroll math uses getWidth(), which is 0 until layout has run. The first
        // selection is therefore posted to run 100 ms later on this thread's looper rather than
        // inline.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first cell is the default, so cells must be non-empty. A selectedCell that
                // is not in the list (indexOf returns -1) keeps this default.
                View v = cellViews.get(0);

                if (selectedCell != null) {
                    int idx = cells.indexOf(selectedCell);
                    if (idx >= 0 && idx < cells.size()) {
                        v = cellViews.get(idx);
                    }
                }
                onCellClicked(v);
            }
        }, 100);
    }

    View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCellClicked(v);
        }
    };

    /**
     * Selects the cell, then moves the pager. When the page actually changes, onPageSelected
     * selects the same cell again.
     */
    void onCellClicked(View v) {
        selectCellView(v);
        int idx = cellViews.indexOf(v);
        pager.setCurrentItem(idx);
    }
}
