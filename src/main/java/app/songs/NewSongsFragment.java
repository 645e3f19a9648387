/*
 * Shows a paged feed of recent recordings in a pull-to-refresh list, loading each page from
 * ServerApi2.fetchNewMessages with the last shown Record as the cursor. The first load starts when
 * the fragment becomes visible through setMenuVisibility, or when views are built while it is
 * already visible. Pull-to-refresh clears the cursor and reloads, and load-more continues from it.
 * The lastSong field is both the paging cursor and the guard that drops responses to older
 * requests. Connectivity is checked before loads, swapping the list for an offline panel with a
 * refresh button, and EventBus events received between onStart and onStop trigger reloads or
 * redraws.
 */
package app.songs;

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

import app.adapter.FeedAdapter;
import app.ads.AdLoadedEvent;
import app.avatar2.TransferItem;
import app.event.StringHolder;
import app.event.ValueHolder;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.LoadingDialog;
import app.util.LogUtils;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.UserNameSpans;

import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;

import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NewSongsFragment extends Fragment implements PullAndLoadListview.ListViewListener, UserNameSpans.UserSelectListener, FeedAdapter.OnProfileClickListener {
    public static final String TAG = NewSongsFragment.class.getSimpleName();
    private MainActivity mainActivity;
    private FragmentSwitcher fragmentSwitcher;
    private FragmentTabsAdapter mainTabs;
    private Context context;
    private PullAndLoadListview recyclerView;
    private FeedAdapter adapter;
    private LoadingDialog progressDialog;
    private RelativeLayout offlineLayout;
    private Button refreshButton;
    /**
     * A null value means the next load fetches the first page and clears the adapter first.
     */
    private Record lastSong = null;
    private int pageIndex = 0;
    private View rootView = null;
    /**
     * Mirrors the last setMenuVisibility value; initViews and the refresh button load only while
     * it is true.
     */
    boolean visible = false;
    /**
     * Set as soon as any load starts, so setMenuVisibility triggers its first load only once.
     */
    boolean loaded = false;

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initViews(View view) {
        progressDialog = new LoadingDialog(mainActivity);
        recyclerView = view.findViewById(R.id.pullloadlistview);
        adapter = new FeedAdapter(getActivity(), this);
        // Load-more stays off until a visible online load enables it or a page's hasMore flag
        // decides it.
        recyclerView.setPullLoadEnable(false);
        recyclerView.setPullRefreshEnable(true);
        recyclerView.setListViewListener(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnProfileClickListener(this);
        offlineLayout = view.findViewById(R.id.rlOffline);
        if (NetworkUtils.isOnline(context)) {
            if (visible) {
                recyclerView.setPullLoadEnable(true);
                loadSongs(lastSong);
                recyclerView.setVisibility(View.VISIBLE);
                offlineLayout.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setPullLoadEnable(false);
            dismissProgress();
            offlineLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        refreshButton = view.findViewById(R.id.btRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress();
                if (NetworkUtils.isOnline(context)) {
                    if (visible) {
                        loadSongs(lastSong);
                        recyclerView.setVisibility(View.VISIBLE);
                        offlineLayout.setVisibility(View.GONE);
                    }
                } else {
                    dismissProgress();
                    offlineLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });

        // The observer is tied to the fragment's lifecycle, since the view is reused.
        BaseApplication.getInstance().loginState.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loggedIn) {
                // Only a definite true value refreshes ads; null or false does nothing.
                if (loggedIn != null && loggedIn && adapter != null) {
                    adapter.refreshAds();
                }
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
            mainTabs = mainActivity.getPagerAdapter();
            fragmentSwitcher = mainActivity.getFragmentSwitcher();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    private boolean isFavorite(long id) {
        // The record's id is checked against the current profile's followed ids to mark the row
        // active.
        return AppConfig.getCurrentProfile().followedIds.contains(id);
    }

    private void stopRefresh() {
        recyclerView.stopRefresh();
        recyclerView.stopLoadMore();
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = progressDialog.showNewLoading(false);
        }
    }

    public void loadSongs(final Record lastSong) {
        loaded = true;
        if (NetworkUtils.isOnline(context)) {
            // Example of paging: with lastSong null, a page of 20 records clears the adapter, adds
            // 20 rows and makes the 20th record the cursor, which the next load-more passes back.
            recyclerView.setVisibility(View.VISIBLE);
            offlineLayout.setVisibility(View.GONE);
            ServerApi2.fetchNewMessages(requireActivity(), lastSong, new ServerApi2.FeedCallback() {
                @Override
                public void onResult(UserProfile profile, Vector<BaseModel> models, Object arg, boolean hasMore, String error) {
                    // A response for a cursor that is no longer current belongs to an older load.
                    if (lastSong != NewSongsFragment.this.lastSong) {
                        return;
                    }
                    if (error == null) {
                        if (models != null) {
                            if (models.size() != 0) {
                                // The server's hasMore flag decides whether the list offers
                                // load-more after this page.
                                recyclerView.setPullLoadEnable(hasMore);
                                if (NewSongsFragment.this.lastSong == null) {
                                    adapter.clearItems();
                                }
                                Vector<TransferItem> transferItems = new Vector<>();
                                for (int i = 0; i < models.size(); i++) {
                                    TransferItem item = new TransferItem();
                                    // Each model is cast to Record; the row's size carries its
                                    // like count and its active flag carries the followed state.
                                    Record performance = (Record) models.elementAt(i);
                                    item.setDetail(performance);
                                    item.setSize(performance.likeCount);
                                    item.setActive(isFavorite(performance.getId()));
                                    transferItems.add(item);
                                }
                                adapter.addItems(transferItems);
                                NewSongsFragment.this.lastSong = (Record) models.lastElement();
                            } else {
                                // An empty page ends paging by disabling load-more, leaving the
                                // existing rows.
                                recyclerView.setPullLoadEnable(false);
                            }
                        }
                    } else {
                        ToastHelper.showErrorToast(getActivity(), error);

                    }
                    // Both refresh and load-more indicators stop, and the dialog closes, for
                    // success, empty and error replies alike.
                    stopRefresh();
                    dismissProgress();
                }
            });
        } else {
            // When offline, no request is sent and the offline panel replaces the list.
            offlineLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            ToastHelper.showErrorToast(mainActivity, mainActivity.getString(R.string.message_network_error));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept and reused, so initViews and its listener setup run once per
        // fragment instance.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_new, null);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onRefresh() {

        // The cursor is reset inside the delayed task. A load-more reply still in flight for an
        // older cursor then fails the guard in loadSongs and is dropped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lastSong = null;
                recyclerView.resetLastItemPosition();
                loadSongs(lastSong);
            }
        }, 100);
    }

    @Override
    public void onLoadMore() {
        // Continues from the current cursor after the same 100 ms delay used for refresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSongs(lastSong);
            }
        }, 100);
    }


    @Subscribe
    public void onEvent(StringHolder holder) {
        LogUtils.debugLog(TAG, "OnChangedLanguageEvent");
        // Resets paging to the first page and reloads immediately.
        pageIndex = 0;
        lastSong = null;
        loadSongs(lastSong);
    }

    @Subscribe
    public void onEvent(ValueHolder holder) {
        // Reloads only when the offline panel is showing and a load has already been attempted;
        // otherwise the event is ignored.
        if (holder.number == 4 && holder.asInt() == 1) {
            if (offlineLayout.getVisibility() == View.VISIBLE && loaded) {
                if (NetworkUtils.isOnline(context)) {
                    loadSongs(lastSong);
                    recyclerView.setVisibility(View.VISIBLE);
                    offlineLayout.setVisibility(View.GONE);
                } else {
                    dismissProgress();
                    offlineLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        } else if (holder.number == 26) {
            // Events 26 and 118 only redraw the existing rows without fetching.
            adapter.notifyDataSetChanged();
        } else if (holder.number == 118) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEvent(AdLoadedEvent e) {
        adapter.refreshAds();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events are handled only while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        visible = menuVisible;
        // A null adapter means the views are not built yet; initViews then starts the load itself
        // from the visible flag.
        if (menuVisible && !loaded && adapter != null) {
            loaded = true;
            if (NetworkUtils.isOnline(context)) {
                recyclerView.setPullLoadEnable(true);
                loadSongs(lastSong);
                recyclerView.setVisibility(View.VISIBLE);
                offlineLayout.setVisibility(View.GONE);
            } else {
                dismissProgress();
                offlineLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUserClick(UserProfile profile) {
        // Tapping another user opens their profile. Tapping the current user's own entry, compared
        // through user, calls onSettingsChanged instead.
        if (profile.getId() != AppConfig.getCurrentProfile().user.getId()) {
            ActivityFragmentCarrier.openProfile(mainActivity, profile);
        } else {
            MainActivity.getInstance().onSettingsChanged();
        }
    }

    @Override
    public void onProfileClick(UserProfile profile) {
        // Unlike onUserClick, tapping the current user's own profile here does nothing.
        if (profile.getId() != AppConfig.getCurrentProfile().user.getId()) {
            ActivityFragmentCarrier.openProfile(mainActivity, profile);
        }
    }

}
