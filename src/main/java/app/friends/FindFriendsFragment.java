/*
 * Shows a paged list of suggested friends and a second panel for searching users by keyword,
 * switched with a ViewSwitcher. onCreateView inflates the online layout or an offline layout with
 * a refresh button, depending on network state at that moment. Both lists fetch 20 users per page
 * through ServerApi2, wrap each UserProfile in a UserItem and append it to FriendsAdapter or
 * FriendSearchAdapter, with onlineOffset and searchOffset holding the next page. The
 * pull-to-refresh and load-more callbacks of both lists come back here, and the view the switcher
 * currently shows decides which list reloads.
 */
package app.friends;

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

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.nearby.NearbyFragment;
import app.system.AppUtils;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;
import app.util.KeyboardUtils;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.model2.BaseModel;
import app.model2.LocationInfo;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FindFriendsFragment extends BaseFragment implements PullAndLoadListview.ListViewListener, View.OnClickListener,
		AdapterView.OnItemClickListener, AccountSelectListener {


	/**
	 * paging offset of the friends list
	 */
	private int onlineOffset = 0;

	/**
	 * paging offset of the search result list
	 */
	private int searchOffset = 0;

	/**
	 * layout shown when the search has no result
	 */
	private LinearLayout emptyLayout;
	/**
	 * custom list view with pull to refresh and load more function
	 */
	private PullAndLoadListview onlineListView;

	private FriendsAdapter onlineAdapter;
	private LoadingDialog loadingHelper;

	private LinearLayout searchBar;
	private LinearLayout searchPanel;
	private LinearLayout friendsLayout;
	private ViewSwitcher viewSwitcher;
	private PullAndLoadListview searchListView;
	private EditText searchEdit;

	private ImageView clearButton;
	private TextView cancelView;

	private FriendSearchAdapter searchAdapter;

	/**
	 * layout for offline
	 */
	private TextView offlineText;
	private Button refreshButton;


	/**
	 * Last keyword submitted from the keyboard; load-more reuses it, so later pages follow the
	 * submitted search even if the box has since been edited.
	 */
	private String searchKeyword = "";

	private View rootView = null;

	private MainActivity mainActivity;
	private FragmentSwitcher fragmentSwitcher;
	private FragmentTabsAdapter tabsAdapter;
	/**
	 * True while the search panel is shown; onBackPressed uses it to close the panel instead of
	 * leaving the screen.
	 */
	boolean inSearch;


	/**
	 * Requests one page of search results at offset and appends it to searchAdapter. The loading
	 * dialog appears only for the first page. A page shorter than 20 turns off load-more and an
	 * empty first page shows emptyLayout, so 45 matches load pages at 0, 20 and 40, and loading
	 * stops after the third returns 5.
	 */
	private void searchUsers(String key, final int offset){
		if (offset == 0)
			showLoading();
		if (NetworkUtils.isNetworkAvailable(mainActivity)) {
			try {
				// If normalizing throws, the keyword is sent as typed.
				key = AppUtils.normalizeVietnamese(key);
			} catch (Throwable e) {
			}
			ServerApi2.requestPage(requireActivity(), key.trim(), offset, new ServerApi2.HistoryCallback() {
				@Override
				public void onListLoaded(Vector<BaseModel> result, String path, long totalRecords, boolean isSearch, String error) {
					if (error == null) {
						if (result != null) {
							if (result.size() == 0) {
								if (offset == 0) {
									emptyLayout.setVisibility(View.VISIBLE);
								}
								searchListView.setPullLoadEnable(false);
							} else {
								if (offset == 0) {
									emptyLayout.setVisibility(View.GONE);
								}
								// 20 is the page size; only a full page leaves load-more on.
								if (result.size() < 20) {
									searchListView.setPullLoadEnable(false);
								} else {
									searchListView.setPullLoadEnable(true);
								}

								List<UserItem> newItems = new ArrayList<UserItem>();
								for (int i = 0; i < result.size(); i++) {
									UserProfile temp = (UserProfile) result.elementAt(i);
									UserItem userItem = new UserItem();
									userItem.setUser(temp);
									userItem.setViewType(2);
									userItem.setFollowerCount(temp.followers);
									// Pending mirrors whether the current profile already lists
									// this user as joined; FollowTask later updates the same flag.
									userItem.setPending(AppConfig.getCurrentProfile().isInJoinedList(temp));
									newItems.add(userItem);
								}
								searchAdapter.addItems(newItems);
								// Advances by the page size, not by result.size(), so it points 20
								// past the previous page.
								searchOffset = searchOffset + 20;
							}
						}
					} else {
						ToastHelper.showSuccessToast(mainActivity, error);
					}
					// stopLoading picks the list by the view shown when the response arrives.
					stopLoading();
					hideLoading();
				}

				@Override
				public void onFailure(Vector<BaseModel> result, double latitude, LocationInfo longitude, long totalRecords, boolean isSearch, String mode) {
				}
			});
		} else {
			stopLoading();
			ToastHelper.showSuccessToast(mainActivity, getResources().getString(R.string.internet_offline));
			hideLoading();
		}
	}

	/**
	 * Loads one friends page. The argument picks the server page, while the onlineOffset field
	 * decides whether it is a fresh first page: at 0 the adapter is cleared and four header rows
	 * go in front. Callers pass onlineOffset, so both agree.
	 */
	private void loadFriends(long offset) {
		if (NetworkUtils.isNetworkAvailable(mainActivity)) {
			ServerApi2.loadOffsetList(requireActivity(), offset, new ServerApi2.HistoryCallback() {
				@Override
				public void onListLoaded(Vector<BaseModel> result, String path, long totalRecords, boolean hasMore, String error) {
					if (error == null) {
						if (result != null) {
							// An empty page keeps existing rows and only turns off load-more.
							if (result.size() == 0) {
								onlineListView.setPullLoadEnable(false);
							} else {
								if (onlineOffset == 0) {
									onlineAdapter.clear();
								}
								// Unlike search, load-more here follows the server's flag rather
								// than the page length.
								onlineListView.setPullLoadEnable(hasMore);
								List<UserItem> newItems = new ArrayList<UserItem>();
								if (onlineOffset == 0) {
									// Three rows of view type 0 then one of type 1 precede the
									// users; onItemClick reacts to positions 1 to 3, so changing
									// these rows changes what those taps reach.
									newItems.add(0, new UserItem(0));
									newItems.add(1, new UserItem(0));
									newItems.add(2, new UserItem(0));
									newItems.add(3, new UserItem(1));
								}
								for (int i = 0; i < result.size(); i++) {
									UserProfile temp = (UserProfile) result.elementAt(i);
									UserItem userItem = new UserItem();
									userItem.setUser(temp);
									userItem.setViewType(2);
									userItem.setFollowerCount(temp.followers);
									userItem.setPending(AppConfig.getCurrentProfile().isInJoinedList(temp));
									newItems.add(userItem);
								}
								onlineAdapter.addItems(newItems);
								// Grows 0, 20, 40 per page; onRefresh resets it to 0.
								onlineOffset = onlineOffset + 20;
							}
						}
					} else {
						ToastHelper.showSuccessToast(mainActivity, error);
					}
					// Both indicators stop because this can answer either a pull-to-refresh or a
					// load-more.
					onlineListView.stopRefresh();
					onlineListView.stopLoadMore();
					hideLoading();
				}

				@Override
				public void onFailure(Vector<BaseModel> result, double latitude, LocationInfo longitude, long totalRecords, boolean isSearch, String mode) {
				}
			});
		} else {
			onlineListView.stopRefresh();
			onlineListView.stopLoadMore();
			ToastHelper.showSuccessToast(mainActivity, getResources().getString(R.string.internet_offline));
			hideLoading();
		}
	}

	/**
	 *
	 * init view for offline
	 *
	 *
	 */
	private void initOfflineView(View v) {
		offlineText = v.findViewById(R.id.tvOffline);
		offlineText.setSelected(true);
		refreshButton = v.findViewById(R.id.btRefresh);
		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		imgBack = (ImageView) v.findViewById(R.id.imgBack);
		// Detaching and re-attaching rebuilds the view, so onCreateView checks the network again
		// and inflates the online layout if it is back.
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.detach(FindFriendsFragment.this);
				ft.attach(FindFriendsFragment.this);
				ft.commit();
			}
		});
	}

	/**
	 * Wires the search box, sets up both adapters and list views, and schedules the first friends
	 * page. Pull-to-refresh is on only for the friends list; load-more on both stays off until a
	 * page says more exist.
	 */
	private void initOnlineView(View v) {
		loadingHelper = new LoadingDialog(mainActivity);
		// The dialog stays up until the first loadFriends callback calls hideLoading.
		showLoading();
		emptyLayout = v.findViewById(R.id.lnNoresult);
		onlineListView = v.findViewById(R.id.lvPullandLoad);
		onlineListView.setOnItemClickListener(FindFriendsFragment.this);
		friendsLayout = v.findViewById(R.id.lnViewFriends);
		searchPanel = v.findViewById(R.id.lnViewSearch);
		searchListView = v.findViewById(R.id.lvSearchFriend);
		viewSwitcher = v.findViewById(R.id.viewswitcher);

		searchEdit = v.findViewById(R.id.edtSearch);

		searchEdit.setFocusable(true);
		cancelView = v.findViewById(R.id.tvcancel);
		clearButton = v.findViewById(R.id.imgCleartext);

		searchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search; it is consumed even when the
				// text is empty, and then nothing is sent.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchKeyword = searchEdit.getText().toString();
					if (!TextUtils.isEmpty(searchKeyword)) {
						// The hint keeps the last keyword visible after the box is cleared.
						searchEdit.setHint(searchKeyword);
						// A new keyword restarts paging at 0 with an empty list, so results of
						// different keywords never mix.
						searchOffset = 0;
						searchAdapter.clearItems();
						searchUsers(searchKeyword, searchOffset);
					}
					return true;
				}
				return false;
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
		searchBar = v.findViewById(R.id.lnSearch);
		searchListView = v.findViewById(R.id.lvSearchFriend);
		searchListView.setPullLoadEnable(false);
		searchListView.setListViewListener(this);
		searchListView.setPullRefreshEnable(false);
		searchBar.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		// init list for this view
		onlineAdapter = new FriendsAdapter(mainActivity);
		onlineAdapter.setListener(this);
		searchAdapter = new FriendSearchAdapter(mainActivity);
		searchAdapter.setCallback(this);
		searchListView.setAdapter(searchAdapter);
		onlineListView.setPullLoadEnable(false);
		onlineListView.setPullRefreshEnable(true);
		onlineListView.setListViewListener(this);
		onlineListView.setAdapter(onlineAdapter);

		onlineOffset = 0;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadFriends(onlineOffset);
			}
		}, 100);

	}

	/**
	 *
	 * stop loading notification
	 *
	 *
	 */
	private void stopLoading() {
		// Decides by the view currently shown, so a search response arriving after the panel
		// closed stops the friends list indicators instead.
		if (viewSwitcher.getCurrentView() == friendsLayout) {
			onlineListView.stopRefresh();
			onlineListView.stopLoadMore();
		} else {
			searchListView.stopLoadMore();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returning true tells the caller the back press only closed the search panel.
		if (inSearch) {
			KeyboardUtils.hideKeyboard(searchEdit);
			viewSwitcher.showPrevious();
			inSearch = false;
			return true;
		}
		return false;
	}

	@Override
	public void onRefresh() {
		// Only the friends list refreshes; pull-to-refresh is disabled on the search list.
		if (viewSwitcher.getCurrentView() == friendsLayout) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Resetting the offset makes loadFriends clear the adapter and rebuild the
					// header rows.
					onlineOffset = 0;
					onlineListView.resetLastItemPosition();
					loadFriends(onlineOffset);
				}
			}, 100);
		}
	}

	@Override
	public void onLoadMore() {
		// Friends pages are fetched after 1.5 s and search pages after 100 ms, each from its own
		// offset field.
		if (viewSwitcher.getCurrentView() == friendsLayout) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadFriends(onlineOffset);
				}
			}, 1500);
		} else {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					searchUsers(searchKeyword, searchOffset);
				}
			}, 100);
		}
	}



	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// mainActivity and the tab objects are set only under MainActivity; network checks and tab
		// actions below rely on them.
		if (activity instanceof MainActivity) {
			mainActivity = (MainActivity) activity;
			fragmentSwitcher = mainActivity.getFragmentSwitcher();
			tabsAdapter = mainActivity.getPagerAdapter();
		}
	}

	/**
	 *
	 * Handles clicks on the search bar, the cancel button and the back button
	 *
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lnSearch) {
			viewSwitcher.showNext();
			searchEdit.requestFocus();
			KeyboardUtils.showKeyboard(searchEdit);
			inSearch = true;
		} else if (v.getId() == R.id.tvcancel) {
			// Cancel returns to the friends list and empties the box, leaving the last keyword as
			// hint.
			KeyboardUtils.hideKeyboard(searchEdit);
			viewSwitcher.showPrevious();
			searchEdit.setText("");
			searchEdit.setHint(searchKeyword);
			inSearch = false;
		} else if (v.getId() == R.id.imgBack) {
			// Back closes this fragment's tab and returns to the first tab.
			tabsAdapter.removeTab(fragmentSwitcher.getCurrentItem());
			fragmentSwitcher.setCurrentItem(0);
		}
	}

	/**
	 * call when on create view
	 *
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView =null;
		if (NetworkUtils.isNetworkAvailable(mainActivity)) {
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_find_friends, null);
				initOnlineView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.fragment_offline, null);
			initOfflineView(rootView);
		}
		return rootView;
	}

	/**
	 * listener for list item clicked
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FindFriendsFragment2 fragment = new FindFriendsFragment2();
		// Position 1 opens NearbyFragment; 2 and 3 add a FindFriendsFragment2 tab built with 1 or
		// 3 and switch to it as the last tab. Other positions are ignored here.
		if (position == 1) {
			if (NetworkUtils.isNetworkAvailable(mainActivity)) {
				ActivityFragmentCarrier.startFragment(activity, new NearbyFragment());
			} else {
				ToastHelper.showSuccessToast(mainActivity, getResources().getString(R.string.message_network_error));
			}
		} else if (position == 2) {
			if (NetworkUtils.isNetworkAvailable(mainActivity)) {
				tabsAdapter.addTab(FindFriendsFragment2.newInstance(1));
				fragmentSwitcher.setCurrentItem(tabsAdapter.getCount() - 1);
			} else {
				ToastHelper.showSuccessToast(mainActivity, getResources().getString(R.string.message_network_error));
			}
		} else if (position == 3) {
			if (NetworkUtils.isNetworkAvailable(mainActivity)) {
				tabsAdapter.addTab(FindFriendsFragment2.newInstance(3));
				fragmentSwitcher.setCurrentItem(tabsAdapter.getCount() - 1);
			} else {
				ToastHelper.showSuccessToast(mainActivity, getResources().getString(R.string.message_network_error));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 *
	 * call when view create
	 *
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		imgBack.setOnClickListener(this);
		setTitle(getResources().getString(R.string.find_titler));
	}

	@Override
	public void onAccountSelected(int position, UserProfile userProfile) {
		// Tapping the current user's own row does nothing; any other user opens their profile.
		if (AppConfig.getCurrentProfile().user.getId() != userProfile.getId())
			ActivityFragmentCarrier.openUserProfile(activity, userProfile);
	}


}
