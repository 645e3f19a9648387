/*
 * Hosts the chart screen: a ViewSwitcher whose first child is a tabbed ViewPager of three song
 * lists and whose other child is a search panel run by SearchController. The view is inflated and
 * wired only once per fragment instance. Later createView calls reuse the cached rootView, while
 * the header setup in onViewCreated runs each time. The fragment talks to the rest of the app
 * through the default EventBus. It is registered from onCreate until onDestroy. It posts
 * ValueHolder events on page changes, banner fetch completion and a language change noticed before
 * resume.
 */
package app.qualeno;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.viewpager.widget.ViewPager;

import app.adapter.PopularFragment;
import app.adapter.song.SearchController;
import app.banner2.FloatingBannerController;
import app.callbacks.StatusCallback;
import app.event.StringHolder;
import app.event.ValueHolder;
import app.songs.NewSongsFragment;
import app.util.LogUtils;
import app.util2.AppHelper;
import pager.FragmentPagerItemAdapter;
import pager.FragmentPagerItems;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.mykara.R;
import com.tortefen.mykara.fragment.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class QualeNoFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = QualeNoFragment.class.getName();
    private View rootView;
    private ViewSwitcher viewSwitcher;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Drives the search panel. The switcher reaches it through onClick and leaves it through the
     * onCancel callback.
     */
    private SearchController panelController;
    /**
     * Set by the StringHolder subscriber and cleared in onResume, so one language change yields
     * one delayed refresh event.
     */
    private boolean languageChanged = false;


    private void initViews(View rootView){
        viewSwitcher = rootView.findViewById(R.id.viewswitcher);
        // The callback runs in reverse of onClick: cancel flips the switcher back to the tabs
        // before cancelling the search. The loading indicator spans from search start to data
        // ready.
        panelController = new SearchController(activity, rootView, new SearchController.Callback() {
            @Override
            public void onCancel() {
                viewSwitcher.showPrevious();
                panelController.cancel();
            }

            @Override
            public void onDataReady() {
                dismissLoading();
            }

            @Override
            public void onSearchStarted() {
                showLoading();
            }
        });

        tabLayout = rootView.findViewById(R.id.tab_feed_chart);
        viewPager = rootView.findViewById(R.id.pager_feed_chart);
        tabLayout.setupWithViewPager(viewPager);

        // The TabLayout's first child is taken as its tab strip. The instanceof check skips the
        // divider styling if that child is not a LinearLayout.
        View tabStrip = tabLayout.getChildAt(0);
        if(tabStrip instanceof LinearLayout) {
            LinearLayout tablesView = (LinearLayout) tabStrip;
            tablesView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable mydrawable = new GradientDrawable();
            mydrawable.setColor(getResources().getColor(R.color.kTableViewFeedSeparatorColor));
            // A 1x1 size gives the divider a one-pixel width between tabs. Without a size, the
            // drawable has no intrinsic width.
            mydrawable.setSize(1, 1);
            tablesView.setDividerPadding(10);
            tablesView.setDividerDrawable(mydrawable);
        }

        Bundle mostWatchedArgs = new Bundle();
        // Only the second tab gets arguments. The same PopularFragment class, given fragment_type
        // 3, is told apart from the first tab this way.
        mostWatchedArgs.putInt("fragment_type", 3);

        FragmentPagerItemAdapter pagerAdapter = new FragmentPagerItemAdapter(
                getChildFragmentManager(), FragmentPagerItems.create(getActivity())
                .add(getResources().getString(R.string.feed_popular_titler), PopularFragment.class)
                .add(getResources().getString(R.string.feed_mostwated_titler), PopularFragment.class, mostWatchedArgs)
                .add(getResources().getString(R.string.feed_new_titler), NewSongsFragment.class)
                .create());
        // With three pages, a limit of 3 keeps every tab's fragment alive instead of recreating it
        // on swipe.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);

        // The start tab is picked through AppHelper.randomInt(2) rather than fixed.
        // selectDefaultTab repeats the same choice.
        int selectedTab = AppHelper.randomInt(2);
        viewPager.setCurrentItem(selectedTab);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Code 4 carries the newly selected page index, so listeners can follow the
                // visible tab.
                EventBus.getDefault().post(new ValueHolder(4, new Integer(position)));
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
		//fetch banners
        FloatingBannerController.fetchBanners(activity, new StatusCallback() {
            @Override
            public void onStatus(int kStatus, String msg) {
                // Code 118 is posted for every status, success or not. Subscribers learn only that
                // the banner fetch finished.
                EventBus.getDefault().post(new ValueHolder(118));
            }
        });
    }


    @Subscribe
    public void OnLanguageChange(StringHolder event){
        // Any StringHolder event counts as a language change. The refresh is deferred to onResume
        // rather than done here.
        LogUtils.captureStackTrace();
        languageChanged = true;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.imgDone){
            viewSwitcher.showNext();
            // Search mode 1 is set after the switcher shows the panel. The onCancel callback
            // undoes both steps.
            panelController.setSearchMode(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not retained across configuration changes, so a recreated instance
        // registers again here.
        setRetainInstance(false);
        // The guard avoids a double registration, which EventBus rejects.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // Reusing rootView keeps initViews from running twice, which would rebuild the adapter and
        // fetch banners again.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_feed_chart, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvTitle.setAllCaps(true);
        setTitle(getString(R.string.top_record));
        imgBack.setVisibility(View.GONE);
        imgDone.setImageDrawable(getResources().getDrawable(R.drawable.search));
        // The search button is hidden here, so onClick is reached only once something makes
        // imgDone visible again.
        imgDone.setVisibility(View.GONE);
        imgDone.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    public void selectDefaultTab(){
        int selectedTab = AppHelper.randomInt(2);
        viewPager.setCurrentItem(selectedTab);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.captureStackTrace();
        if(languageChanged) {
            // Code 26 is posted 100 ms after resume rather than at once. The flag is cleared right
            // away, so a second resume before the post does not queue another event.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    EventBus.getDefault().post(new ValueHolder(26));
                }
            }, 100);
            languageChanged = false;
        }
    }

}
