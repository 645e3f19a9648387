/*
 * Shows one of three paged lists in a pull-to-refresh list view, picked by the type set through
 * setSource: donations received, top fans, or donors for the category set through setCategory.
 * When the network is up, onCreateView inflates the list layout and starts the first load shortly
 * afterwards. Without a network it inflates an offline layout whose refresh button rebuilds the
 * fragment. loadData, onRefresh and onLoadMore share offset as the paging position. Each page is
 * wrapped in FanItems for FanAdapter. Choosing a row passes that user to the AccountsCallback.
 */
package app.gift.list;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;

import app.friends.AccountsCallback;
import app.model2.DonationEntry;
import app.model2.BaseModel;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RankListFragment extends BaseFragment implements View.OnClickListener, PullAndLoadListview.ListViewListener, FanAdapter.OnFanSelectListener
{
	private final String tag = getClass().getSimpleName();
	private View rootView = null;
	private int type; //0=redeem history, 1=top fan, 2=fan
	private RelativeLayout guideLayout;

	private TextView offlineText;
	private Button refreshButton;

	private LinearLayout noDataLayout;
	private TextView noDataText;
	private PullAndLoadListview listView;
	private AccountsCallback listener;
	private FanAdapter adapter;
	/**
	 * Count of rows already loaded, sent to the server as the start of the next page. onRefresh
	 * puts it back to 0.
	 */
	private int offset = 0;
	private BaseModel category;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Kept at attach time because onCreateView needs the activity for its network check before
		// anything else runs.
		this.activity = (Activity) context;
	}

	public void setCategory(final BaseModel entity)
	{
		this.category = entity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Cleared on every call, so a detach/attach from the offline refresh button builds a fresh
		// view and checks the network again.
		rootView = null;
		if (NetworkUtils.isNetworkAvailable(this.activity)) // Check internet is on
		{
			if (rootView == null)
			{
				rootView = inflater.inflate(R.layout.fragment_gift_history, null);
				initOnlineView(rootView);
			}
		}
		else
		{
			rootView = inflater.inflate(R.layout.fragment_offline, null);
			initOfflineView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		imgBack.setOnClickListener(this);
		//set title for the list type
		switch (type)
		{
			case 0:
			{
				setTitle(getResources().getString(R.string.redeem_history).toUpperCase());
				break;
			}
			case 1:
			{
				setTitle(getResources().getString(R.string.top_fan).toUpperCase());
				break;
			}
			case 2:
			{
				setTitle(getResources().getString(R.string.fan).toUpperCase());
				break;
			}
		}
	}

	/**
	 * Call this before the view is created, because initOnlineView and loadData read type.
	 * listener may be null; onSelect checks for that.
	 */
	public void setSource(final int type, final AccountsCallback listener)
	{
		this.type = type;
		this.listener = listener;
	}

	/**
	 * Init view for user when call http to server
	 */
	private void initOnlineView(View view)
	{
		this.loadingDialog = new LoadingDialog(activity);
		this.noDataLayout = view.findViewById(R.id.lnNoData);
		this.noDataText = view.findViewById(R.id.tv_no_data);

		this.listView = view.findViewById(R.id.lvPullandLoad);
		// The top-fan and category lists share the same no-data message.
		switch (type)
		{
			case 0:
				this.noDataText.setText(R.string.no_donated);
				break;
			case 1:
				this.noDataText.setText(R.string.no_top_fan);
				this.noDataText.setText(R.string.no_top_fan);
				break;
			case 2:
				this.noDataText.setText(R.string.no_top_fan);
				break;
		}
		this.adapter = new FanAdapter(this.activity);
		adapter.setOnSelectListener(this);
		// Load-more starts off and is turned on only when a page's result reports hasMore.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setListViewListener(RankListFragment.this);
		listView.setAdapter(adapter);
		// The first page is fetched 100 ms later on the current thread's looper, with offset still
		// 0.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				showLoading();
				loadData();
			}
		}, 100);

		//Show guide view for top fan
		this.guideLayout = view.findViewById(R.id.guide_rank_view);
		// The guide banner shows only for the top-fan list. Tapping it opens the rank guide
		// through onClick.
		if (type == 1)
			this.guideLayout.setVisibility(View.VISIBLE);
		else
			this.guideLayout.setVisibility(View.GONE);
		this.guideLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.guide_rank_view)
			showRankGuide();
		// The back button closes the whole host activity, not just this fragment.
		if (v.getId() == R.id.imgBack)
			activity.finish();
	}

	/**
	 * Init view for user when no network
	 */
	private void initOfflineView(View view)
	{
		this.offlineText = view.findViewById(R.id.tvOffline);
		this.offlineText.setSelected(true);
		this.refreshButton = view.findViewById(R.id.btRefresh);
		this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		this.imgBack = (ImageView) view.findViewById(R.id.imgBack);

		//Reload this fragment when user press button refresh
		this.refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Detaching and reattaching the same fragment runs onCreateView again, which
				// repeats the network check.
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.detach(RankListFragment.this);
				ft.attach(RankListFragment.this);
				ft.commit();
			}
		});
	}

	@Override
	public void onRefresh()
	{
		//reset offset to 0 and reload all data
		this.offset = 0;
		this.listView.resetLastItemPosition();
		loadData();
	}

	@Override
	public void onSelect(UserProfile account)
	{
		// Taps on the current user's own row, or taps with no listener, are ignored. One user is
		// wrapped in a Vector to fit the accounts callback.
		if (this.listener != null && AppConfig.getCurrentProfile().user.getId() != account.getId())
		{
			Vector<UserProfile> data = new Vector<UserProfile>();
			data.add(account);
			listener.onAccountsLoaded(data);
		}
	}

	@Override
	public void onLoadMore()
	{
		loadData();
	}

	/**
	 * Each type calls its own ServerApi2 request at the current offset. On success, a first page
	 * clears the adapter; a first page with no rows shows the no-data layout instead of the list.
	 * hasMore switches load-more on or off, and offset grows by the page size. For example, a
	 * first page of 20 sets offset to 20, and the next onLoadMore asks from 20. With no network,
	 * the spinners stop and a toast is shown.
	 */
	private void loadData()
	{
		if (NetworkUtils.isNetworkAvailable(this.activity)) // Check internet is on
			switch (this.type)
			{
				case 0: //Get list donations of me from server
				{
					ServerApi2.loadPresentList(requireActivity(), this.offset, new ServerApi2.PagedCallback<DonationEntry>()
					{
						@Override
						public void onResult(ArrayList<DonationEntry> data, boolean hasMore, String error)
						{
							if (error == null)
							{
								// offset is read when the result arrives, so only a first-page
								// result, after a refresh or the initial load, clears the old
								// rows.
								if (offset == 0)
									adapter.clear();
								if (offset == 0 && data.size() == 0)
								{
									noDataLayout.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
								else
								{
									noDataLayout.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
								}
								listView.setPullLoadEnable(hasMore);

								List<FanItem> accounts = new ArrayList<FanItem>();
								for (DonationEntry account : data)
								{
									FanItem item = new FanItem(0);
									item.giftInfo = account;
									item.setUser(account.user);
									// The checkbox state comes from whether the current profile's
									// followedIds holds this donor's id.
									item.setChecked(AppConfig.getCurrentProfile().followedIds.contains(account.user.getId()));
									accounts.add(item);
								}
								adapter.addItems(accounts);
								offset += data.size();

							}
							else
								ToastHelper.showSuccessToast(activity, error);
							// Runs after both success and error, so the loading dialog and the
							// list's indicators always stop.
							onLoadFinished();
						}
					});
					break;
				}
				case 1: //Get list of top fan
				{
					ServerApi2.fetchPresents(requireActivity(), this.offset, new ServerApi2.PagedCallback<UserProfile>()
					{
						@Override
						public void onResult(ArrayList<UserProfile> data, boolean hasMore, String error)
						{
							if (error == null)
							{
								if (offset == 0)
									adapter.clear();
								if (offset == 0 && data.size() == 0)
								{
									noDataLayout.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
								else
								{
									noDataLayout.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
								}
								listView.setPullLoadEnable(hasMore);

								List<FanItem> accounts = new ArrayList<FanItem>();
								for (final UserProfile account : data)
								{
									// Each FanItem is built with the list type number, here 1 for
									// top fans.
									FanItem item = new FanItem(1);
									item.setUser(account);
									item.setChecked(AppConfig.getCurrentProfile().followedIds.contains(account.getId()));
									accounts.add(item);
								}
								adapter.addItems(accounts);
								offset += data.size();

							}
							else
								ToastHelper.showSuccessToast(activity, error);
							onLoadFinished();
						}
					});
					break;
				}
				case 2: //Get list of fans for the category from server
				{
					// The category given to setCategory is passed along, so it should be set
					// before a type 2 list loads.
					ServerApi2.loadEntries(requireActivity(), this.category, this.offset, new ServerApi2.PagedCallback<DonationEntry>()
					{
						@Override
						public void onResult(ArrayList<DonationEntry> data, boolean hasMore, String error)
						{
							if (error == null)
							{
								if (offset == 0)
									adapter.clear();
								if (offset == 0 && data.size() == 0)
								{
									noDataLayout.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
								else
								{
									noDataLayout.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
								}
								listView.setPullLoadEnable(hasMore);

								List<FanItem> accounts = new ArrayList<FanItem>();
								for (DonationEntry account : data)
								{
									FanItem item = new FanItem(2);
									item.giftInfo = account;
									item.setUser(account.user);
									item.setChecked(AppConfig.getCurrentProfile().followedIds.contains(account.user.getId()));
									accounts.add(item);
								}
								adapter.addItems(accounts);
								offset += data.size();

							}
							else
								ToastHelper.showSuccessToast(activity, error);
							onLoadFinished();
						}
					});
					break;
				}
			}
		else
		{
			onLoadFinished();
			ToastHelper.showSuccessToast(this.activity, getResources().getString(R.string.internet_offline));
		}
	}

	//stop loading
	private void onLoadFinished()
	{
		// Stops both the refresh header and the load-more footer, since this one method ends
		// whichever one started the load.
		hideLoading();
		this.listView.stopRefresh();
		this.listView.stopLoadMore();
	}

	//Show rank guide
	private void showRankGuide()
	{
		// Builds and shows the guide as a DialogPlus from its own layout. The close button
		// dismisses it.
		final DialogPlus bottomMenu = DialogPlus.newDialog(this.activity).setContentHolder(new ViewHolder(R.layout.guide_top_rank_layout)).create();
		bottomMenu.show();

		View dialogContainer = bottomMenu.getHolderView();
		ImageView closeScreen = dialogContainer.findViewById(R.id.btn_close);
		closeScreen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bottomMenu.dismiss();
			}
		});
		TextView rate = dialogContainer.findViewById(R.id.tv_bean_value);
		// The three texts format the bean rate, the diamond rate and the rank rule from config
		// values, using the given default strings "0.1", "100" and "100".
		rate.setText(String.format(activity.getString(R.string.bean_convert_rate), AppConfig.getConfigString("BeanValue", "0.1")));

		TextView diamondRate = dialogContainer.findViewById(R.id.tv_diamond_value);
		diamondRate.setText(String.format(activity.getString(R.string.diamond_convert_rate), AppConfig.getConfigString("DiamondValue", "100")));

		TextView ruleText = dialogContainer.findViewById(R.id.tv_rule);
		ruleText.setText(String.format(activity.getString(R.string.how_to_calculate_favorite_point), AppConfig.getConfigString("RankValue", "100")));
	}
}
