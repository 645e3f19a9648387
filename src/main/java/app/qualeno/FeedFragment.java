/*
 * Shows the current user's activity feed in a pull-to-refresh list, with a header of suggested
 * users above it. initViews builds the list, adapter, search panel and offline panel and fills the
 * header with placeholders. loadSuggestions then rebuilds that header from
 * ServerApi2.loadRankings, while reloadFeed and loadFeed fetch feed pages through
 * ServerApi2.getFeed and turn each Activity2 into a TransferItem for the adapter. Pull-to-refresh
 * reruns both loaders, and load-more asks for the page after the last item of the newest page.
 * displayItems is shared by initViews, loadSuggestions and onResume, which re-syncs follow state
 * when the screen returns.
 */
package app.qualeno;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.feed.usernearby.GPSTracker;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.adapter.song.SearchController;
import app.ads.AdLoadedEvent;
import app.avatar2.TransferItem;
import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.event.ValueHolder;
import app.feed3.FollowingAdapter;
import app.feed3.SuggestSectionHolder;
import app.model2.Activity2;
import app.model2.BaseModel;
import app.model2.Comment;
import app.model2.LocationInfo;
import app.model2.Record;
import app.model2.Room;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.AppPreferences;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.UserNameSpans;

import findfriend.FindFriendsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FeedFragment extends BaseFragment implements PullAndLoadListview.ListViewListener, FollowingAdapter.OnItemActionListener, UserNameSpans.UserSelectListener, View.OnClickListener {
    public static final String TAG = FeedFragment.class.getName();
    private View rootView;
    private PullAndLoadListview listView;
    private FollowingAdapter adapter;
    private long offset = 0;
    /**
     * Holds only the newest page of converted items and is replaced on each successful loadFeed
     * result. It stays null until the first page arrives, and onLoadMore uses its last element as
     * the cursor for the next request.
     */
    private Vector<TransferItem> feedItems = null;
    /**
     * Rebuilt on each successful loadSuggestions result from the profile's selectedItems that the
     * user has not joined yet.
     */
    private ArrayList<UserProfile> suggestions;

    private TextView offlineText;
    private Button refreshButton;
    private RelativeLayout offlineLayout;

    private ViewSwitcher viewSwitcher;
    private SearchController panel;
    private GPSTracker gpsTracker;
    private View headView;

    /**
     * Set at the end of initViews. onResume skips its resync until then, because headView and
     * listView are still null.
     */
    private boolean initialized = false;
    /**
     * The list bound to the header holder: a quota 4 entry first, then the picked users, then the
     * shuffled pool.
     */
    private ArrayList<UserProfile> displayItems = new ArrayList<>();
    /**
     * Pool of remaining candidates, shuffled and appended after the picked entries in
     * displayItems.
     */
    private ArrayList<UserProfile> otherItems = new ArrayList<>();
    FindFriendsFragment newPage;

    /**
     * Creates the GPSTracker once and stores it in the session config under "gps". Without coarse
     * location permission it makes a request with code 2710, and the answer arrives in
     * onRequestPermissionsResult. With permission it asks the tracker for a fix.
     */
    private void requestLocation() {
        if (gpsTracker == null) {
            gpsTracker = new GPSTracker(activity);
            AppConfig.getSessionConfig().putSafe(gpsTracker, "gps");
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The rationale toast appears only when the system says a rationale is due; the
            // permission request is made in both cases.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(activity, "Location permission is need to granted ", Toast.LENGTH_SHORT).show();
            }
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2710);
        } else {
            if (gpsTracker != null) {
                gpsTracker.requestLocation(new StatusCallback() {
                    @Override
                    public void onStatus(int status, String errorMessage) {
                        try {
                            updateLocation();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                    }
                });
            }
            // Runs updateLocation one second later whether or not the tracker's callback has
            // fired, so updateLocation can run twice. The no-argument Handler posts to the calling
            // thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                }
            }, 1000);

        }
    }

    /**
     * A null fromItem means the first page: the adapter is cleared before items are added.
     * Otherwise that item's Activity2 is sent as the paging cursor. When offline, it only stops
     * the spinners and shows the offline toast.
     */
    private void loadFeed(TransferItem fromItem) {
        if (NetworkUtils.isConnected(activity)) {
            ServerApi2.getFeed(requireActivity(), AppConfig.getCurrentProfile(), fromItem == null ? null : fromItem.getFile(), new ServerApi2.FeedCallback() {
                @Override
                public void onResult(UserProfile owner, Vector<BaseModel> newfeedItems, Object fromItem, boolean hasMore, String error) {
                    if (error == null) {
                        // The emptiness check happens before filtering. If every item has type 12
                        // or 15, the block still runs on an empty list: feedItems becomes empty, a
                        // first-page load clears the adapter, and onLoadMore then makes no further
                        // requests.
                        if (newfeedItems != null && newfeedItems.size() != 0) {
                            // drop every activity of type 12 or 15 before building the list
                            boolean hasFollowLink;
                            // Removing during a for-each and then iterating on would throw
                            // ConcurrentModificationException. So each pass removes one match,
                            // breaks, and starts again until a pass finds none. For example, [A
                            // type 12, B type 3, C type 15] takes three passes: A is removed, then
                            // C, then a clean pass ends the loop.
                            do {
                                hasFollowLink = false;
                                for (BaseModel base : newfeedItems) {
                                    if (base instanceof Activity2) {
                                        Activity2 activity = (Activity2) base;
                                        if (activity.type == 12 || activity.type == 15) {
                                            newfeedItems.remove(activity);
                                            hasFollowLink = true;
                                            break;
                                        }
                                    }
                                }
                            } while (hasFollowLink);

                            {
                                // Each result replaces feedItems rather than appending to it, so
                                // the adapter keeps the full history while feedItems holds only
                                // this page.
                                feedItems = new Vector<>();
                                if (fromItem == null) adapter.clearItems();

                                // The server's hasMore flag turns the load-more footer on or off,
                                // overriding the true that reloadFeed set.
                                listView.setPullLoadEnable(hasMore);
                                for (int i = 0; i < newfeedItems.size(); i++) {
                                    TransferItem newItem = new TransferItem();
                                    // Every element left after filtering is cast to Activity2, so
                                    // any other BaseModel here would throw ClassCastException.
                                    newItem.setFile((Activity2) newfeedItems.elementAt(i));
                                    newItem.setType(newfeedItems.elementAt(i).type);
                                    if (((Activity2) newfeedItems.elementAt(i)).entry instanceof UserProfile) {
                                        UserProfile user = (UserProfile) ((Activity2) newfeedItems.elementAt(i)).entry;
                                        // TransferItem fields carry feed data: cancelled holds
                                        // whether the current user follows this user and bytesDone
                                        // holds the follower count. Below, size holds the like
                                        // count and active whether the user liked the record.
                                        newItem.setCancelled(AppConfig.getCurrentProfile().isInJoinedList(user));
                                        newItem.setBytesDone(user.followers);
                                    } else if (((Activity2) newfeedItems.elementAt(i)).entry instanceof Comment) {
                                        newItem.setDetailText(((Comment) ((Activity2) newfeedItems.elementAt(i)).entry).text);
                                    }
                                    // When the item resolves to a Record, its like count and the
                                    // current user's liked flag are copied onto the item. Items
                                    // without a Record keep the defaults.
                                    Record performance = newItem.resolveDetail();
                                    if (null != performance) {
                                        newItem.setSize(performance.likeCount);
                                        newItem.setActive(isLiked(performance.getId()));
                                        newItem.setDetail(performance);
                                    }
                                    newItem.setType(newfeedItems.elementAt(i).type);
                                    feedItems.add(newItem);
                                }
                                adapter.addItems(feedItems);
                            }
                        }
                    } else {
                        ToastHelper.showSuccessToast(activity, error);
                    }
                    // Runs on both success and error, so the refresh and load-more indicators stop
                    // in either case.
                    FeedFragment.this.stopRefresh();
                    FeedFragment.this.hideLoading();

                }
            });
        } else {
            stopRefresh();
            hideLoading();
            ToastHelper.showSuccessToast(activity, getResources().getString(R.string.internet_offline));
        }
    }

    private void initViews(View view) {
        viewSwitcher = view.findViewById(R.id.viewswitcher);
        // onCancel flips the switcher back to its previous child, undoing the showNext that the
        // imgDone click performs.
        panel = new SearchController(activity, view, new SearchController.Callback() {
            @Override
            public void onSearchStarted() {
                showLoading();
            }

            @Override
            public void onDataReady() {
                hideLoading();
            }

            @Override
            public void onCancel() {
                viewSwitcher.showPrevious();
                panel.cancel();
            }
        });
        listView = view.findViewById(R.id.pullloadlistview);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setListViewListener(this);
        adapter = new FollowingAdapter(activity, this);
        // The adapter reports room actions through this callback; its result is cast to Room and
        // joined.
        adapter.actionHandler = new ResultCallback() {
            @Override
            public void onResult(Object caller, int resultCode, Object result) {
                joinRoomById((Room) result);
            }
        };
        adapter.setListener(this);
        listView.setAdapter(adapter);

        offlineText = view.findViewById(R.id.tvOffline);
        offlineText.setSelected(true);
        offlineLayout = view.findViewById(R.id.rlOffline);
        refreshButton = view.findViewById(R.id.btRefresh);
        // The first load runs only when online; otherwise the offline panel replaces the list
        // until the refresh button succeeds.
        if (NetworkUtils.isConnected(activity)) {
            loadSuggestions();
            reloadFeed();
            listView.setVisibility(View.VISIBLE);
            offlineLayout.setVisibility(View.GONE);
        } else {
            hideLoading();
            offlineLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isConnected(activity)) {
                    loadSuggestions();
                    reloadFeed();
                    listView.setVisibility(View.VISIBLE);
                    offlineLayout.setVisibility(View.GONE);
                } else {
                    offlineLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so that the list itself can attach it as a header view.
        headView = inflater.inflate(R.layout.item_following_head_new_style, null, false);

        displayItems.clear();

        // placeholder entries shown in the header until suggestions arrive
        UserProfile headerSuggest = new UserProfile();
        headerSuggest.quota = 4;
        displayItems.add(headerSuggest);

        // One loadingItem object is added three times. With the quota 4 entry, the header starts
        // with four rows until loadSuggestions rebuilds the list.
        UserProfile loadingItem = new UserProfile();
        loadingItem.quota = 6;
        displayItems.add(loadingItem);
        displayItems.add(loadingItem);
        displayItems.add(loadingItem);

        // Binds the placeholder list now, so the header has rows before loadSuggestions answers.
        // If loadRankings fails, these placeholders stay.
        SuggestSectionHolder userViewHolder = new SuggestSectionHolder(headView);
        userViewHolder.setSuggestions(displayItems);

        // Adds the header only if it is not attached and the list has fewer than two headers. The
        // same check in loadSuggestions and onResume keeps repeated binds from adding it again.
        if (headView.getParent() == null && listView.getHeaderViewsCount() < 2) {
            listView.addHeaderView(headView);
        }
        initialized = true;
    }

    private boolean isLiked(long id) {
        // A record counts as liked when its id is in the current profile's followedIds set.
        return AppConfig.getCurrentProfile().followedIds.contains(id);
    }

    /**
     * Returns true at most once per calendar day and records the time when it does. For example, a
     * stored 0 (never shown) is before today's start, so it stores the current seconds and returns
     * true. A second call that day finds the stored value at or after todayStart and returns
     * false.
     */
    private boolean shouldShowSuggest() {
        long curDateTime = (System.currentTimeMillis() / 1000);
        long start = AppPreferences.getLongPref(requireContext(), "time_show_suggest", 0);
        long todayStart = AppConfig.getStartOfDaySeconds();
        if (start < todayStart) {
            AppPreferences.putLongPref(requireContext(), "time_show_suggest", curDateTime);
            return true;
        }
        return false;
    }

    private void stopRefresh() {
        // Ends both the pull-down refresh and the footer load-more indicators.
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    private void updateLocation() {
        // Needs gpsTracker to be non-null, which holds because only requestLocation and the
        // permission callback call it, after the tracker is created. Country code and name are
        // looked up from the same coordinates.
        if (gpsTracker.isLocationEnabled()) {
            LocationInfo location = new LocationInfo();
            location.latitude = gpsTracker.getLatitude();
            location.longitude = gpsTracker.getLongitude();
            location.countryCode = gpsTracker.getCountryCode2(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            location.countryName = gpsTracker.getCountryName2(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            AppConfig.getCurrentProfile().setLocation(location);
        } else {
            // When location services are off, the settings dialog is shown and the profile keeps
            // its old location.
            gpsTracker.showSettingsDialog();
        }
    }

    /**
     * On success, rebuilds displayItems in this order: a quota 4 entry, up to two shuffled
     * suggestions, one randomly chosen top user, then the shuffled pool. For example, with 4
     * suggestions, 3 top and 2 random users, the list starts with the header entry, 2 suggestions
     * and 1 top user. The pool then holds 2 + 2 + 2 = 6 entries, or 7 with the boost entry, giving
     * 10 or 11 in all. On error, nothing changes.
     */
    private void loadSuggestions() {
        if (NetworkUtils.isConnected(activity)) {
            ServerApi2.loadRankings(requireActivity(), new ServerApi2.PairListCallback<UserProfile>() {
                @Override
                public void onPairListLoaded(ArrayList<UserProfile> top, ArrayList<UserProfile> random, String error) {
                    if (error == null) {
                        displayItems.clear();
                        otherItems.clear();

                        UserProfile headerSuggest = new UserProfile();
                        headerSuggest.quota = 4;
                        displayItems.add(headerSuggest);

                        UserProfile boostItem = new UserProfile();
                        boostItem.quota = 5;

                        suggestions = new ArrayList<>();
                        for (UserProfile friend : AppConfig.getCurrentProfile().selectedItems) {
                            if (!AppConfig.getCurrentProfile().isInJoinedList(friend)) {
                                suggestions.add(friend);
                            }
                        }
                        int numSuggestions = 0;
                        if (suggestions.size() > 0) {
                            Collections.shuffle(suggestions);
                            // At most five suggestions are used: indexes 0 and 1 go straight into
                            // the header and 2 to 4 go into the pool. Any beyond five are dropped.
                            numSuggestions = Math.min(suggestions.size(), 5);
                            for (int i = 0; i < numSuggestions; i++) {
                                if (i == 0 || i == 1) {
                                    displayItems.add(suggestions.get(i));
                                } else {
                                    otherItems.add(suggestions.get(i));
                                }
                            }
                        }

                        if (top.size() > 0) {

                            // Exactly one top user, chosen at random, is placed directly; the rest
                            // join the pool. Each top user's quota and followedByMe are
                            // overwritten on the returned objects.
                            int topIndex = new Random().nextInt(top.size());

                            for (int i = 0; i < top.size(); i++) {
                                UserProfile friend = top.get(i);
                                friend.quota = 0;
                                friend.followedByMe = AppConfig.getCurrentProfile().joinedUserIds.contains(friend.getId());
                                if (i == topIndex) {
                                    displayItems.add(friend);
                                } else {
                                    otherItems.add(friend);
                                }
                            }
                        }
                        if (random.size() > 0) {
                            for (int i = 0; i < random.size(); i++) {
                                UserProfile friend = random.get(i);
                                // Random users get quota 3 and always go to the pool.
                                friend.quota = 3;
                                friend.followedByMe = AppConfig.getCurrentProfile().joinedUserIds.contains(friend.getId());
                                otherItems.add(friend);
                            }
                        }
                        Collections.shuffle(otherItems);

                        // The order of the && matters: shouldShowSuggest runs, and records today,
                        // only when the pool has more than 3 entries and the user is not VIP.
                        // Inserting after the shuffle keeps boostItem at the third pool slot.
                        if (otherItems.size() > 3 && !AppConfig.getCurrentProfile().isVipUser() && shouldShowSuggest()) {
                            otherItems.add(2, boostItem);
                        }

                        // The pool follows the directly placed entries, so the picked users always
                        // lead the header.
                        displayItems.addAll(otherItems);

                        SuggestSectionHolder userViewHolder = new SuggestSectionHolder(headView);
                        userViewHolder.setSuggestions(displayItems);

                        if (headView.getParent() == null && listView.getHeaderViewsCount() < 2) {
                            listView.addHeaderView(headView);
                        }
                    }
                }
            });
        } else {
            ToastHelper.showSuccessToast(activity, getResources().getString(R.string.internet_offline));
        }
    }


    /**
     * Resets offset and enables load-more before asking for the first page; loadFeed's result then
     * sets load-more from hasMore.
     */
    public void reloadFeed() {
        offset = 0;
        if (NetworkUtils.isConnected(activity)) {
            listView.setVisibility(View.VISIBLE);
            listView.setPullLoadEnable(true);
            offlineLayout.setVisibility(View.GONE);
            loadFeed(null);
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            ToastHelper.showSuccessToast(mainActivity, mainActivity.getString(R.string.message_network_error));
        }

    }

    @Override
    public void onRefresh() {
        // Clears the list's remembered last position before reloading both the header and the
        // feed.
        listView.resetLastItemPosition();
        loadSuggestions();
        reloadFeed();
    }

    @Override
    public void onUserClick2(UserProfile profile) {
        // Opening a profile is skipped when the id matches the current user.
        if (profile.getId() != AppConfig.getCurrentProfile().user.getId()) {
            ActivityFragmentCarrier.openUserProfile(mainActivity, profile);
        }
    }

    @Override
    public void onLoadMore() {
        // With no page loaded yet, or an empty last page, no feed request is made.
        if (feedItems != null && feedItems.size() != 0) {
            loadFeed(feedItems.lastElement());
        }
        if (displayItems.size() == 0) {
            loadSuggestions();
        }
    }

    @Override
    public void onItemClick(TransferItem item) {
        // type 2 entries hold a user: open that profile unless it is the current user
        if (item.getType() == 2 &&
                ((UserProfile) item.getFile().entry).getId() != AppConfig.getCurrentProfile().user.getId()) {
            ActivityFragmentCarrier.openUserProfile(mainActivity, (UserProfile) item.getFile().entry);
        }
    }

    @Override
    public void onClick(View view) {
        // imgBack adds a FindFriendsFragment as a new tab and switches to it as the last page.
        // imgDone shows the search child of the switcher and puts the panel in search mode 1.
        switch (view.getId()) {
            case R.id.imgBack:
                newPage = new FindFriendsFragment();
                tabsAdapter.addTab(newPage);
                fragmentSwitcher.setCurrentItem(tabsAdapter.getCount() - 1);
                break;

            case R.id.imgDone:
                viewSwitcher.showNext();
                panel.setSearchMode(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // The isRegistered guard avoids registering twice; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // rootView is reused when the view is recreated, so initViews and requestLocation run once
        // per fragment instance. The login observer is added on every call and is tied to the view
        // lifecycle.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_new_feed, container, false);
            initViews(rootView);
            requestLocation();
        }
        BaseApplication.getInstance().loginState.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loggedIn) {
                if(loggedIn != null && loggedIn) {
                    if(adapter != null) {
                        adapter.refresh();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(ValueHolder e) {
        // רענון view in listview
        if (e.number == 120) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while the fragment is paused; nothing in this class restarts
        // them.
        if (gpsTracker != null) gpsTracker.stopUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Handles the result when either the request code is 2710 or the first permission is
        // coarse location; other results go to super. The granted path repeats requestLocation's
        // fix request plus the one-second fallback.
        if (requestCode == 2710 || (permissions != null && permissions.length > 0 && permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION))) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (gpsTracker != null) {
                    gpsTracker.requestLocation(new StatusCallback() {
                        @Override
                        public void onStatus(int status, String errorMessage) {
                            try {
                                updateLocation();
                            } catch (Throwable ex) {

                            }

                        }
                    });
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateLocation();
                    }
                }, 1000);
            } else {
                Toast.makeText(activity, "Permission was not granted ", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // For each header entry whose displayed follow state differs from the profile, the flag is
        // flipped and followers is adjusted by one. For example, an entry with followers 10 and
        // followedByMe false that is now joined becomes true and 11. For VIP users, only the last
        // quota 5 entry is removed.
        if (initialized) {
            int removeIndex = -1;
            if (displayItems.size() > 0) {
                for (int i = 0; i < displayItems.size(); i++) {
                    UserProfile friend = displayItems.get(i);
                    boolean isFollowing = AppConfig.getCurrentProfile().isInJoinedList(friend);
                    if (friend.followedByMe != isFollowing) {
                        friend.followedByMe = isFollowing;
                        friend.followers += friend.followedByMe ? 1 : -1;
                    }
                    if (AppConfig.getCurrentProfile().isVipUser() && friend.quota == 5) {
                        removeIndex = i;
                    }
                }
            }
            if (removeIndex >= 0) {
                displayItems.remove(removeIndex);
            }

            // Rebinds the header with the updated list and redraws the feed, so follow changes
            // made elsewhere show up.
            SuggestSectionHolder userViewHolder = new SuggestSectionHolder(headView);
            userViewHolder.setSuggestions(displayItems);
            if (headView.getParent() == null && listView.getHeaderViewsCount() < 2) {
                listView.addHeaderView(headView);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated: ");
        super.onViewCreated(view, savedInstanceState);

        // tvTitle, imgBack and imgDone are toolbar views provided by BaseFragment. The search
        // button stays hidden, so the imgDone click path is not reachable from here.
        tvTitle.setAllCaps(true);
        setTitle("Feed");

        imgBack.setImageDrawable(getResources().getDrawable(R.drawable.findfriend));
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);

        imgDone.setImageDrawable(getResources().getDrawable(R.drawable.search));
        imgDone.setVisibility(View.GONE);
        imgDone.setOnClickListener(this);
    }

    @Override
    public void onUserClick(UserProfile user) {
        if (user.getId() != AppConfig.getCurrentProfile().user.getId()) {
            ActivityFragmentCarrier.openUserProfile(mainActivity, user);
        }
    }
    @Subscribe
    public void onEvent(AdLoadedEvent event) {
        // A loaded ad refreshes the adapter so that it can place the ad in the list.
        if (adapter != null) {
            adapter.refresh();
        }
    }
}
