/*
 * Builds the launch-time banner pop-up: a ViewPager of the BannerManager banners for
 * Banner2.unsetPlaceIndex, sized from the first banner, with a close button and one indicator dot
 * per banner. The StatusCallback is told onStatus(0, null) on close, and also before a banner
 * click is dispatched through BannerItemHandler, so the host can dismiss the pop-up either way.
 * Rotation is stored under the launch_banner_index and launch_banner_time keys. A one-second
 * Handler tick moves to the next page once more than five seconds have passed since the last
 * selection.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tortefen.mykara.R;

import java.util.ArrayList;

import app.callbacks.StatusCallback;
import app.model2.Banner2;
import app.model2.BannerManager;
import v9.AppConfig;
import app.util2.AppHelper;

public class LaunchBannerController {

    Activity activity;
    StatusCallback callback;
    View rootView;
    ViewPager viewPager;
    LaunchBannerAdapter adapter;

    ArrayList<Banner2> items = new ArrayList<>();

    boolean scheduled = false;
    LinearLayout dotsContainer;
    Handler handler;

    public LaunchBannerController(Activity activity, StatusCallback callback) {
        this.callback = callback;
        this.activity  = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.banner_launch_app, null);
        rootView.setTag(this);

        rootView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onStatus(0, null);
            }
        });
        // The list must hold at least one banner, since the first one sizes the pager and get(0)
        // on an empty list throws.
        items = BannerManager.getInstance().getBannersByType(Banner2.unsetPlaceIndex);

        Banner2 banner = items.get(0);
        viewPager = rootView.findViewById(R.id.bannerViewContent);
        // The cast requires the pager's parent in banner_launch_app to be a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
        layoutParams.width = banner.getScreenWidth();
        layoutParams.height = banner.getScaledHeight();

        viewPager.setLayoutParams(layoutParams);



        adapter = new LaunchBannerAdapter(activity, new LaunchBannerAdapter.OnLaunchBannerClickListener() {
            @Override
            public void onLaunchBannerClick(Banner2 banner) {
                // The host is notified first, then the banner's action runs against the stored
                // activity.
                callback.onStatus(0, null);
                BannerItemHandler.handleItemClick(banner, LaunchBannerController.this.activity);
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
                // These keys are separate from the floating banner's, so the two rotations do not
                // move each other.
                AppConfig.getSessionConfig().putInt(position, "launch_banner_index");
                AppConfig.getSessionConfig().putLong(System.currentTimeMillis(), "launch_banner_time");

                highlightDot(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        LinearLayout parentLayout = rootView.findViewById(R.id.page_index_dot);
        // tạo dots ứng với số trang banner
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/nunito_bold.ttf");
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

        scrollToTarget();

        handler = new Handler();
        // Here the chain continues while the root view stays VISIBLE; it stops only when a tick
        // finds it otherwise or AppConfig.isReleased is set.
        scheduleAutoScroll();
    }


    /**
     * Example with two banners, a stored index of 1 and 7000 ms since the last selection: the
     * index steps to 2 and wraps to 0; within five seconds it stays 1. Returns 0 for an empty
     * list.
     */
    int computeTargetPage() {

        if (items.size() == 0) {
            return 0;
        }

        long t = AppConfig.getSessionConfig().readLong("launch_banner_time");
        long dt = System.currentTimeMillis() - t;
        int index = AppConfig.getSessionConfig().readInt("launch_banner_index");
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

    /**
     * The scheduled flag keeps at most one pending tick; each tick clears it before rescheduling.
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
            // Index 0 is re-set even when it is current; other indices are set only when they
            // differ from the current page. Failures are printed and swallowed.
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
                TextView tv = (TextView) dotsContainer.findViewWithTag(i);
                if (tv == null) {
                    break;
                }
                if (i == index) {
                    // The selected dot gets the first colour and every other dot the second; the
                    // loop ends at the first index without a tagged dot.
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
