/*
 * Shows a paged, pull-to-refresh list of records through a FeedAdapter, from the popular request
 * when fragment_type is 1 or fetchRecords when it is 3. The first load starts in initViews if the
 * tab is already visible, else in setMenuVisibility the first time it becomes visible. loadPage
 * requests from offset, clears the adapter when offset is 0, wraps each Record in a TransferItem
 * and advances offset by 20. Pull-to-refresh restarts at 0 and load-more asks for the current
 * offset after a delay. EventBus events, received only between onStart and onStop, trigger
 * reloads, redraws or ad refreshes.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.ads.AdLoadedEvent;
import app.avatar2.TransferItem;
import app.event.StringHolder;
import app.event.ValueHolder;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;
import app.util.LoadingDialog;
import app.util.LogUtils;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.UserNameSpans;

import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PopularFragment extends Fragment implements PullAndLoadListview.ListViewListener, FeedAdapter.OnProfileClickListener,
		UserNameSpans.UserSelectListener {

	public static final String TAG = PopularFragment.class.getSimpleName();
	private PullAndLoadListview listView;
	private FeedAdapter adapter;
	private LoadingDialog loadingDialog;
	private Context context;
	private MainActivity mainActivity;
	private Button refreshButton;
	private RelativeLayout offlineLayout;
	private FragmentTabsAdapter pageController;
	private FragmentSwitcher fragmentSwitcher;
	
	/**
	 * Only 1 and 3 are handled in loadPage; any other value loads nothing and leaves the list
	 * empty.
	 */
	private int fragmentType = 1;
	/**
	 * Start of the next page; reset to 0 by refresh and language events, raised by 20 after each
	 * non-empty page, e.g. 40 after two pages.
	 */
	private long offset = 0;

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * getArguments is dereferenced without a check, so the fragment needs arguments; mainActivity
	 * is set in onAttach only when the host is MainActivity.
	 */
	private void initViews(View parentView) {
		Bundle args = getArguments();
		fragmentType = args.getInt("fragment_type", 1);

		loadingDialog = new LoadingDialog(mainActivity);

		listView = parentView.findViewById(R.id.pullloadlistview);
		adapter = new FeedAdapter(getActivity(), this);
		adapter.setOnProfileClickListener(this);

		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setListViewListener(this);
		listView.setAdapter(adapter);
		offlineLayout = parentView.findViewById(R.id.rlOffline);
		if (NetworkUtils.isNetworkAvailable(context)) {
			// Loads right away only if the tab was already marked visible; otherwise
			// setMenuVisibility starts the first load.
			if (visibleFlag) {
				listView.setPullLoadEnable(true);
				loadPage(offset);
				listView.setVisibility(View.VISIBLE);
				offlineLayout.setVisibility(View.GONE);
			}
		} else {
			listView.setPullLoadEnable(false);
			dismissLoading();
			offlineLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		refreshButton = parentView.findViewById(R.id.btRefresh);
		// Retry shows the loading dialog and loads from the current offset, or keeps the offline
		// layout if the network is still down.
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				if (NetworkUtils.isNetworkAvailable(context)) {
					loadPage(offset);
					listView.setVisibility(View.VISIBLE);
					offlineLayout.setVisibility(View.GONE);
				} else {
					dismissLoading();
					offlineLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
		});
		
		// Tied to the view lifecycle; each switch to logged in refreshes the ad rows.
		BaseApplication.getInstance().loginState.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean loggedIn) {
				if (loggedIn != null && loggedIn) {
					adapter.refreshAds();
				}
			}
		});
	}

	private boolean isLiked(long songId) {
		// Liked state comes from the current profile's followedIds set, checked by record id.
		return AppConfig.getCurrentProfile().followedIds.contains(songId);
	}

	private void stopListRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	private void showLoading() {
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			// showNewLoading returns the dialog that is kept, so later dismiss calls reach the one
			// on screen.
			loadingDialog = loadingDialog.showNewLoading(false);
		}
	}

	public void loadPage(long offset) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			listView.setVisibility(View.VISIBLE);
			offlineLayout.setVisibility(View.GONE);
			if (fragmentType == 1) {
				ServerApi2.requestPopular(requireActivity(), offset, new ServerApi2.RecordListCallback() {
					@Override
					public void onResult(Vector<Record> newRecords, long length, boolean hasMore, String errorMessage) {
						// Error text is toasted; a null list changes nothing; an empty list
						// disables load-more; otherwise load-more follows hasMore.
						if (errorMessage == null) {
							if (newRecords != null) {
								if (newRecords.size() != 0) {
									listView.setPullLoadEnable(hasMore);
									// The field is checked, not the parameter; every shown caller
									// passes the field, so a first page replaces the list and
									// later pages append.
									if (PopularFragment.this.offset == 0) {
										adapter.clearItems();
									}

									Vector<TransferItem> items = new Vector<TransferItem>();
									for (int i = 0; i < newRecords.size(); i++) {
										TransferItem item = new TransferItem();
										Record record = newRecords.elementAt(i);
										item.setDetail(record);
										// Each row carries the like count as its size and the
										// liked state as its active flag.
										item.setSize(record.likeCount);
										item.setActive(isLiked(record.getId()));
										items.add(item);
									}

									adapter.addItems(items);
									// The step is fixed at 20 whatever the page held, e.g. a page
									// of 15 records still moves offset from 0 to 20.
									PopularFragment.this.offset += 20;

								} else {
									listView.setPullLoadEnable(false);

								}
							}
						} else {
							ToastHelper.showSuccessToast(getActivity(), errorMessage);
						}

						// Runs on every callback path so the dialog and the pull indicators always
						// stop.
						dismissLoading();
						stopListRefresh();
					}
				});
			} else if (fragmentType == 3) {				
				// Same processing as the popular branch, against a different request.
				ServerApi2.fetchRecords(requireActivity(), offset, new ServerApi2.RecordListCallback() {
					@Override
					public void onResult(Vector<Record> newRecords, long length, boolean hasMore, String errorMessage) {
						if (errorMessage == null) {
							if (newRecords != null) {
								if (newRecords.size() != 0) {
									listView.setPullLoadEnable(hasMore);
									if (PopularFragment.this.offset == 0) {
										adapter.clearItems();
									}

									Vector<TransferItem> items = new Vector<>();
									for (int i = 0; i < newRecords.size(); i++) {
										TransferItem item = new TransferItem();
										Record record = newRecords.elementAt(i);
										item.setDetail(record);
										item.setSize(record.likeCount);
										item.setActive(isLiked(record.getId()));
										items.add(item);
									}

									adapter.addItems(items);
									PopularFragment.this.offset += 20;

								} else {
									listView.setPullLoadEnable(false);

								}
							}
						} else {
							ToastHelper.showSuccessToast(getActivity(), errorMessage);
						}

						dismissLoading();
						stopListRefresh();
					}
				});
			}
		} else {
			offlineLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			ToastHelper.showSuccessToast(mainActivity, mainActivity.getString(R.string.message_network_error));
		}
	}

	@Override
	public void onRefresh() {
		// After 100 ms the offset and the list's last item position are reset, then the first page
		// is requested.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				offset = 0;
				listView.resetLastItemPosition();
				loadPage(offset);

			}
		}, 100);
	}

	@Override
	public void onProfileClick(UserProfile profile) {
		// Taps on the user's own profile do nothing here.
		if (profile.getId() != AppConfig.getCurrentProfile().user.getId()) {
			ActivityFragmentCarrier.showUserProfile(mainActivity, profile);
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more waits 2000 ms and skips the request if the fragment is no longer added.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Load-more waits 2000 ms before requesting the next offset, unless the fragment has
				// left its activity meanwhile.
				if (isAdded()) {
					loadPage(offset);
				}
			}
		}, 2000);
	}

	@Override
	public void onAttach(Context _context) {
		super.onAttach(_context);

		context = _context;
		if (_context instanceof MainActivity) {
			mainActivity = (MainActivity) _context;
			pageController = mainActivity.getPagerAdapter();
			fragmentSwitcher = mainActivity.getFragmentSwitcher();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
	}

	/**
	 * The view is inflated and initViews run once per fragment instance; later onCreateView calls
	 * return the same view with its list, adapter and listeners.
	 */
	private View cachedView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(cachedView == null){
			cachedView = inflater.inflate(R.layout.fragment_popular, null);
			initViews(cachedView);
		}
		return cachedView;
	}

	@Subscribe
	public void onEvent(StringHolder _language) {
		LogUtils.debugLog(TAG, "OnChangedLanguageEvent");
		offset = 0;
		// Reloads from 0 with load-more re-enabled; the old rows are cleared when the first page
		// arrives.
		listView.setPullLoadEnable(true);
		loadPage(offset);
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtils.captureStackTrace();
		// Registering here and unregistering in onStop keeps EventBus calls to the started period.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtils.captureStackTrace();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * visibleFlag mirrors the last menu visibility; loadedFlag makes setMenuVisibility start the
	 * first load only once.
	 */
	boolean visibleFlag = false;
	boolean loadedFlag = false;

	@Override
	public void setMenuVisibility(boolean _menuVisible) {
		super.setMenuVisibility(_menuVisible);
		visibleFlag = _menuVisible;

		// Load the first page the first time the tab becomes visible
		if (visibleFlag && !loadedFlag && adapter != null) {
			loadedFlag = true;

			if (NetworkUtils.isNetworkAvailable(context)) {
				listView.setPullLoadEnable(true);
				loadPage(offset);
				listView.setVisibility(View.VISIBLE);
				offlineLayout.setVisibility(View.GONE);
			} else {
				dismissLoading();
				offlineLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);

			}

		}
	}

	@Override
	public void onUserClick(UserProfile user) {
		if (user.getId() != AppConfig.getCurrentProfile().user.getId()) {
			ActivityFragmentCarrier.showUserProfile(mainActivity, user);
		} else {
			// Tapping one's own name calls MainActivity.onSettingsChanged instead of opening a
			// profile.
			MainActivity.getInstance().onSettingsChanged();
		}
	}

	@Subscribe
	public void onEvent(ValueHolder event) {
		// This event retries a load only when the offline layout is showing and a first load was
		// already attempted.
		if (event.number == 4 && event.asInt() == 1) {
			if (offlineLayout.getVisibility() == View.VISIBLE && loadedFlag) {
				if (NetworkUtils.isNetworkAvailable(context)) {
					loadPage(offset);
					listView.setVisibility(View.VISIBLE);
					offlineLayout.setVisibility(View.GONE);
				} else {
					dismissLoading();
					offlineLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
		} else if (event.number == 26){
			adapter.notifyDataSetChanged();
		} else if (event.number == 118){
			adapter.notifyDataSetChanged();
		} else if (event.number == 120){
			adapter.notifyDataSetChanged();
		}
	}

	@Subscribe
	public void onEvent(AdLoadedEvent event) {
		// A loaded ad refreshes ad rows in the adapter.
		adapter.refreshAds();
	}

}
