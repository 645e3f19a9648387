/*
 * Runs a find-friends screen with two paged grids held in a ViewSwitcher: a friends list topped by
 * a header row of shortcuts, and a user search driven by the keyboard's search action. Each grid
 * has its own FindFriendsAdapter, page offset, more flag, loading flag and request id. Scrolling
 * to the last row calls onLoadMore, which continues whichever grid is showing. Every request
 * captures the current request id, and its callback drops the response if a refresh or a new query
 * has bumped the id since. Pages become type 2 UserItem rows, with a header row before the first
 * friends page and a footer row while more may follow. When no network is available at view
 * creation, an offline layout with a retry button is shown instead.
 */
package findfriend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.util.KeyboardUtils;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;

import app.friends.AccountSelectListener;
import app.friends.FindFriendsFragment2;
import app.friends.UserItem;

import app.model2.BaseModel;
import app.model2.LocationInfo;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.nearby.NearbyFragment;

import app.system.AppUtils;

import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FindFriendsFragment extends BaseFragment implements PullAndLoadListview.ListViewListener, View.OnClickListener,  AdapterView.OnItemClickListener, AccountSelectListener, FindFriendsAdapter.HeaderClickListener {
    /**
     * Page size assumed by both lists. Each page received moves its offset up by 20, and a search
     * page shorter than 20 is taken as the last one.
     */
    private static final int MAX_PER_PAGE = 20;
    /**
     * Set only in onAttach when the host is a MainActivity; requests, toasts and network checks
     * all go through it.
     */
    private MainActivity mainActivity;
    private LoadingDialog requestHelper;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView friendsRecycler;

    private LinearLayout noResultLayout;
    private FindFriendsAdapter friendsAdapter;
    private FindFriendsAdapter searchAdapter;

    private EditText searchEdit;
    /**
     * Offset of the next page to request for each list. Both are reset to 0 for a refresh or a new
     * query, and loadFriends treats 0 as the first page.
     */
    private int friendsPageOffset = 0;
    private int searchPageOffset = 0;
    private FragmentSwitcher tabSwitcher; // FragmentSwitcher
    private FragmentTabsAdapter pagerAdapter; // FragmentTabsAdapter
    private LinearLayout searchButton;
    private String searchKeyword = "";
    private ViewSwitcher viewSwitcher;
    private LinearLayout friendsContainer;
    private LinearLayout searchContainer;
    private ImageView clearTextButton;
    private TextView cancelSearchText;

    private Button retryButton;
    private TextView offlineText;
    private View rootView = null;
    private RecyclerView searchRecycler;

    /**
     * Server-reported more flags that gate scroll-triggered loading for each list.
     */
    private boolean hasMoreFriends = true;
    private boolean hasMoreSearch = true;
    /**
     * True while a request is in flight for that list. Each flag is set just before its request
     * and cleared when a response with the current id arrives.
     */
    private boolean loadingFriends = false;
    private boolean loadingSearch = false;
    /**
     * Bumped to invalidate in-flight requests: each callback compares its captured id with the
     * current one and ignores the response if they differ.
     */
    private int searchRequestId = 0;
    private int friendsRequestId = 0;

    boolean searchOpened = false;

    /**
     * Fetches one search page for keyword at offset. For a first page it shows the loading dialog,
     * and it returns at once while another search is in flight. The keyword is normalized and
     * trimmed before it is sent.
     */
    private void searchUsers(String keyword, final int offset){
        if (offset == 0) {
            showLoading();
        }
        if (loadingSearch) return;

        if (NetworkUtils.isNetworkAvailable(this.mainActivity)){
            try {
                // If normalization throws, the keyword is sent as typed, because the throwable is
                // swallowed.
                keyword = AppUtils.normalizeVietnamese(keyword);
            }catch (Throwable t){

            }

            String searchWords = keyword.trim();
            this.loadingSearch = true;
            // Captured so the callback can tell whether this query is still the current one.
            final int requestId = searchRequestId;
            ServerApi2.searchUsers(requireActivity(), searchWords, offset, new ServerApi2.HistoryCallback() {
                @Override
                public void onFailure(Vector<BaseModel> list, double distance, LocationInfo location, long nextOffset, boolean hasMore, String error) {
                }

                @Override
                public void onListLoaded(Vector<BaseModel> profiles, String key, long nextOffset, boolean more, String error) {
                    // A response for a query that was replaced by a newer one is ignored.
                    // Otherwise the flag is cleared first, so any response, including an error,
                    // allows the next request.
                    if (requestId != searchRequestId) return;
                    loadingSearch = false;
                    // A non-null error is text from the server. It is shown as a toast and
                    // the list is left untouched.
                    if (error == null) {
                        hasMoreSearch = more;
                        // The footer is removed before the page is appended, so new rows never
                        // land after it.
                        searchAdapter.setShowLoadMore(false);
                        if (profiles != null) {
                            if (profiles.size() == 0) {
                                // Only an empty first page shows the no-results layout; an empty
                                // later page leaves the list as it is.
                                if (offset == 0) {
                                    noResultLayout.setVisibility(View.VISIBLE);
                                }
                                searchAdapter.setShowLoadMore(false);
                            } else {
                                if (offset == 0) {
                                    noResultLayout.setVisibility(View.GONE);
                                }
                                List<UserItem> pageItems = new ArrayList();
                                for (int index = 0; index < profiles.size(); index++) {
                                    UserProfile user = (UserProfile) profiles.elementAt(index);
                                    UserItem item = new UserItem();
                                    item.setUser(user);
                                    item.setViewType(2);
                                    item.setFollowerCount(user.followers);
                                    pageItems.add(item);
                                }
                                searchAdapter.appendItems(pageItems);
                                // The offset grows by 20 whatever the page's size, for example
                                // from 0 to 20 after the first page.
                                searchPageOffset += MAX_PER_PAGE;
                                // A full page of 20 shows the footer for another fetch, while 12
                                // profiles would hide it. Scroll loading also still needs
                                // hasMoreSearch from the server.
                                if (profiles.size() < MAX_PER_PAGE) {
                                    searchAdapter.setShowLoadMore(false);
                                } else {
                                    searchAdapter.setShowLoadMore(true);
                                }
                            }
                        }
                    } else {
                        ToastHelper.showSuccessToast(mainActivity, error);
                    }
                    // The spinner and dialog are also stopped after an error or a null list.
                    stopRefreshing();
                    hideLoading();
                }
            });
        }else{
            // Offline: no request is sent, the footer is removed and the offline message is shown.
            stopRefreshing();
            searchAdapter.setShowLoadMore(false);
            ToastHelper.showSuccessToast(this.mainActivity, getResources().getString(R.string.internet_offline));
            hideLoading();
        }
    }

    /**
     * Loads one friends page at the given offset. Whether the list is replaced depends on
     * friendsPageOffset, not on offset.
     */
    private void loadFriends(long offset) {
        // A call made while a load is in flight is dropped, not queued. onRefresh clears this flag
        // itself before it reloads.
        if (this.loadingFriends) {
            return;
        }
        if (NetworkUtils.isNetworkAvailable(this.mainActivity)) {
            this.loadingFriends = true;
            final int requestId = friendsRequestId;
            ServerApi2.loadFriends(requireActivity(), offset, new ServerApi2.HistoryCallback() {
                @Override
                public void onFailure(Vector<BaseModel> list, double distance, LocationInfo location, long nextOffset, boolean hasMore, String error) {
                }

                @Override
                public void onListLoaded(Vector<BaseModel> profileList, String key, long nextOffset, boolean more, String error) {
                    // A response replaced by a refresh is ignored. Otherwise the flag is cleared
                    // first, so an error response does not block later loads.
                    if (requestId != friendsRequestId) return;
                    loadingFriends = false;
                    if (error == null) {
                        hasMoreFriends = more;
                        friendsAdapter.setShowLoadMore(false);
                        // A null list changes nothing beyond hiding the footer.
                        if (profileList != null) {
                            if (profileList.size() == 0) {
                                friendsAdapter.setShowLoadMore(false);
                            } else {
                                // On the first page the old rows are cleared and a type 1 header
                                // row goes first, so a refresh rebuilds the header plus the cards.
                                // Later pages append cards only. An empty first page skips this
                                // branch and keeps the old rows.
                                if (friendsPageOffset == 0) {
                                    friendsAdapter.clearItems();
                                }
                                List<UserItem> pageItems = new ArrayList();
                                if (friendsPageOffset == 0) {
                                    pageItems.add(0, new UserItem(1));
                                }
                                for (int index = 0; index < profileList.size(); index++) {
                                    UserProfile user = (UserProfile) profileList.elementAt(index);
                                    UserItem item = new UserItem();
                                    item.setUser(user);
                                    item.setViewType(2);
                                    item.setFollowerCount(user.followers);
                                    pageItems.add(item);
                                }
                                friendsAdapter.appendItems(pageItems);
                                friendsPageOffset += MAX_PER_PAGE;
                                boolean showLoadMore = false;
                                // Unlike search, the footer here follows the server's more flag
                                // rather than the page size.
                                if (more) {
                                    showLoadMore = true;
                                }
                                friendsAdapter.setShowLoadMore(showLoadMore);
                            }
                        }
                    } else {
                        ToastHelper.showSuccessToast(mainActivity, error);
                    }
                    stopRefreshing();
                    hideLoading();
                }
            });
            return;
        }
        // Offline: nothing is requested; the spinner, footer and dialog are reset and the offline
        // message is shown.
        stopRefreshing();
        this.friendsAdapter.setShowLoadMore(false);
        ToastHelper.showSuccessToast(this.mainActivity, getResources().getString(R.string.internet_offline));
        hideLoading();
    }

    /**
     * Wires up the offline layout. Its retry button rebuilds the fragment, so the network is
     * checked again.
     */
    private void setupOfflineView(View view) {
        this.offlineText = view.findViewById(R.id.tvOffline);
        this.offlineText.setSelected(true);
        this.retryButton = view.findViewById(R.id.btRefresh);

        this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        this.imgBack = (ImageView) view.findViewById(R.id.imgBack);
        this.retryButton.setOnClickListener(new RetryClickListener());
    }

    /**
     * Builds the online layout in this order: loading dialog, pull-to-refresh, both grids with
     * their span lookups and scroll loaders, the search field, then both adapters. Finally it
     * schedules the first friends page. The span lookups read the adapter fields only when they
     * are called.
     */
    private void setupOnlineView(View view) {
        this.requestHelper = new LoadingDialog(this.mainActivity);
        this.showLoading();

        this.swipeRefresh = view.findViewById(R.id.swipe_refresh_friend);
        this.swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FindFriendsFragment.this.onRefresh();
            }
        });

        this.noResultLayout = view.findViewById(R.id.lnNoresult);
        this.friendsRecycler = view.findViewById(R.id.rv_find_friend);
        // The column count comes from kGridFindFriendSpan, and the adapter's getSpanSize stretches
        // the header and footer rows across all of those columns.
        final GridLayoutManager friendsLayoutManager = new GridLayoutManager(this.activity, this.activity.getResources().getInteger(R.integer.kGridFindFriendSpan));
        this.friendsRecycler.setLayoutManager(friendsLayoutManager);
        friendsLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return friendsAdapter.getSpanSize(i);
            }
        });
        ((SimpleItemAnimator) this.friendsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        this.friendsRecycler.setHasFixedSize(true);
        this.friendsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires when the last row is visible: with 21 rows and a last visible index of 20,
                // the test 21 <= 21 holds. Repeated scroll events while a page is loading are
                // dropped by loadingFriends.
                if (friendsLayoutManager.getItemCount() <= friendsLayoutManager.findLastVisibleItemPosition() + 1 && hasMoreFriends) {
                    onLoadMore();
                }
            }
        });

        this.friendsContainer = view.findViewById(R.id.lnViewFriends);
        this.searchContainer = view.findViewById(R.id.lnViewSearch);
        this.searchRecycler = view.findViewById(R.id.rv_search_friend);
        final GridLayoutManager searchLayoutManager = new GridLayoutManager(this.activity, this.activity.getResources().getInteger(R.integer.kGridFindFriendSpan));
        searchLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return searchAdapter.getSpanSize(i);
            }
        });
        this.searchRecycler.setLayoutManager(searchLayoutManager);
        ((SimpleItemAnimator) this.searchRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        this.searchRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same trigger for search. onLoadMore sends the request through a 100 ms delay,
                // and searchUsers drops it if a search is still running.
                if (searchLayoutManager.getItemCount() <= searchLayoutManager.findLastVisibleItemPosition() + 1 && hasMoreSearch) {
                    onLoadMore();
                }
            }
        });

        this.viewSwitcher = view.findViewById(R.id.viewswitcher);

        this.searchEdit = view.findViewById(R.id.edtSearch);
        this.searchEdit.setFocusable(true);

        this.cancelSearchText = view.findViewById(R.id.tvcancel);
        this.clearTextButton = view.findViewById(R.id.imgCleartext);


        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows while the field holds any text and hides once it is
                // empty.
                if (s.length() == 0) {
                    clearTextButton.setVisibility(View.GONE);
                } else {
                    clearTextButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled;
                // On the keyboard's search action, a non-empty query starts over. The offset goes
                // to 0, rows are cleared and the request id is bumped, so a late response for the
                // old query is dropped. The loading flag is cleared so the old in-flight request
                // does not block this one. The action is consumed even when the text is empty.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchKeyword = searchEdit.getText().toString();
                    if (!TextUtils.isEmpty(searchKeyword)) {
                        // The query also becomes the hint, so it stays visible once the field is
                        // cleared.
                        searchEdit.setHint(searchKeyword);
                        searchPageOffset = 0;
                        searchAdapter.clearItems();
                        searchRequestId++;
                        loadingSearch = false;
                        searchUsers(searchKeyword, searchPageOffset);
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        this.clearTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also hides this button through the text watcher.
                searchEdit.setText("");
            }
        });
        this.searchButton = view.findViewById(R.id.lnSearch);
        this.searchButton.setOnClickListener(this);

        this.cancelSearchText.setOnClickListener(this);


        // Only the friends adapter gets a header listener, because only the friends list adds a
        // header row.
        this.friendsAdapter = new FindFriendsAdapter(this.mainActivity);
        this.friendsAdapter.setItemListener(this);
        this.friendsAdapter.setHeaderListener(this);


        this.searchAdapter = new FindFriendsAdapter(this.mainActivity);
        this.searchAdapter.setItemListener(this);
        this.searchRecycler.setAdapter(this.searchAdapter);

        this.friendsRecycler.setAdapter(this.friendsAdapter);
        this.friendsPageOffset = 0;
        // The first friends page is requested 100 ms later through this thread's Handler, at
        // offset 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFriends((long) friendsPageOffset);
            }
        }, 100);
    }

    private void stopRefreshing() {
        this.swipeRefresh.setRefreshing(false);
        this.viewSwitcher.getCurrentView();
    }

    /**
     * Pull-to-refresh reloads only the friends list, and only while it is showing. After 100 ms it
     * bumps the request id and clears the loading flag, so any in-flight page is ignored. It then
     * loads from offset 0, which clears the rows and adds the header again.
     */
    @Override
    public void onRefresh() {
        if (this.viewSwitcher.getCurrentView() == this.friendsContainer) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    friendsRequestId++;
                    loadingFriends = false;
                    friendsPageOffset = 0;
                    loadFriends((long) friendsPageOffset);
                }
            }, 100);
        }
    }

    /**
     * Continues whichever list the ViewSwitcher shows, at that list's current offset. The friends
     * list loads at once; the search list loads after 100 ms with the last submitted keyword.
     */
    @Override
    public void onLoadMore() {
        if (this.viewSwitcher.getCurrentView() == this.friendsContainer) {
            System.gc();
            loadFriends((long) this.friendsPageOffset);
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchUsers(searchKeyword, searchPageOffset);
            }
        }, 100);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mainActivity, tabSwitcher and pagerAdapter stay null under any other host.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
            this.tabSwitcher = this.mainActivity.getFragmentSwitcher();
            this.pagerAdapter = this.mainActivity.getPagerAdapter();
        }
    }

    @Override
    public void onClick(View v) {
        // The search entry shows the switcher's next child, focuses the field and opens the
        // keyboard.
        if (v.getId() == R.id.lnSearch) {
            // lnSearch
            this.viewSwitcher.showNext();
            this.searchEdit.requestFocus();
            KeyboardUtils.showKeyboard(this.searchEdit);
            this.searchOpened = true;
        } else if (v.getId() == R.id.tvcancel) {
            // tvcancel
            KeyboardUtils.hideKeyboard(this.searchEdit);
            // Cancel returns to the friends view. Search rows stay in the search adapter, and the
            // last keyword stays as the hint.
            this.viewSwitcher.showPrevious();
            this.searchEdit.setText("");
            this.searchEdit.setHint(this.searchKeyword);
            this.searchOpened = true;
        } else if (v.getId() == R.id.imgBack) {
            // imgBack
            this.mainActivity.showPreviousTab();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is reset first, so the inner null check always passes and a new view is built
        // on every call. The network state at that moment picks the online or offline layout.
        this.rootView = null;
        if (NetworkUtils.isNetworkAvailable(this.mainActivity)) {
            if (this.rootView == null) {
                this.rootView = inflater.inflate(R.layout.fragment_find_friends_v2, null);
                this.setupOnlineView(this.rootView);
            }
        } else {
            this.rootView = inflater.inflate(R.layout.fragment_offline, null);
            this.setupOfflineView(this.rootView);
        }
        return this.rootView;
    }

    /**
     * Positions 1 to 3 open, in turn, nearby users, a FindFriendsFragment2 tab built with 1, or
     * one built with 3; other positions do nothing. Each choice needs network, otherwise an error
     * toast is shown.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        new FindFriendsFragment2();
        if (position == 1) {
            // action: users nearby
            if (NetworkUtils.isNetworkAvailable(this.mainActivity)) {
                ActivityFragmentCarrier.showFragment(activity, new NearbyFragment());
            } else {
                ToastHelper.showSuccessToast(this.mainActivity, getResources().getString(R.string.message_network_error));
            }
        } else if (position == 2) {
            // action: facebook
            if (NetworkUtils.isNetworkAvailable(this.mainActivity)) {
                this.pagerAdapter.addFragment(FindFriendsFragment2.newInstance(1));
                // The new tab is the last page, so count - 1 selects it.
                this.tabSwitcher.setCurrentItem(this.pagerAdapter.getCount() - 1);
            } else {
                ToastHelper.showSuccessToast(this.mainActivity, getResources().getString(R.string.message_network_error));
            }
        } else if (position == 3) {
            if (NetworkUtils.isNetworkAvailable(this.mainActivity)) {
                this.pagerAdapter.addFragment(FindFriendsFragment2.newInstance(3));
                this.tabSwitcher.setCurrentItem(this.pagerAdapter.getCount() - 1);
            } else {
                ToastHelper.showSuccessToast(this.mainActivity, getResources().getString(R.string.message_network_error));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the list on screen: the friends adapter when the friends view is showing,
        // otherwise the search adapter.
        if (this.viewSwitcher != null && this.viewSwitcher.getCurrentView() == this.friendsContainer) {
            if (this.friendsAdapter != null) {
                this.friendsAdapter.notifyDataSetChanged();
                return;
            }
        }
        if (this.searchAdapter != null) {
            this.searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // imgBack clicks arrive in onClick, which calls showPreviousTab.
        this.imgBack.setOnClickListener(this);
        setTitle(getResources().getString(R.string.find_titler));
    }

    // Reloads this fragment by detaching and re-attaching it
    class RetryClickListener implements View.OnClickListener {
        RetryClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Detaching and attaching in one transaction destroys and recreates the view, so
            // onCreateView runs again and checks the network again.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.detach(FindFriendsFragment.this);
            transaction.attach(FindFriendsFragment.this);
            transaction.commit();
        }
    }

    /**
     * Header counterpart of onItemClick, using types 0 to 2 instead of positions 1 to 3; the
     * header holder only sends 0 and 1.
     */
    @Override
    public void onHeaderClick(int type) {
        new FindFriendsFragment2();
        if (type == 0) {
            // action: users nearby
            if (NetworkUtils.isNetworkAvailable(this.mainActivity)) {
                ActivityFragmentCarrier.showFragment(activity, new NearbyFragment());
            } else {
                ToastHelper.showSuccessToast(this.mainActivity, getResources().getString(R.string.message_network_error));
            }
        } else if (type == 1) {
            // action: facebook
            if (NetworkUtils.isNetworkAvailable(this.mainActivity)) {
                this.pagerAdapter.addFragment(FindFriendsFragment2.newInstance(1));
                this.tabSwitcher.setCurrentItem(this.pagerAdapter.getCount() - 1);
            } else {
                ToastHelper.showSuccessToast(this.mainActivity, getResources().getString(R.string.message_network_error));
            }
        } else if (type == 2) {
            if (NetworkUtils.isNetworkAvailable(this.mainActivity)) {
                this.pagerAdapter.addFragment(FindFriendsFragment2.newInstance(3));
                this.tabSwitcher.setCurrentItem(this.pagerAdapter.getCount() - 1);
            } else {
                ToastHelper.showSuccessToast(this.mainActivity, getResources().getString(R.string.message_network_error));
            }
        }
    }

    @Override
    public void onAccountSelected(int position, UserProfile profile) {
        // Taps on the signed-in user's own card are ignored; any other user opens a profile.
        if (!(AppConfig.getCurrentProfile().user.getId() == profile.getId())) {
            ActivityFragmentCarrier.showUserProfile(this.activity, profile);
        }
    }
}
