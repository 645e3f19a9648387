/*
 * A fragment that shows a paged list of accounts linked to the current profile, plus a second,
 * searchable list; a ViewSwitcher flips between the two. An integer mode, set through configure
 * before the views are built, picks the loader, the search endpoint, the title and whether rows
 * can be selected. Server replies come back through pageCallback and userCallback, which move onto
 * the UI thread and fill the adapters; lastPage is the cursor for the main list, and offset is the
 * cursor for search. In modes 103, 101 and 104, both adapters share the selectedUsers vector,
 * which is handed to selectionListener. In modes 100 and 102, onResume starts a repeating refresh
 * of the online state of visible rows, and onPause stops it.
 */
package app.friends;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import app.chat.FirebaseChatService;
import app.model2.BaseModel;
import app.model2.LocationInfo;
import app.model2.Membership;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.KeyboardUtils;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import findfriend.FindFriendsFragment;

/**
 * Pull/load events, clicks and account selections from both adapters all come back to this one
 * fragment.
 */
public class FriendFinderFragment extends BaseFragment implements
        PullAndLoadListview.ListViewListener, View.OnClickListener , AccountSelectListener {

    private FriendsAdapter friendAdapter;
    private LinearLayout friendsLayout;
    private LinearLayout searchLayout;
    private PullAndLoadListview friendList;
    private PullAndLoadListview searchList;
    private EditText searchInput;
    private LinearLayout searchBar;
    private LinearLayout contentLayout;
    private LinearLayout noDataLayout;
    private FriendSearchAdapter searchAdapter;
    private ViewSwitcher switcher;
    private ImageView clearButton;
    private Button refreshButton;
    private TextView cancelText;
    private LinearLayout noResultLayout;
    private TextView offlineText;
    private TextView noResultText;
    private TextView freeTurnText;
    /**
     * Offset for the next search request. It is reset to 0 for a new search and raised by 20 after
     * each non-empty result page.
     */
    private int offset = 0;
    /**
     * The last submitted search text. onLoadMore reuses it, and cancelling the search shows it as
     * the input hint.
     */
    private String query = "";
    private FindFriendsFragment imageAlbum;
    /**
     * Passed as is to both adapters (inviteData / extraData) in bindViews, so it must be set
     * before the view is created.
     */
    public Object pageKey;
    /**
     * True when onCreateView inflated the offline layout; onViewCreated then skips the done-button
     * setup.
     */
    private boolean offline = false;
    /**
     * Paging cursor for the main list: the last Membership row added by showPage. Null asks for
     * the first page.
     */
    Membership lastPage;

    private View rootView = null;
    /**
     * When positive, it becomes the top margin of the switcher (online) or of the offline view; it
     * is read only in onCreateView.
     */
    public int topOffset = 0;
    int mode;
    AccountsCallback selectionListener;
    /**
     * In selection modes the same vector is given to both adapters, so their selections show up
     * here and in updateFreePostCount.
     */
    private Vector<UserProfile> selectedUsers = new Vector<>();

    /**
     * Non-null only from onResume (modes 100/102) until onPause or the back icon. The refresh
     * methods check it so the cycle ends once it is cleared.
     */
    Handler refreshHandler;
    /**
     * Posted with no delay on resume; after that, refreshVisibleItems posts it again every 60000
     * ms while the handler exists.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItems();
        }
    };

    /**
     * Moves onto the UI thread with runOnUiThread before showPage touches views. Any Throwable
     * from showPage is printed, not rethrown.
     */
    ServerApi2.FeedCallback pageCallback = new ServerApi2.FeedCallback() {
        @Override
        public void onResult(UserProfile user,final Vector<BaseModel> list,final Object key, final boolean next, final String error) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        showPage(list,key,next,error);
                    }
                    catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }
    };

    /**
     * Search replies follow the same path into showSearchResults. onFailure has no body, so it
     * changes nothing on screen.
     */
    ServerApi2.HistoryCallback userCallback = new ServerApi2.HistoryCallback() {

        @Override
        public void  onListLoaded(Vector<BaseModel> list, final String query, final long time, final boolean next, final String error) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        showSearchResults(list,query,time,next,error);
                    }
                    catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }

        @Override
        public void onFailure(Vector<BaseModel> list, double time, LocationInfo loc, long serial, boolean next, String error) {

        }
    };
    /**
     * True while the search layout is shown; onBackPressed uses it to flip back instead of letting
     * the back press through.
     */
    boolean searching = false;


    /**
     * Pages through the friend list for the current mode. Modes 100, 103, 105, 104 and 101
     * continue from the last loaded row in lastPage (null means the first page). Mode 102 passes
     * the number of rows already shown as its offset, or 0 when lastPage is null.
     */
    private void loadFriends() {
        // When there is no connection, no request is sent: the indicators stop and the offline
        // message is toasted.
        if(NetworkUtils.isConnected(activity)) {

            if (mode == 100 || mode == 103 || mode == 105) {
                ServerApi2.loadFollowing(requireActivity(), AppConfig.getCurrentProfile().user, lastPage, pageCallback);
            } else if (mode == 104) {
                ServerApi2.loadFollowers(requireActivity(), AppConfig.getCurrentProfile().user, lastPage, pageCallback);
            } else if (mode == 102) {
                // Example: with a page already loaded and 40 rows in the adapter, the offset is
                // 40. After onRefresh clears lastPage it is 0 again.
                ServerApi2.loadAccountPage(requireActivity(), AppConfig.getCurrentProfile().user, lastPage == null ? 0 : friendAdapter.getItemCount(), pageCallback);
            } else if (mode == 101) {
                ServerApi2.loadFollowers(requireActivity(), AppConfig.getCurrentProfile().user, lastPage, pageCallback);
            }

        }else {
            hideLoading();
            ToastHelper.showSuccessToast(activity, getResources().getString(R.string.internet_offline));
        }
    }

    /**
     * The offline refresh button detaches and reattaches the fragment, so onCreateView runs again
     * and checks the connection once more. tvTitle and imgBack are fields not declared in this
     * class.
     */
    private void bindOfflineViews(View parent) {
        offlineText = parent.findViewById(R.id.tvOffline);
        offlineText.setSelected(true);

        refreshButton = parent.findViewById(R.id.btRefresh);
        tvTitle = (TextView) parent.findViewById(R.id.tvTitle);
        imgBack = (ImageView) parent.findViewById(R.id.imgBack);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Detach and re-attach this fragment so its view is rebuilt
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.detach(FriendFinderFragment.this);
                transaction.attach(FriendFinderFragment.this);
                transaction.commit();
            }
        });
    }

    /**
     * Stops only the indicators of the list the switcher is showing; the main list also ends its
     * pull-refresh state.
     */
    public void hideLoading() {
        dismissLoading();

        if(switcher.getCurrentView() == friendsLayout) {
            friendList.stopRefresh();
            friendList.stopLoadMore();
        }
        else {
            searchList.stopLoadMore();
        }
    }

    /**
     * The dialog is dismissed only when offset is 0. A mode not listed below sends no request and
     * leaves the indicators running.
     */
    private void searchPeople(String query, final int offset) {

        if(offset == 0) dismissLoading();

        if(NetworkUtils.isConnected(activity)) {
            try {
                // If normalization throws, the raw text is kept and still trimmed on the next
                // step.
                query = AppUtils.normalizeVietnamese(query);
            }catch (Throwable ex) {}

            query = query.trim();


            if(mode == 100 || mode == 103 || mode == 105){
                ServerApi2.fetchNearbyUsers(requireActivity(),query , offset, userCallback);

            }else if(mode == 101){
                ServerApi2.fetchNearbyHistory(requireActivity(),query , offset , userCallback);

            }else if(mode == 102){
                ServerApi2.requestPage(requireActivity(), query, offset, userCallback);
            }else if(mode == 104){
                ServerApi2.fetchNearbyHistory(requireActivity(), query, offset, userCallback);

            }
        }
        else {
            hideLoading();
            ToastHelper.showSuccessToast(activity, getResources().getString(R.string.internet_offline));
        }
    }

    /**
     * Gathers the users in the rows on screen and asks the chat service for their states; its
     * callback queues a redraw. Example: if positions 3 through 7 are visible, five rows are
     * checked and null users are skipped.
     */
    void refreshVisibleItems() {
        if(refreshHandler == null) return;

        try
        {
            int i, j;
            i = friendList.getFirstVisiblePosition();
            j = friendList.getLastVisiblePosition();

            Vector users = new Vector<>();
            // getFirstVisiblePosition returns a negative value when nothing is laid out, so
            // nothing is requested then.
            if(i >= 0 && j >= 0) {
                for (; i <= j; i++) {
                    UserProfile user = friendAdapter.getUser(i);

                    if(user != null) users.add(user);
                }

                if(users.size() > 0) {
                    FirebaseChatService.getInstance().loadUserStates(users, new ServerApi2.StatusCallback() {
                        @Override
                        public void onResult(int status, String error) {
                            scheduleRefresh();
                        }
                    });
                }
            }

        }catch (Throwable ex) {
            ex.printStackTrace();
        }


        // This sits outside the try, so the 60-second cycle goes on even after an exception; it
        // stops only when the handler is cleared.
        if(refreshHandler != null) refreshHandler.postDelayed(refreshTask,60000);
    }

    /**
     * key is the page cursor echoed back and must be a Membership or null; any other type throws,
     * and the caller's catch prints it. A null key or a key with id 0 marks the first page and
     * clears the adapter. An empty first page shows the no-data layout; an empty later page only
     * turns off load-more.
     */
    void showPage(Vector<BaseModel> list,Object key,boolean next,String error) {

        hideLoading();

        if(error != null) ToastHelper.showSuccessToast(activity, error);
        else if(list == null) {

        }else {
            Membership mem = (Membership) key;
            if(mem == null || mem.getId() == 0) friendAdapter.clear();

            if(list.size() == 0) {
                if(key == null) {
                    contentLayout.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                }

                friendList.setPullLoadEnable(false);
            }else {
                if(key == null) {
                    noDataLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                }

                friendList.setPullLoadEnable(next);
                List<UserItem> friends = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    Membership item = (Membership) list.elementAt(i);
                    // Written on every row, so after the loop the cursor is the page's final row,
                    // and onLoadMore continues from there.
                    lastPage = item;
                    UserItem uItem = new UserItem();
                    uItem.setUser(item.account);
                    uItem.setViewType(2);
                    uItem.setFollowerCount(item.account.followers);
                    uItem.setPending(AppConfig.getCurrentProfile().isInJoinedList(item.account));
                    friends.add(uItem);
                }
                friendAdapter.addItems(friends);

                // The whole page is sent for a state lookup, and the callback then queues a single
                // coalesced redraw.
                FirebaseChatService.getInstance().loadUserStates(list, new ServerApi2.StatusCallback() {
                    @Override
                    public void onResult(int status, String error) {
                        scheduleRefresh();
                    }
                });
            }
        }
    }

    /**
     * time == 0 marks the first page; only then is the no-result layout switched. Load-more stays
     * on only for a full page of 20. Example: 20 rows turn it on, 13 rows turn it off.
     */
    void showSearchResults(Vector<BaseModel> list,String query,long time,boolean next,String error) {

        if(error != null) ToastHelper.showSuccessToast(activity, error);
        else if(list == null) {

        }else if(list.size() == 0) {
            if(time == 0) noResultLayout.setVisibility(View.VISIBLE);
            searchList.setPullLoadEnable(false);
        }else {
            if(time == 0) noResultLayout.setVisibility(View.GONE);

            if(list.size() < 20) searchList.setPullLoadEnable(false);
            else searchList.setPullLoadEnable(true);

            List<UserItem> users = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                UserProfile item = (UserProfile) list.elementAt(i);
                UserItem uItem = new UserItem();
                uItem.setUser(item);
                uItem.setViewType(2);
                uItem.setFollowerCount(item.followers);
                uItem.setPending(AppConfig.getCurrentProfile().isInJoinedList(item));
                users.add(uItem);
            }
            searchAdapter.addItems(users);
            // The offset grows by the fixed page size of 20, not by how many rows arrived.
            offset += 20;
        }

        // Placed last so the indicators stop on errors and empty pages as well.
        hideLoading();
    }

    /**
     * Compares the number of selected users with the profile's freePostCard count. Example: with 3
     * free cards, 1 selected shows free_post_card_1 with 2, and 5 selected shows free_post_card_2
     * with 2.
     */
    public void updateFreePostCount() {
        int freeCount = AppConfig.getCurrentProfile().user.freePostCard;
        if (selectedUsers.size() == freeCount) {
            freeTurnText.setText(getResources().getString(R.string.free_post_card_0));
        } else if (selectedUsers.size() < freeCount) {
            freeTurnText.setText(String.format(getResources().getString(R.string.free_post_card_1), freeCount - selectedUsers.size()));
        } else {
            freeTurnText.setText(String.format(getResources().getString(R.string.free_post_card_2), (selectedUsers.size() - freeCount)));
        }
    }

    /**
     * Set while a redraw is queued, so bursts of state callbacks lead to a single
     * notifyDataSetChanged.
     */
    boolean refreshPending = false;

    /**
     * Queues at most one redraw, 2000 ms later. Calls made while one is pending, or when the
     * handler is null, do nothing.
     */
    void scheduleRefresh() {
        if(refreshPending) return;

        if(refreshHandler == null) return;
        refreshPending = true;

        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPending = false;
                friendAdapter.notifyDataSetChanged();
            }
        },2000);
    }

    /**
     * Must be called before the view is created, since bindViews and onViewCreated read mode and
     * the callback is used on selection.
     */
    public void configure(int mode,AccountsCallback callback)
    {
        this.mode = mode;
        this.selectionListener = callback;
    }

    /**
     * Returns true only when it closed the search layout, so the host leaves the screen only when
     * no search is open.
     */
    @Override
    public boolean onBackPressed() {
        if(searching) {
            KeyboardUtils.hideKeyboard(searchInput);
            switcher.showPrevious();
            searching = false;
            return true;
        }

        return false;
    }

    /**
     * Resets the cursor; only the main list reloads, because pull-refresh is turned off for the
     * search list.
     */
    @Override
    public void onRefresh() {
        lastPage = null;
        if(switcher.getCurrentView() == friendsLayout) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    friendList.resetLastItemPosition();
                    loadFriends();
                }
            },100);
        }
    }

    /**
     * The main list continues from lastPage after 1500 ms; the search list requests the saved
     * query and offset after 100 ms.
     */
    @Override
    public void onLoadMore() {
        if(switcher.getCurrentView() == friendsLayout) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFriends();
                }
            },1500);
        }
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchPeople(query,offset);
                }
            },100);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The Context is cast to Activity, so the host must be an Activity; runOnUiThread and the
        // toasts use this field.
        this.activity = (Activity) activity;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                // With the handler cleared, the next refreshTask run returns at once and the
                // 60-second cycle ends.
                refreshHandler = null;
                activity.onBackPressed();
                break;
            case R.id.lnSearch:

                switcher.showNext();
                searchInput.requestFocus();
                KeyboardUtils.showKeyboard(searchInput);
                searching = true;
                break;
            case R.id.imgDone:
                // Adds a new FindFriendsFragment page to the tab adapter and jumps to it as the
                // last page.
                imageAlbum = new FindFriendsFragment();
                tabsAdapter.addFragment(imageAlbum);
                fragmentSwitcher.setCurrentItem(tabsAdapter.getCount()-1);
                break;

            case R.id.tvcancel:
                KeyboardUtils.hideKeyboard(searchInput);
                switcher.showPrevious();
                searchInput.setText("");
                // The input is cleared, but the last query stays visible as the hint.
                searchInput.setHint(query);
                friendAdapter.notifyDataSetChanged();
                searching = false;
                break;
            case R.id.tvDone:

                if (selectionListener == null)
                    return;
                // Only the selection modes pass the shared selectedUsers vector itself to the
                // callback.
                if (mode == 103
                        || mode == 101
                        || mode == 104) {
                    selectionListener.onAccountsLoaded(selectedUsers);
                }
        }
    }

    /**
     * The layout is chosen by the connection state at creation time; the offline layout is
     * replaced only when its refresh button rebuilds the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = null;

        if(NetworkUtils.isConnected(activity)) {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_find_friends, null);
                offline = false;}

            if(topOffset > 0) {
                // These casts assume the switcher's parent is a FrameLayout and the offline view's
                // parent is a LinearLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.findViewById(R.id.viewswitcher).getLayoutParams();
                layoutParams.setMargins(0, topOffset, 0, 0);
                rootView.findViewById(R.id.viewswitcher).setLayoutParams(layoutParams);
            }

            bindViews(rootView);
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_offline, null);
            offline=true;
            if(topOffset > 0) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.findViewById(R.id.view_offline).getLayoutParams();
                layoutParams.setMargins(0, topOffset, 0, 0);
                rootView.findViewById(R.id.view_offline).setLayoutParams(layoutParams);
            }
            bindOfflineViews(rootView);

        }

        return rootView;
    }

    /**
     * Removes the pending refreshTask and clears the handler, so later scheduleRefresh calls also
     * stop.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(refreshHandler != null)
        {
            refreshHandler.removeCallbacks(refreshTask);
            refreshHandler = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Only these two modes start the state refresh; they are also the modes where
        // friendAdapter.showStatus is true.
        if(mode == 100 || mode == 102) {
            refreshHandler = new Handler();
            refreshHandler.postDelayed(refreshTask, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgBack.setOnClickListener(this);

        if(mode == 100)
            setTitle(getResources().getString(R.string.profile_following).toUpperCase());
        else if(mode == 102)
            setTitle(getResources().getString(R.string.profile_followers).toUpperCase());
        else if(mode == 101 || mode == 103 || mode == 105)
            setTitle(getResources().getString(R.string.choose_friend));
        else if(mode == 104)
            setTitle(getResources().getString(R.string.choose_friend));

        if(mode == 100 || mode == 102){
            imgDone.setImageDrawable(getResources().getDrawable(R.drawable.findfriend));
            imgDone.setVisibility(View.VISIBLE);
            imgDone.setOnClickListener(this);
        }else {
            imgDone.setVisibility(View.GONE);
        }

        // In modes 103 and 101 the done button starts disabled; onAccountSelected enables it once
        // something is selected.
        if (mode == 103 && !offline) {
            tvDone.setText(getResources().getString(R.string.send));
            tvDone.setVisibility(View.VISIBLE);
            tvDone.setOnClickListener(this);
            tvDone.setEnabled(false);
            freeTurnText.setVisibility(View.VISIBLE);
        }else if (mode == 101 && !offline){
            tvDone.setText(getResources().getString(R.string.action_continue));
            tvDone.setVisibility(View.VISIBLE);
            tvDone.setOnClickListener(this);
            tvDone.setEnabled(false);
            freeTurnText.setVisibility(View.GONE);
        }else if (mode == 104 && !offline){
            tvDone.setVisibility(View.GONE);
            freeTurnText.setVisibility(View.GONE);
        }else if (mode == 105 && !offline){
            tvDone.setVisibility(View.GONE);
            freeTurnText.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the online layout, wires both lists and adapters, and then starts the first page load.
     */
    private void bindViews(View parent) {

        loadingDialog = new LoadingDialog(activity);
        noResultLayout = parent.findViewById(R.id.lnNoresult);
        friendList = parent.findViewById(R.id.lvPullandLoad);
        noDataLayout = parent.findViewById(R.id.lnNoData);
        noResultText = parent.findViewById(R.id.tv_no_result_follow);
        friendsLayout = parent.findViewById(R.id.lnViewFriends);
        searchLayout = parent.findViewById(R.id.lnViewSearch);
        searchList = parent.findViewById(R.id.lvSearchFriend);
        switcher = parent.findViewById(R.id.viewswitcher);
        searchInput = parent.findViewById(R.id.edtSearch);
        searchInput.setFocusable(true);
        cancelText = parent.findViewById(R.id.tvcancel);
        clearButton = parent.findViewById(R.id.imgCleartext);
        freeTurnText = parent.findViewById(R.id.tv_free_turn);

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the input holds text.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Returns true for the search action even when the query is empty, so the key is
                // consumed; only a non-empty query resets paging and sends a request.
                boolean flag = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    query = searchInput.getText().toString();
                    flag = true;
                    if (!TextUtils.isEmpty(query)) {

                        searchInput.setHint(query);
                        offset = 0;
                        searchAdapter.clearItems();
                        searchPeople(query,offset);
                    }
                }
                return flag;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        searchBar = parent.findViewById(R.id.lnSearch);
        // Modes 102 and 100 have no search bar, so the search layout cannot be opened in them.
        if (mode == 102 ||
                mode == 100)
            searchBar.setVisibility(View.GONE);
        if (mode == 102)
            noResultText.setText(R.string.no_follower);
        else
            noResultText.setText(R.string.no_following);
        contentLayout = parent.findViewById(R.id.lnContent);
        searchList = (PullAndLoadListview) parent
                .findViewById(R.id.lvSearchFriend);
        searchList.setPullLoadEnable(false);
        searchList.setListViewListener(this);
        searchList.setPullRefreshEnable(false);
        searchBar.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        // Set adapter
        friendAdapter = new FriendsAdapter(activity);
        friendAdapter.inviteData = pageKey;
        friendAdapter.showStatus = (mode == 100 || mode == 102);
        friendAdapter.setListener(this);

        searchAdapter = new FriendSearchAdapter(activity);
        searchAdapter.setCallback(this);
        searchAdapter.extraData = pageKey;

        // Both adapters get the same selectedUsers vector and the mode, so a selection made in
        // search also shows in the main list.
        if (mode == 103
                || mode == 101
                || mode == 104) {
            friendAdapter.selectMode = true;
            friendAdapter.setSelectedUsers(selectedUsers);
            friendAdapter.setMode(mode);

            searchAdapter.selectionMode = true;
            searchAdapter.setSelectedUsers(selectedUsers);
            searchAdapter.setListType(mode);
        }

        searchList.setAdapter(searchAdapter);

        friendList.setPullLoadEnable(false);
        friendList.setPullRefreshEnable(true);
        friendList.setListViewListener(this);
        friendList.setAdapter(friendAdapter);

        // The first page is requested 100 ms later with a null cursor, which makes showPage clear
        // the adapter.
        Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                dismissLoading();
                lastPage = null;
                loadFriends();
            }
        }, 100);

        updateFreePostCount();
    }

    /**
     * In mode 104, an adapter event with mode 1 replaces the selection with this one user and
     * reports it at once. In the other selection modes it only toggles the done button and updates
     * the free-card text. Outside those modes it reports this one user, unless there is no
     * listener or the user is the current profile's own account.
     */
    @Override
    public void onAccountSelected(int mode, UserProfile user) {

        if (this.mode == 104 && mode == 1) {

            selectedUsers.clear();
            selectedUsers.add(user);
            selectionListener.onAccountsLoaded(selectedUsers);
            return;
        }

        if (this.mode == 103 || this.mode == 101 || this.mode == 104) {
            Log.d("FriendFinder", "onUserClick: ");
            // The adapter has already changed the shared vector, so its size decides whether the
            // done button is enabled.
            if (selectedUsers.size() > 0)
                tvDone.setEnabled(true );
            else tvDone.setEnabled(false );


            updateFreePostCount();
            return;

        }


        if (selectionListener == null)
            return;
        // Selecting your own account is ignored.
        if (AppConfig.getCurrentProfile().user.getId() == user.getId())
            return;
        Vector<UserProfile> mUsers = new Vector<>();
        mUsers.add(user);
        selectionListener.onAccountsLoaded(mUsers);
    }
}
