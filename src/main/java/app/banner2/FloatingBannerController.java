/*
 * Builds a self-rotating pager of floating banners, with one dot per banner as a page indicator.
 * The banners are read from the session config cache under banner_items. fetchBanners fills that
 * cache from the server and hasCachedBanners checks it, so the cache must hold a list before the
 * constructor reads it. Page selection records the page and time under banner_index and
 * banner_time. A Handler tick every second calls scrollToTarget, which moves to the next page once
 * more than five seconds have passed since the last recorded selection.
 */
package app.banner2;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tortefen.mykara.R;

import java.util.ArrayList;

import app.banner.OpenDataBanner;
import app.callbacks.StatusCallback;
import app.model2.ApiPaths;
import app.model2.Banner;
import app.model2.ServerApi2;
import v9.AppConfig;
import app.util2.AppHelper;

public class FloatingBannerController {

    View rootView;

    ViewPager viewPager;
    FloatingBannerAdapter adapter;

    ArrayList<Banner> items = new ArrayList<>();

    boolean scheduled = false;
    LinearLayout dotsContainer;
    Handler handler;

    public FloatingBannerController(Activity activity) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.floating_banner_cell, null);
        // Lets code that only holds the view recover this controller through getTag.
        rootView.setTag(this);

        items = (ArrayList<Banner>) AppConfig.getSessionConfig().readValue("banner_items");

        viewPager = rootView.findViewById(R.id.bannerViewContent);

        adapter = new FloatingBannerAdapter(activity, new FloatingBannerAdapter.OnBannerClickListener() {
            @Override
            public void onBannerClick(Banner banner) {
                // These are Banner, not Banner2, objects, so clicks are handed to OpenDataBanner
                // rather than BannerItemHandler.
                OpenDataBanner.dispatchOpenTarget(banner, activity);
            }
        });

        adapter.setItems(items);

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                AppHelper.logError("page: " + position);
                // Writing the index and time on every selection, manual swipes included, restarts
                // the five-second wait in computeTargetPage.
                AppConfig.getSessionConfig().putInt(position, "banner_index");
                AppConfig.getSessionConfig().putLong(System.currentTimeMillis(), "banner_time");

                highlightDot(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        LinearLayout parentLayout = rootView.findViewById(R.id.page_index_dot);
        // tạo dots ứng với số trang banner
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/nunito_bold.ttf");
        // Dots are tagged with their Integer index so highlightDot can find them with
        // findViewWithTag.
        for (int i = 0; i < items.size(); i++) {

            TextView tv = new TextView(activity);
            tv.setText("•");
            tv.setGravity(Gravity.CENTER);
            tv.setTag(i);
            tv.setTextSize(18);
            tv.setTypeface(tf);
            tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            parentLayout.addView(tv);
        }
        dotsContainer = parentLayout;

        // Shows the computed page at once, so a fresh controller starts on the stored page or the
        // one after it.
        scrollToTarget();

        handler = new Handler();
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                scheduleAutoScroll();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Clearing the flag lets a later reattach start a new chain; left true,
                // scheduleAutoScroll would keep returning early after the pending tick was
                // removed.
                handler.removeCallbacksAndMessages(null);
                scheduled = false;
            }
        });
        // Also scheduled here, before attachment; the scheduled flag keeps this call and the
        // attach callback from starting two chains.
        scheduleAutoScroll();
    }

    // Hàm static để kiểm tra cache
    public static boolean hasCachedBanners() {
        ArrayList<Banner> cached = (ArrayList<Banner>) AppConfig.getSessionConfig().readValue("banner_items");
        return cached != null && cached.size() > 0;
    }

    // Hàm static để fetch banner và lưu cache
    public static void fetchBanners(Activity activity, StatusCallback callback) {
        // Status 1 reports a stateActive reply whose list was cached; 0 covers any other status
        // and network errors, which leave the cache as it was.
        ServerApi2.loadFloatingBanners(activity, 1, new ServerApi2.ResultCallback() {

            @Override
            public void onSuccess(int status, Object data) {
                if (status == ApiPaths.stateActive) {
                    ArrayList<Banner> list = (ArrayList<Banner>) data;
                    AppConfig.getSessionConfig().putSafe(list, "banner_items");
                    callback.onStatus(1, null);
                } else {
                    callback.onStatus(0, null);
                }
            }

            @Override
            public void onError(int status, String errorMessage) {

                callback.onStatus(0, null);
            }
        });
    }

    /**
     * Example with three banners and a stored index of 2: at 6000 ms since the last selection the
     * index steps to 3 and wraps to 0; at 3000 ms it stays 2.
     */
    int computeTargetPage() {

        if (items.size() == 0) {
            return 0;
        }

        long t = AppConfig.getSessionConfig().readLong("banner_time");
        long dt = System.currentTimeMillis() - t;
        int index = AppConfig.getSessionConfig().readInt("banner_index");
        if (dt > DateUtils.SECOND_IN_MILLIS * 5) {
            index++;
            if (index >= items.size()) {
                index = 0;
            }
        }

        return index;
    }

    public View getRootView() {
        return rootView;
    }

    public void resumeAutoScroll() {
        // chỉ khi view root view đang hiển thị
        scheduleAutoScroll();
    }

    /**
     * Keeps at most one pending tick: each run clears the flag, scrolls and reschedules, and the
     * chain stops when AppConfig.isReleased is set or a tick finds the root view not VISIBLE.
     */
    void scheduleAutoScroll() {
        if (AppConfig.isReleased) {
            return;
        }

        if (scheduled) {
            return;
        }

        if (getRootView().getVisibility() == View.VISIBLE) {
            scheduled = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduled = false;
                    scrollToTarget();
                    scheduleAutoScroll();
                }
            }, 1000);
        }
    }

    void scrollToTarget() {
        try {
            int index = computeTargetPage();
            // Index 0 is set even when it is already current; any other index is set only when it
            // differs from the current page. Failures are printed and swallowed.
            if (viewPager.getCurrentItem() != index || index == 0) {
                viewPager.setCurrentItem(index);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void highlightDot(int index) {
        try {
            for (int i = 0; i < items.size(); i++) {
                // The selected dot gets the first colour and every other dot the second; the loop
                // ends at the first index without a tagged dot.
                TextView tv = (TextView) dotsContainer.findViewWithTag(i);
                if (tv == null) {
                    break;
                }
                if (i == index) {
                    tv.setTextColor(0xa0_D0D0D0);
                } else {
                    tv.setTextColor(0x60_606060);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
