/*
 * Hosts the song suggestion screen: a join-live button, a search entry, a favorites entry and a
 * tab pager of song pages, plus a search panel driven by a SearchController. The pages get
 * touchListener, whose events go to handleDrag. handleDrag slides the content frame up to hide the
 * live button and down to show it again. Child fragments such as the room list are stacked over
 * the content with showChildFragment and popped with handleBack. Over the EventBus the fragment
 * listens for language changes, which it replays as an event on the next resume, and for a reload
 * event that refreshes the profile's song settings.
 */
package app.selrovex;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.adapter.song.SearchController;
import app.event.StringHolder;
import app.event.ValueHolder;
import app.roomlist.RoomListFragment;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;
import app.util.LogUtils;
import app.util.LoadingDialog;
import app.util.ViewUtils;
import app.util2.AppHelper;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import v9.AppConfig;
import app.model2.SongSource;

public class RecordSuggestFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View rootView = null;
    /**
     * Set from the spm3 country check in initViews; both branches build the same adapter.
     */
    private boolean spmEnabled = false;
    private View searchPanel;
    private SearchController searchController;
    private MainActivity mainActivity;

    protected FragmentSwitcher switcher;

    protected FragmentTabsAdapter headerHelper;
    private Context context;
    private Activity activity;
    private LoadingDialog loadingDialog;
    float dragY;
    // 1.6777215E7F marks "no previous touch position"
    float lastRawY = 1.6777215E7F;
    /**
     * Drag limits, computed on the first move. minTranslation is the most negative Y the frame may
     * reach, and the two heights are the frame's size at rest and when shifted fully up.
     */
    int minTranslation = 0;
    float actionBarHeight = 0;
    float collapsedHeight = 0;
    float expandedHeight = 0;
    SongSource touchListener = new SongSource() {

        @Override
        public boolean onTouch(MotionEvent event) {
            return handleDrag(event);
        }
    };

    

	Fragment currentFragment = null;
    
    public RecordSuggestFragment() {
        
    }

    private void initViews(View rootView) {
        // Without main config nothing is wired: there are no click listeners, no adapter and no
        // search controller.
        if (AppConfig.mainConfig == null)
            return;
       

        rootView.findViewById(R.id.joinLiveThumb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 1200 ms of the last room list opened are ignored. lastClickTime
                // starts at 0, so the first tap always passes.
                if ((System.currentTimeMillis() - lastClickTime) > 1200) {
                    RoomListFragment liveFragment = new RoomListFragment();
                    showChildFragment(liveFragment,true);
                    lastClickTime=System.currentTimeMillis();
                }
            }
        });
        rootView.findViewById(R.id.search_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPanel.setVisibility(View.VISIBLE);
                // This screen searches in mode 2. The panel stays shown until the controller's
                // cancel callback hides it.
                searchController.setSearchMode(2);
            }
        });
        rootView.findViewById(R.id.favorite_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ActivityFragmentCarrier.start(activity, new FavoriteSongsFragment());	
            }
        });
        
        tabLayout = rootView.findViewById(R.id.tab_song_book_mp3);
        viewPager = rootView.findViewById(R.id.pager_song_book);
 
        tabLayout.setupWithViewPager(viewPager);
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
        
        SelroVexPagerAdapter adapter ;
        if(AppConfig.matchesCountryList("spm3")) {
        	 // The adapter gets the activity's fragment manager rather than the child manager. It
        	 // also gets touchListener, so touches on the pages reach handleDrag.
        	 adapter = new SelroVexPagerAdapter(getActivity().getSupportFragmentManager());
        	 adapter.mediaSource = touchListener;
        	spmEnabled = true;
        }
        else {
        	 adapter = new SelroVexPagerAdapter(getActivity().getSupportFragmentManager());
        	spmEnabled = false;
        	 adapter.mediaSource = touchListener;
        }

        viewPager.setOffscreenPageLimit(2);
        // set adapter to viewpager
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Posts event number 24 with the index of the new page.
                EventBus.getDefault().post(new ValueHolder(24, position));

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        searchPanel = rootView.findViewById(R.id.lnViewSearch);
        searchController = new SearchController(activity, searchPanel, new SearchController.Callback() {
			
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
                searchController.cancel();
                // INVISIBLE hides the panel but keeps its space in the layout.
                searchPanel.setVisibility(View.INVISIBLE);
            }
        });

        // Song settings are reloaded whenever they exist, once, during the first view setup.
        if (AppConfig.getCurrentProfile().levelSettings != null)
            AppConfig.getCurrentProfile().levelSettings.reload(requireActivity());
    }

    // Slides the content frame with the finger between minTranslation and 0, resizing it at the ends.
    boolean handleDrag(MotionEvent event) {
        AppHelper.logError("-----event: " + event.getAction());
        // Lifting the finger resets the sentinel. The next move then starts a new drag with a zero
        // delta instead of jumping by the distance travelled since the last drag.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            lastRawY = 1.6777215E7F;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float nowRawY = event.getRawY();
            if (lastRawY == 1.6777215E7F)
                lastRawY = nowRawY;
            // Limits are measured lazily because rootView has no height until it is laid out.
            // Example: rootView 1000 px, join_liveroom_h 150 px and 10 dp = 30 px give
            // minTranslation -180, collapsedHeight 1000 and expandedHeight 1180.
            if (minTranslation == 0) {
                actionBarHeight = getResources().getDimension(R.dimen.actionbar_height);
                minTranslation = -(int) (getResources().getDimension(R.dimen.join_liveroom_h) + ViewUtils.dpToPx(10));
                collapsedHeight = rootView.getHeight();
                expandedHeight = rootView.getHeight() - minTranslation;
            }
            float freshDragY = nowRawY - lastRawY;
            View contentFrame = rootView.findViewById(R.id.suggest_content_frame);
            // The target Y is the frame's current Y plus the finger movement since the last event.
            float resultTranslation = contentFrame.getY() + freshDragY;
            lastRawY = nowRawY;
            boolean isMove = false;
            boolean isUp = false;
            // Upward moves count only while the frame is above its top limit, and they are clamped
            // to it. From Y -170, a 20 px move up gives -190, which is clamped to -180.
            if (resultTranslation < contentFrame.getY()) {
                // moving up
                if (contentFrame.getY() > minTranslation) {
                    isMove = true;
                    isUp = true;
                    resultTranslation = Math.max(resultTranslation, minTranslation);
                }
            } else if (resultTranslation > contentFrame.getY()) {

                // moving down
                if (contentFrame.getY() < 0) {
                    // Downward moves count only while the frame is above 0, and they stop at 0,
                    // where the live button is fully shown again.
                    isMove = true;
                    resultTranslation = Math.min(resultTranslation, 0);
                }
            }

            if (isMove) {
                boolean resize = false;
                float newDimen = 0;
                if (isUp) {
                    // Moving up, the frame grows to expandedHeight so its bottom still reaches the
                    // bottom of rootView. The 2 px tolerance avoids setting layout params on every
                    // move.
                    if (Math.abs(contentFrame.getHeight() - expandedHeight) > 2) {
                        resize = true;
                        newDimen = expandedHeight;
                    }
                }
                else {
                    // Moving down, the height returns to collapsedHeight only once the frame is
                    // back at 0.
                    if (resultTranslation == 0) {
                        if (Math.abs(contentFrame.getHeight() - collapsedHeight) > 2) {
                            resize = true;
                            newDimen = collapsedHeight;
                        }
                    }
                }

                if (resize) {
                    // Fresh params replace the frame's existing ones, with zero margins and the
                    // new height.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (newDimen));
                    params.setMargins(0, 0, 0, 0);
                    contentFrame.setLayoutParams(params);
                }
                contentFrame.setY(resultTranslation);
                dragY = resultTranslation;
                // True means the move was consumed. Moves past a limit, non-move events and
                // ACTION_UP all return false.
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the dialog only if it is showing, and swallows any error raised while dismissing.
     */
    protected void dismissLoading()
    {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        catch (Throwable ignored){}
    }

    /**
     * Only the last child added through showChildFragment is tracked. One back press pops one
     * entry, and the next returns false, leaving back handling to the caller.
     */
    public boolean handleBack() {
        if(currentFragment!=null){
            FragmentManager fm = getChildFragmentManager();
            fm.popBackStackImmediate();
            currentFragment=null;
            return true;
        }
        return false;
    }

    public void showChildFragment(BaseFragment fragment, boolean addToBack) {
        FragmentManager fm = getChildFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();
        // Slide animations are set only when addToBack is true, but the transaction always goes on
        // the back stack under the fragment's simple class name.
        if (addToBack)
            transaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit,
                    R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit);

        // add, not replace: the child is laid over content_frame and the view beneath stays in
        // place.
        transaction.add(R.id.content_frame, fragment);
        currentFragment=fragment;
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();

    }
    private long lastClickTime;
    private boolean languageChanged=false;
    @Subscribe
    public void OnLanguageChange(StringHolder holder) {
        LogUtils.captureStackTrace();
        languageChanged = true;
    }

    protected void showLoading() {
        try {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                // showNewLoading returns the dialog to keep, and it replaces the field. A dialog
                // that is already showing is left alone, so repeated search starts don't stack
                // dialogs.
                loadingDialog = loadingDialog.showNewLoading(true);
            }
        }
        catch (Throwable ignored){}
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        // The host is cast to Activity, so attaching to a context that is not an Activity throws
        // ClassCastException. switcher and headerHelper are set only when the host is MainActivity
        // and stay null otherwise.
        activity=(Activity)context;
        loadingDialog = new LoadingDialog(activity);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
            switcher = mainActivity.getFragmentSwitcher();
            headerHelper = mainActivity.getPagerAdapter();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        // The check avoids EventBus's error on registering the same subscriber twice; registration
        // lasts until onDestroy.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first inflated view is reused on later calls, so initViews runs once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_record_suggest2, container, false);
            
            initViews(rootView);
         }

        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Subscribe
    public void onEvent(ValueHolder holder) {
        switch (holder.number) {
            // Event 8 reloads the profile's song settings, if any. requireActivity throws if the
            // fragment is detached.
            case 8:
                if (AppConfig.getCurrentProfile().levelSettings != null)
                    AppConfig.getCurrentProfile().levelSettings.reload(requireActivity());
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        LogUtils.captureStackTrace();
        if (languageChanged) {
            // Event 22 is posted 100 ms after resume through a Handler on the calling thread's
            // looper. The flag is then cleared, so the event is sent once per language change.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new ValueHolder(22));
                }
            },100);
            
            languageChanged = false;
        }
        
    }
    
  


}
