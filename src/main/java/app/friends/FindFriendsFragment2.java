/*
 * Shows a user's friends from a social login as a list of app accounts, with a search over them on
 * the same screen. onActivityCreated reads the "type" argument; for type 1 it logs in through the
 * FacebookHelper loader, fetches friend identifiers, and fetchAccounts turns them into UserProfile
 * rows via ServerApi2, switching between the content and no-data panels. The search button flips a
 * ViewSwitcher and copies the friend rows into a second adapter, which a TextWatcher bound in
 * onResume filters as the user types. Follow state is read from, and the loaded profiles are
 * written to, the current profile held by AppConfig.
 */
package app.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.auth.AuthHandler;
import app.auth.FbProfile;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.KeyboardUtils;
import app.util.LoadingDialog;
import app.util.ToastHelper;
import login.FacebookHelper;
import login.LoginCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FindFriendsFragment2 extends BaseFragment implements
        View.OnClickListener, PullAndLoadListview.ListViewListener,
        AccountSelectListener {
    private final int pageSize = 10;
    private View rootView = null;
    private LinearLayout friendsPanel,
            searchPanel, noDataPanel, noResultPanel, contentPanel;
    private PullAndLoadListview friendList, searchList;
    private FriendSearchAdapter friendAdapter, searchAdapter;
    private EditText searchInput;
    private ImageView clearButton;
    private ViewSwitcher switcher;
    private LinearLayout searchButton;
    private TextView cancelButton;
    private FacebookHelper loader;
    /**
     * Copied from the "type" argument in onActivityCreated: 1 starts the login-and-load path, 3
     * only sets the other title, and any other value loads nothing.
     */
    private int fragmentType = 0;
    private TextWatcher searchWatcher;

    /**
     * The mode argument is ignored; only the account's id is compared.
     */
    @Override
    public void onAccountSelected(int mode, UserProfile account) {
        // Tapping your own row does nothing; any other account opens through
        // ActivityFragmentCarrier.
        if (AppConfig.getCurrentProfile().user.getId() != account.getId()) {
            ActivityFragmentCarrier.showAccount(activity, account);
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Second step of the load chain, reached only after a successful login: the loader returns
     * friend identifiers, which are passed to fetchAccounts to be resolved into app accounts.
     */
    private void loadFriendsFromServer() {
        loader.loadFriends(new LoginCallback() {
            @Override
            public void onFriendsLoaded(final List<String> list) {
                // fetchAccounts takes a Vector, so the returned List is copied element by element
                // in its original order.
                Vector<String> friendId = new Vector<>();
                for (int i = 0; i < list.size(); i++) {
                    friendId.add(list.get(i));
                }
                // Profiles are requested at UserProfile.LEVEL_TWO; the reply fills the friend
                // list.
                fetchAccounts(friendId, UserProfile.LEVEL_TWO);
            }

            @Override
            public void onError(String message) {
                // A failed friend lookup ends the load: the spinner closes and the no-data panel
                // replaces the content panel.
                dismissLoading();
                noDataPanel.setVisibility(android.view.View.VISIBLE);
                contentPanel.setVisibility(android.view.View.GONE);
                ToastHelper.showSuccessToast(activity, message);
            }
        });
    }

    private void loadGoogleFriends() {
    }

    /**
     * dismissLoading runs inside the callback, once the reply arrives.
     */
    private void fetchAccounts(Vector<String> accountNames, int level) {
        // The reply has three outcomes: an error string (toast plus no-data panel), an empty
        // profile list (no-data panel and load-more disabled), or profiles that become rows. All
        // three then reach refreshLists and dismissLoading.
        ServerApi2.getUsersByIdentifiers(requireActivity(), accountNames, level, new ServerApi2.GiftsCallback() {
            @Override
            public void onGifts(Vector<UserProfile> userProfiles, Vector<String> followerCount, int lastPage, String error) {
                if (error == null) {
                    if (userProfiles.size() != 0) {
                        Log.wtf("VAO", "VAO222");
                        contentPanel.setVisibility(android.view.View.VISIBLE);
                        noDataPanel.setVisibility(android.view.View.GONE);
                        // Tells the pull list how many results this load returned.
                        friendList.setLoadResultCount(userProfiles.size());
                        List<UserItem> items = new ArrayList<UserItem>();
                        for (int i = 0; i < userProfiles.size(); i++) {
                            UserItem item = new UserItem();
                            item.setUser(userProfiles.elementAt(i));
                            item.setFollowerCount(userProfiles.elementAt(i).followers);
                            // A row starts as pending (shown as followed) when its id is already
                            // in the current profile's joinedUserIds.
                            item.setPending(isFollowing(userProfiles.elementAt(i).getId()));
                            items.add(item);
                        }
                        // Rows are appended to what the adapter already holds, not swapped in.
                        friendAdapter.addItems(items);
                        Log.wtf("finishedGetAccounts", userProfiles.size() + "");
                        // After the rows are built, each profile gets quota 1 and a followedByMe
                        // flag taken from the same joinedUserIds set used for the pending state.
                        for (int i = 0; i < userProfiles.size(); i++) {
                            UserProfile u = userProfiles.get(i);
                            u.quota = 1;
                            u.followedByMe = AppConfig.getCurrentProfile().joinedUserIds
                                    .contains(u.getId());
                        }
                        // selectedItems on the shared current profile is replaced by a new list of
                        // exactly the profiles from this reply.
                        ArrayList<UserProfile> u = new ArrayList<>();
                        u.addAll(userProfiles);
                        AppConfig.getCurrentProfile().selectedItems = u;
                    } else {
                        Log.wtf("VAO", "VAO223");
                        contentPanel.setVisibility(android.view.View.GONE);
                        noDataPanel.setVisibility(android.view.View.VISIBLE);
                        friendList.setPullLoadEnable(false);
                    }
                } else {
                    ToastHelper.showSuccessToast(activity, error);
                    contentPanel.setVisibility(android.view.View.GONE);
                    noDataPanel.setVisibility(android.view.View.VISIBLE);
                }
                // Stops the load and refresh indicators on both lists whatever the outcome, then
                // closes the loading dialog.
                refreshLists();
                dismissLoading();
            }
        });
    }

    /**
     * onAttach creates the loader only when the host is a MainActivity, so it is created here if
     * it is still null. A successful login continues into loadFriendsFromServer.
     */
    private void loadFacebookFriends() {
        if (loader == null) {
            loader = new FacebookHelper(activity);
        }
        loader.login(new AuthHandler.LoginListener() {
            @Override
            public void onLoginSuccess(FbProfile profile) {
                loadFriendsFromServer();
            }

            @Override
            public void onLoginCancel() {
                // A cancelled login only closes the spinner; the panels stay as initViews left
                // them (content shown).
                dismissLoading();
            }

            @Override
            public void onLoginError(String message) {
                dismissLoading();
                noDataPanel.setVisibility(android.view.View.VISIBLE);
                contentPanel.setVisibility(android.view.View.GONE);
                ToastHelper.showSuccessToast(activity, message);
            }
        });
    }

    /**
     * Runs from onCreateView, before onActivityCreated starts any load, so every panel, list and
     * adapter exists by the time a callback touches them. It also creates the inherited
     * loadingDialog.
     */
    private void initViews(View view) {
        loadingDialog = new LoadingDialog(activity);
        noDataPanel = (LinearLayout) view.findViewById(R.id.lnNoData);
        contentPanel = (LinearLayout) view.findViewById(R.id.lnContent);
        contentPanel.setVisibility(android.view.View.VISIBLE);
        noDataPanel.setVisibility(android.view.View.GONE);
        noResultPanel = (LinearLayout) view.findViewById(R.id.lnNoresult);
        friendList = (PullAndLoadListview) view
                .findViewById(R.id.lvPullandLoad);
        friendsPanel = (LinearLayout) view
                .findViewById(R.id.lnViewFriends);
        searchPanel = (LinearLayout) view
                .findViewById(R.id.lnViewSearch);
        searchList = (PullAndLoadListview) view
                .findViewById(R.id.lvSearchFriend);
        switcher = view.findViewById(R.id.viewswitcher);

        searchInput = view.findViewById(R.id.edtSearch);
        searchInput.setFocusable(true);
        cancelButton = view.findViewById(R.id.tvcancel);
        cancelButton.setOnClickListener(this);
        clearButton = view.findViewById(R.id.imgCleartext);
        searchButton = view.findViewById(R.id.lnSearch);
        searchButton.setOnClickListener(this);

        // Both adapters take this fragment as their callback. The friend adapter backs the main
        // list, and the search adapter is filled only when search opens.
        friendAdapter = new FriendSearchAdapter(activity);
        friendAdapter.setCallback(this);

        searchAdapter = new FriendSearchAdapter(activity);
        searchAdapter.setCallback(this);
        searchList.setAdapter(searchAdapter);
        // The search list is not pullable in either direction and is filtered through its
        // adapter's filter.
        searchList.setPullLoadEnable(false);
        searchList.setPullRefreshEnable(false);
        searchList.setTextFilterEnabled(true);
        searchList.setListViewListener(this);

        // The friend list also disables both pulls; it is filled once by fetchAccounts.
        friendList.setPullLoadEnable(false);
        friendList.setPullRefreshEnable(false);
        friendList.setListViewListener(this);
        friendList.setAdapter(friendAdapter);

    }

    /**
     * Checks the id against the current profile's joinedUserIds; true means the row shows as
     * followed.
     */
    private boolean isFollowing(long uId) {
        return AppConfig.getCurrentProfile().joinedUserIds
                .contains(uId);
    }

    /**
     * The value passed in is stored under "type". onActivityCreated calls getArguments() without a
     * null check, so the fragment must be created here.
     */
    public static FindFriendsFragment2 newInstance(int lang) {
        FindFriendsFragment2 fname = new FindFriendsFragment2();

        Bundle bundle = new Bundle();

        bundle.putInt("type", lang);

        fname.setArguments(bundle);
        return fname;
    }

    /**
     * Stops the load-more and refresh states of both lists, so neither is left showing a spinner
     * after a reply.
     */
    private void refreshLists() {
        friendList.stopLoadMore();
        friendList.stopRefresh();
        searchList.stopLoadMore();
        searchList.stopRefresh();
    }

    /**
     * Called from onResume; the previous TextWatcher is removed before a new one is added, and the
     * two click listeners are replaced.
     */
    private void bindSearchEvents() {
        searchInput.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // s is the full text after this edit. The clear button hides only when the box
                // is empty.
                if (s.length() == 0) {
                    clearButton.setVisibility(android.view.View.GONE);
                } else {
                    clearButton.setVisibility(android.view.View.VISIBLE);
                }
                // Each change, including clearing the field, re-runs the search adapter's filter
                // with the whole current text.
                searchAdapter.getFilter().filter(s);
            }
        };
        searchInput.addTextChangedListener(searchWatcher);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's search key is consumed and does nothing more, because filtering
                // already happens on every keystroke.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides this button and re-filters
                // with an empty query.
                searchInput.setText("");
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must be non-null here; the value picks which loader runs below.
        fragmentType = getArguments().getInt("type");
        setupToolbar();
        // Sets a thread policy that detects disk reads, disk writes and network use on the calling
        // thread; penaltyLog only logs each violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        // Only type 1 starts a real load; type 3 calls loadGoogleFriends, whose body is empty, and
        // other types leave the initial content panel empty.
        if (fragmentType == 1) {
            setTitle(activity.getString(R.string.facebook_friend));
            loadFacebookFriends();
        } else if (fragmentType == 3) {
            setTitle(activity.getString(R.string.google_friend));
            loadGoogleFriends();
        }
        // imgBack comes from the base fragment; its click arrives in onClick under R.id.imgBack.
        imgBack.setOnClickListener(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the loader first, so its login flow can finish. Any request code
        // other than 11 then shows the no-data panel and closes the spinner; code 11 is left to
        // the loader's callbacks.
        loader.onActivityResult2(requestCode, resultCode, data);
        if (requestCode != 11) {
            contentPanel.setVisibility(android.view.View.GONE);
            noDataPanel.setVisibility(android.view.View.VISIBLE);
            dismissLoading();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Builds the loader early when the host is a MainActivity; otherwise loadFacebookFriends
        // creates it on demand.
        if (context instanceof MainActivity) {
            loader = new FacebookHelper((Activity) context);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back clears the search text, which also resets the search filter through the watcher,
        // then returns to the previous tab.
        if (id == R.id.imgBack) {
            searchInput.setText("");
            mainActivity.showPreviousTab();
        } else if (id == R.id.lnSearch) {
            switcher.showNext();
            searchAdapter.addItems(friendAdapter.getItems());
            searchInput.requestFocus();
            searchInput.setFocusable(true);
            KeyboardUtils.showKeyboard(searchInput);
        } else if (id == R.id.tvcancel) {
            // Cancel returns to the friend list and empties the search adapter, but leaves the
            // typed text in place; only the back button clears it.
            switcher.showPrevious();
            searchAdapter.clearItems();
            KeyboardUtils.hideKeyboard(searchInput);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters are not applied
        // against a container.
        rootView = inflater.inflate(R.layout.fragment_find_friends, null);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the search listeners on every resume; bindSearchEvents removes the previous
        // watcher first, so repeated resumes do not stack watchers.
        bindSearchEvents();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
