/*
 * Shows the favorite songs screen: a tab bar over a pager of SelroVexFragment pages, with a search
 * panel held in a ViewSwitcher. setupViews builds all of this once, from onCreateView, and
 * onViewCreated wires the header's back and search buttons to onClick. Selecting a page records a
 * search mode in pageType and posts a ValueHolder on the EventBus. Pressing search flips the
 * switcher to the panel and hands it that mode, and cancelling flips it back.
 */
package app.selrovex;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.viewpager.widget.ViewPager;

import app.adapter.song.SearchController;
import app.event.ValueHolder;
import app.qualeno.QualeNoFragment;
import app.util.LoadingDialog;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.swipemenu.NonSwipeableViewPager;
import com.tortefen.mykara.fragment.BaseFragment;

import org.greenrobot.eventbus.EventBus;

import pager.FragmentPagerItemAdapter;
import pager.FragmentPagerItems;

import v9.AppConfig;

public class FavoriteSongsFragment extends BaseFragment implements View.OnClickListener{
    public static final String TAG = QualeNoFragment.class.getName();
    private TabLayout tabLayout;
    private NonSwipeableViewPager viewPager;
    private View rootView;
    private SearchController favoritePanel;
    private ViewSwitcher favoriteSwitcher;
    /**
     * Search mode for the page on screen: 3, 4 or 5 for pages 0, 1 and 2. It starts at 3 because
     * the pager opens on page 0 before the page listener is added.
     */
    private int pageType=3;

    public FavoriteSongsFragment() {
        super();
    }
    
    /**
     * Runs once per instance, because onCreateView calls it only while rootView is still null.
     */
    private void setupViews(View rootView) {
    	 favoriteSwitcher = rootView.findViewById(R.id.viewswitcher_favorite);  
    	  favoritePanel=new SearchController(activity,rootView,new SearchController.Callback() {
			
			@Override
			public void onSearchStarted() {
				showLoading();
			}
			
			@Override
			public void onDataReady() {
				dismissLoading();
			}

			@Override
			public void onCancel() {
				// Cancel returns the switcher to the view before the search panel, undoing the
				// showNext in onClick, and then stops the search.
				favoriteSwitcher.showPrevious();
				favoritePanel.cancel();
				
			}
		});

        tabLayout = rootView.findViewById(R.id.tab_favorite_song);
        viewPager = rootView.findViewById(R.id.pager_favorite_song);

        tabLayout.setupWithViewPager(viewPager);
        // The tab strip is taken to be the TabLayout's first child. If it is a LinearLayout, a 1x1
        // px drawable is set as the divider between tabs with 10 px padding; otherwise the tabs
        // get no dividers.
        View firstView = tabLayout.getChildAt(0);
        if (firstView instanceof LinearLayout) {
            LinearLayout tabStrip = (LinearLayout) firstView;
            tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable separator = new GradientDrawable();
            separator.setColor(getResources().getColor(R.color.kTableViewFeedSeparatorColor));
            separator.setSize(1, 1);
            tabStrip.setDividerPadding(10);
            tabStrip.setDividerDrawable(separator);
        }
        // Every page is a SelroVexFragment; only the fragment_type argument tells them apart.
        Bundle songArgs = new Bundle();
        songArgs.putInt("fragment_type", 5);
        Bundle duetArgs = new Bundle();
        duetArgs.putInt("fragment_type", 6);
        Bundle purchasedArgs = new Bundle();
        purchasedArgs.putInt("fragment_type", 7);

        FragmentPagerItemAdapter adapter ;
        // Subscribers get a third Purchased tab and everyone else sees only Song and Duet, so page
        // 2 and pageType 5 occur only for subscribers.
        if (AppConfig.isVipSubscribed()) {
            // Add items to adapter
            adapter= new FragmentPagerItemAdapter(
                    getChildFragmentManager(), FragmentPagerItems.create(getActivity())
                    .add(getResources().getString(R.string.song), SelroVexFragment.class,songArgs)
                    .add(getResources().getString(R.string.sheet_duet), SelroVexFragment.class, duetArgs)
                    .add(getResources().getString(R.string.purchased), SelroVexFragment.class, purchasedArgs)
                    .create());
            // An offscreen limit no smaller than the page count keeps every page alive while the
            // user moves between tabs.
            viewPager.setOffscreenPageLimit(3);
        }
        else {

            adapter= new FragmentPagerItemAdapter(
                    getChildFragmentManager(), FragmentPagerItems.create(getActivity())
                    .add(getResources().getString(R.string.song), SelroVexFragment.class,songArgs)
                    .add(getResources().getString(R.string.sheet_duet), SelroVexFragment.class, duetArgs)
                    .create());
            viewPager.setOffscreenPageLimit(2);
        }
        // set adapter to viewpager
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
            @Override
            public void onPageSelected(int position) {
                // Posted before pageType changes, with 4 as the event number and the new page
                // index as the value.
                EventBus.getDefault().post(new ValueHolder(4,position));
                switch (position) {
                    case 0:
                        pageType = 3;
                        break;
                    case 1:
                        pageType = 4;
                        break;
                    case 2:
                        pageType = 5;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Song settings are reloaded only when the current profile's song list is empty.
        if (AppConfig.getCurrentProfile().levelSettings.songs.size() == 0)
            AppConfig.getCurrentProfile().levelSettings.reload(requireActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The dialog is built when the fragment attaches, before onCreateView runs setupViews.
        loadingDialog=new LoadingDialog(activity);
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
        case R.id.imgBack:
        	activity.finish();
        	break;
        case R.id.imgDone:
        	// Shows the search panel and gives it the mode of the page on screen; for example,
        	// page 1 gives mode 4.
        	favoriteSwitcher.showNext();
        	favoritePanel.setSearchMode(pageType);
        	break;
        default:
        	break;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and returned again on later calls, so setupViews
        // never runs twice on the same instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_favorite_songs, container, false);
            setupViews(rootView);
        }
        return rootView;
    }

    

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both header buttons use this fragment as their click listener; imgDone shows the search
        // icon and opens the panel.
        this.tvTitle.setAllCaps(true);
        this.setTitle(getString(R.string.favorite_songs));
        this.imgBack.setVisibility(View.VISIBLE);
        this.imgBack.setOnClickListener(this);
        this.imgDone.setImageDrawable(getResources().getDrawable(R.drawable.search));
        this.imgDone.setVisibility(View.VISIBLE);
        this.imgDone.setOnClickListener(this);
    }


}
