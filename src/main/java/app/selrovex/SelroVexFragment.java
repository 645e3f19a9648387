/*
 * Fills one list of the selrovex pager with rows built either from server pages or from the
 * current profile's stored items, and reloads it on visibility changes, gestures and app events.
 * initViews reads the list type and sets up the list, and refreshData checks the network before
 * handing off to loadByType, which picks a loader. Server loaders (types 1 to 4 and 7) share
 * loadOffset. A response requested at offset 0 clears the adapter first, and each non-empty page
 * advances the offset by its item count, so onLoadMore asks for the following page. Local types 5
 * and 6 rebuild the whole list from the profile on every call. EventBus events and the login
 * LiveData start reloads or redraws once the view exists.
 */
package app.selrovex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.facebook.FacebookSdk;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.customview.swipemenu.SwipeMenuListView;
import com.tortefen.mykara.customview.swipemenu.SwipePullLoadListView;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.ads.AdLoadedEvent;
import app.adapter.song.SongListAdapter;
import app.callback.SongCallback;
import app.dialog2.ShareMenuHelper;
import app.event.StringHolder;
import app.event.ValueHolder;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.Song;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.UserNameSpans;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.model2.SongSource;
import swipe.SwipeMenu;
import swipe.SwipeMenuCreator;
import swipe.SwipeMenuItem;

/**
 * One selrovex tab; the list it shows is chosen by the "fragment_type" argument.
 */
public class SelroVexFragment extends Fragment implements PullAndLoadListview.ListViewListener
        , UserNameSpans.UserSelectListener, SongListAdapter.SongActionListener {

    private SongListAdapter adapter;

    private LinearLayout emptyView;
    private SwipePullLoadListView listView;

    /**
     * Set by SelroVexPagerAdapter.getItem right after construction, before any view exists, so it
     * is already available when initViews hands it to the list.
     */
    public SongSource mediaSource;
    private Context attachedContext;
    /**
     * Host captured in onAttach; it is the context for the adapter, network checks, strings and
     * toasts, so it must be set before onCreateView runs.
     */
    private Activity activity;

    // list type of this tab, read from the "fragment_type" argument
    private int fragmentType;
    /**
     * Kept across view recreation so that inflation and initViews run only once per fragment
     * instance, which keeps the adapter and its rows.
     */
    private View rootView;
    /**
     * Shown in place of the list when refreshData finds no network; its retry button calls
     * refreshData again.
     */
    private View offlineView;
    /**
     * Reset to 0 by pull-to-refresh and language changes, and raised by every non-empty successful
     * server page. refreshData passes it unchanged, so the first load starts at 0.
     */
    int loadOffset = 0; // server data offset
    private boolean loadFailed = false;
    /**
     * Mirrors the last setMenuVisibility value, so initViews can tell whether this tab was already
     * on screen before its views were built.
     */
    boolean visibleToUser = false;
    /**
     * Ensures only one automatic first load; whichever of setMenuVisibility or initViews triggers
     * that load sets it.
     */
    boolean initialLoadDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is recreated, not kept, across configuration changes.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A later onCreateView on the same instance returns the existing view and skips initViews,
        // so listeners and rows are not set up twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_song_book, container, false);
            initViews(rootView);
        }

        return rootView;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        // The pager reports which page is current through this call, so it serves as this tab's
        // visibility signal.
        super.setMenuVisibility(visible);
        visibleToUser = visible;
        if (visible) {
            // A null adapter means the views are not built yet, and initViews will load instead. A
            // non-empty adapter is left alone. Example: a tab created off-screen first gets false;
            // when the user swipes to it, it gets true with an empty adapter and loads once.
            if (!initialLoadDone && adapter != null && adapter.getCount() <= 0) {
                initialLoadDone = true;
                refreshData();
            }
            if (listView != null)
                listView.requestFocus();
        }
    }

    /**
     * Binding views with data
     * Reading the list type from the fragment arguments
     * Setup listeners
     *
     * @param v
     */
    private void initViews(final View v) {
        // Falls back to type 1 when the key is missing; getArguments() must not be null, which the
        // pager adapter ensures by always setting a bundle.
        fragmentType = getArguments().getInt("fragment_type", 1);

        // Relies on activity from onAttach, which runs before onCreateView.
        adapter = new SongListAdapter(activity);
        adapter.setMode(fragmentType);
        adapter.setSortListener(this);
        adapter.setActionListener(this);

        listView = v.findViewById(R.id.lvPullandLoad);
        listView.setTouchDelegate(mediaSource);
        // Types 5 and 6 are read in full from the profile with no paging, so both pull-to-refresh
        // and load-more are off. All other types page from the server.
        if (fragmentType != 5 && fragmentType != 6) {
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
        } else {
            listView.setPullRefreshEnable(false);
            listView.setPullLoadEnable(false);
        }
        // These three types are the lists tied to the profile's levelSettings: 5 and 6 read from
        // it and 7 writes its songs into it. Only they get the swipe-to-delete row menu.
        if (fragmentType == 5 || fragmentType == 6 || fragmentType == 7) {
            setupSwipeMenu();
        }

        listView.setListViewListener(this);
        listView.setAdapter(adapter);

        emptyView = v.findViewById(R.id.lnNoresult);
        // Hidden at start; only the local lists and the asset loader show it when they find
        // nothing.
        emptyView.setVisibility(View.GONE);

        offlineView = v.findViewById(R.id.offline_view);
        Button btRefresh = v.findViewById(R.id.btRefresh);
        btRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                refreshData();
            }
        });

        // Covers the case where setMenuVisibility(true) arrived while the adapter was still null
        // and could not start the load.
        if (visibleToUser) {
            initialLoadDone = true;
            refreshData();
        }
    }


    /**
     * Handling refreshing event in each tabs
     */
    private void refreshData() {
        // When offline, no loader runs, so the list keeps its current rows and loadOffset is
        // unchanged until the retry button or another trigger calls this again.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            listView.setVisibility(View.VISIBLE);
            offlineView.setVisibility(View.GONE);

            // Uses the current offset, not 0, so a retry after going offline continues from the
            // last loaded page.
            loadByType(loadOffset);
        } else {
            listView.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every server callback ends here, on success or error, so that both the pull-to-refresh and
     * the load-more indicators stop.
     */
    private void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    /**
     * Registers for events and refreshes the first tab when the login state becomes true
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus eventBus = EventBus.getDefault();
        // onViewCreated can run again for a recreated view on the same instance, and EventBus
        // rejects a second registration of the same subscriber, hence the check.
        if (!eventBus.isRegistered(this))
            EventBus.getDefault().register(this);

        // Bound to the view lifecycle, so the observer is removed when the view is destroyed. Null
        // and false are ignored, and only the type 1 list redraws on login.
        BaseApplication.getInstance().loginState.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loggedIn) {
                if (loggedIn != null && loggedIn) {
                    if (SelroVexFragment.this.fragmentType == 1) {
                        adapter.refresh();
                    }
                }
            }
        });
    }

    /**
     * Initialize swipe-to-delete UI
     */
    private void setupSwipeMenu() {
        // Each row gets exactly one item, so the delete action always arrives as menu index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        FacebookSdk.getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(activity.getResources().getColor(
                        R.color.bg_delete_btn)));
                // set item width
                deleteItem.setWidth(ViewUtils.dpToPx(
                        90));
                // set item title
                deleteItem.setTitle(activity.getString(R.string.sheet_delete));
                // set item title color
                deleteItem.setTitleColor(Color.WHITE);
                // set item title font size
                deleteItem.setTitleSize(18);
                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };

        // set creator
        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                switch (index) {
                    case 0:
                        Log.d("devtag", "onMenuItemClick: delete");
                        // Rows of type 4 carry a Record (as built by showLocalSongs, loadAssets
                        // and loadHotDuets), and every other row type carries a Song; the matching
                        // model is passed to the adapter along with the position.
                        ListItem item = (ListItem) adapter.getItem(position);
                        BaseModel song = null;
                        if (item.getType() != 4)
                            song = item.getSong();
                        else
                            song = item.getRecord();
                        adapter.deleteSong(position, song);
                        return false;
                }
                return false;
            }
        });

        // set SwipeListener
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                listView.onSwipeStarted(position);
            }


            @Override
            public void onSwipeEnd(int position) {
            }
        });

    }

    @Subscribe
    public void OnLanguageChange(StringHolder holder) {
        // Only the server lists of types 1, 2 and 3 reload; type 4 and the local lists keep their
        // rows.
        if (fragmentType == 1 || fragmentType == 2
                || fragmentType == 3)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the 100 ms delay the offset restarts at 0, so the response clears the
                    // adapter and the list is rebuilt from the first page.
                    loadOffset = 0;
                    loadByType(0);
                }
            }, 100);

    }

    @Subscribe
    public void onEvent(ValueHolder holder) {
        // Event codes: 21 rebuilds the local lists from the profile, 22 and 120 only redraw
        // existing rows, and 24 fills a still-empty list.
        if (holder.number == 21) {
            if (fragmentType == 5 || fragmentType == 6) {
                loadByType(0);
            }
        } else if (holder.number == 22)
            adapter.notifyDataSetChanged();
        //refresh for non login user
        else if (holder.number == 24) {
            // The event value is one above the list type it targets. Example: asInt() 3 refreshes
            // only a type 2 list, and only if that list has no rows.
            if (adapter.getCount() == 0 && fragmentType == (holder.asInt() - 1))
                refreshData();
        }
        else if (holder.number == 120) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * load data from server depending on tab type
     *
     * @param offset: which load starts returning result
     */
    private void loadByType(int offset) {
        // The pager uses types 1, 2, 4 and 3. Types 5 and 6 ignore the offset, and any other type
        // does nothing.
        switch (fragmentType) {
            case 2:
                loadHotDuets(offset);
                break;

            case 1:
                loadRecommendSongs(offset);
                break;

            case 3:
                loadHotMp3(offset);
                break;

            case 4:
                loadNewSongs(offset);
                break;

            case 7:
                loadAssets(offset);
                break;

            case 6:
                showLocalSongs();
                break;

            case 5:
                showLocalRecordings();
                break;
        }
    }

    /**
     * Rebuilds from scratch: the adapter is cleared and every stored Song is added back. A Song
     * with sourceType 2 becomes a type 5 row and any other Song a type 1 row, all marked checked.
     */
    private void showLocalRecordings() {
        Vector<ListItem> newItems = new Vector<>();
        adapter.clear();
        ArrayList<Song> mySongs = AppConfig.getCurrentProfile().levelSettings.getSongs();
        // When the profile holds no songs, the list is hidden and the empty view is shown in its
        // place.
        if (mySongs.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            for (int i = 0; i < mySongs.size(); i++) {
                Song song = mySongs.get(i);

                if (song.sourceType == 2) {
                    ListItem item = new ListItem(5, false);
                    item.setSong(song);
                    item.checked = true;
                    newItems.add(item);
                } else {
                    ListItem item = new ListItem(1, false);
                    item.setSong(song);
                    item.checked = true;
                    newItems.add(item);
                }
            }
            adapter.addItems(newItems);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * load your upload song
     *
     * @param offset
     */
    private void loadAssets(int offset) {
        // The callback tests the offset the request was made with, not loadOffset, so a response
        // counts as a first page according to its own request.
        ServerApi2.requestAssets(requireActivity(), offset, new ServerApi2.PagedCallback<BaseModel>() {
            @Override
            public void onResult(ArrayList<BaseModel> values, boolean hasMore, String error) {
                //hide content loading view
                if (error == null) {//success
                    if (values != null) {
                        if (values.size() > 0) {
                            // A first page resets both the adapter and the profile's stored songs,
                            // so the store holds only what this paging run returns.
                            if (offset == 0) {
                                adapter.clear();
                                AppConfig.getCurrentProfile().levelSettings.songs.clear();
                            }
                            // The server's hasMore flag decides whether scrolling to the bottom
                            // requests another page.
                            listView.setPullLoadEnable(hasMore);
                            Vector<ListItem> newItems = new Vector<>();
                            for (int i = 0; i < values.size(); i++) {
                                BaseModel model = values.get(i);
                                if (model instanceof Song) {
                                    Song song = (Song) model;
                                    if (song.sourceType == 2) {
                                        ListItem item = new ListItem(5, false);
                                        item.setSong(song);
                                        item.checked = true;
                                        newItems.add(item);
                                    } else {
                                        ListItem item = new ListItem(1, false);
                                        item.setSong(song);
                                        item.checked = true;
                                        newItems.add(item);
                                    }
                                } else if (model instanceof Record) {
                                    ListItem item = new ListItem(4, false);
                                    item.setRecord((Record) model);
                                    item.checked = true;
                                    newItems.add(item);
                                }

                            }
                            // Every returned model goes into the store, but rows exist only for
                            // Song and Record. The offset still counts all models: for
                            // example, 20 values with 2 of another type give 18 rows and an offset
                            // 20 higher.
                            AppConfig.getCurrentProfile().levelSettings.songs.addAll(values);
                            adapter.addItems(newItems);
                            loadOffset += values.size();
                        } else {
                            // An empty first page means there is nothing to show at all, while an
                            // empty later page only ends paging.
                            if (offset == 0) {
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                        }
                    }
                } else
                    ToastHelper.showSuccessToast(activity, error);

                finishLoading();
            }
        });
    }

    /**
     * Rebuilds from scratch from the profile's stored Records, each as a checked type 4 row; with
     * none stored, the empty view replaces the list.
     */
    private void showLocalSongs() {
        Vector<ListItem> newItems = new Vector<>();
        adapter.clear();
        ArrayList<Record> performances = AppConfig.getCurrentProfile().levelSettings.getCollections();
        if (performances.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            for (int i = 0; i < performances.size(); i++) {
                Record performance = performances.get(i);
                ListItem item = new ListItem(4, false);
                item.setRecord(performance);
                item.checked = true;
                newItems.add(item);
            }
            adapter.addItems(newItems);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load background music from server
     *
     * @param offset
     */
    private void loadHotMp3(int offset) {
        // Rows are type 5 Songs marked unchecked, and a first page gets a title row in front.
        ServerApi2.getLiveStreams(requireActivity(), offset, new ServerApi2.PagedCallback<Song>() {
            @Override
            public void onResult(ArrayList<Song> recordings, boolean hasMore, String error) {
                //hide content loading view
                if (error == null) {//success
                    if (recordings != null) {
                        if (recordings.size() != 0) {
                            Vector<ListItem> newItems = new Vector<>();
                            if (offset == 0) {
                                adapter.clear();
                                ListItem title = new ListItem(null, null, activity.getString(R.string.hot_mp3), 0);
                                // The title row is not counted in loadOffset. Example: a first
                                // page of 20 songs gives 21 rows and an offset of 20, so the next
                                // request starts at item 20.
                                newItems.add(0, title);
                            }
                            listView.setPullLoadEnable(hasMore);
                            for (int i = 0; i < recordings.size(); i++) {
                                ListItem item = new ListItem(5, false);
                                item.setSong((recordings.get(i)));
                                item.checked = false;
                                newItems.add(item);
                            }
                            adapter.addItems(newItems);
                            loadOffset += recordings.size();
                        } else
                            listView.setPullLoadEnable(false);
                    }
                    loadFailed = false;
                } else {//error
                    loadFailed = true;
                    ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
                }
                finishLoading();
            }
        });
    }

    /**
     * Load new songs from server
     *
     * @param offset
     */
    public void loadNewSongs(int offset) {
        ServerApi2.loadSongs(activity, offset, new ServerApi2.EntriesCallback() {
            @Override
            public void onResult(Vector<Song> vector, BaseModel stream, long groupId, boolean hasMore, String error) {
                //hide content loading view
                if (error == null) {//success
                    if (vector != null) {
                        if (vector.size() != 0) {
                            // Each song is flagged with setHvcs(true) before it is wrapped in a
                            // row.
                            for (Song song : vector)
                                song.setHvcs(true);

                            Vector<ListItem> newItems = new Vector<ListItem>();
                            if (offset == 0) {
                                adapter.clear();
                                // This list's title row uses the same recommend_songs string as
                                // the type 1 list.
                                ListItem title = new ListItem(null, null, activity.getString(R.string.recommend_songs), 0);
                                newItems.add(0, title);
                            }
                            listView.setPullLoadEnable(hasMore);

                            for (int i = 0; i < vector.size(); i++) {
                                ListItem item = new ListItem(1, false);
                                item.setSong(vector.elementAt(i));
                                newItems.add(item);
                            }
                            adapter.addItems(newItems);
                            loadOffset += vector.size();
                        } else
                            listView.setPullLoadEnable(false);
                    }
                    loadFailed = false;
                } else {//error
                    loadFailed = true;
                    ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
                }

                finishLoading();
            }
        });
    }

    /**
     * Load popular media from server
     *
     * @param offset
     */
    public void loadRecommendSongs(int offset) {
        // Requests group 0 from loadGroup, paged by the given offset. Songs become type 1 rows,
        // with a title row on the first page.
        ServerApi2.loadGroup(requireActivity(), 0, offset, new ServerApi2.EntriesCallback() {
            @Override
            public void onResult(Vector<Song> vector, BaseModel stream
                    , long groupId, boolean hasMore, String error) {
                //hide content loading view
                if (error == null) {//success
                    if (vector != null) {
                        if (vector.size() != 0) {
                            Vector<ListItem> newItems = new Vector<>();
                            if (offset == 0) {
                                adapter.clear();
                                ListItem title = new ListItem(null, null, activity.getString(R.string.recommend_songs), 0);
                                newItems.add(0, title);
                            }
                            listView.setPullLoadEnable(hasMore);

                            for (int i = 0; i < vector.size(); i++) {
                                ListItem item = new ListItem(1, false);
                                item.setSong(vector.elementAt(i));
                                newItems.add(item);
                            }
                            adapter.addItems(newItems);
                            loadOffset += vector.size();
                        } else
                            listView.setPullLoadEnable(false);
                    }
                    loadFailed = false;
                } else {//error
                    loadFailed = true;
                    ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
                }
                finishLoading();
            }
        });
    }

    /**
     * Load popular duet from server
     *
     * @param offset
     */
    private void loadHotDuets(int offset) {
        // Records become type 4 rows, with a title row on the first page. The callback's lastTime
        // value is not used here.
        ServerApi2.loadRecordsFrom(activity, offset, new ServerApi2.RecordListCallback() {
            @Override
            public void onResult(Vector<Record> records, long lastTime, boolean hasMore, String error) {
                //hide content loading view
                if (error == null) {//success

                    if (records != null) {

                        if (records.size() != 0) {
                            Vector<ListItem> newItems = new Vector<ListItem>();
                            if (offset == 0) {
                                adapter.clear();
                                ListItem title = new ListItem(null, null, activity.getString(R.string.hot_duet), 0);
                                newItems.add(0, title);
                            }
                            listView.setPullLoadEnable(hasMore);

                            for (int i = 0; i < records.size(); i++) {
                                ListItem item = new ListItem(4, false);
                                item.setRecord(records.elementAt(i));
                                newItems.add(item);
                            }
                            adapter.addItems(newItems);
                            loadOffset += records.size();
                        } else
                            listView.setPullLoadEnable(false);
                    }
                    loadFailed = false;
                } else {//error

                    loadFailed = true;
                    ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
                }
                finishLoading();
            }
        });
    }

    @Override
    public void onUserClick(UserProfile from) {
        // Ids are compared with the current profile's user: another user's profile opens, and
        // tapping one's own name calls the main activity's onSettingsChanged instead.
        if (from.getId() != AppConfig.getCurrentProfile().user.getId()) {
            ActivityFragmentCarrier.openUserProfile(activity, from);
        } else {
            MainActivity.getInstance().onSettingsChanged();
        }
    }

    @Override
    public void onSongAction(BaseModel song) {
        // A Record opens the record menu with a publish callback that does nothing, and a Song
        // opens the song menu; any other model type gets no menu.
        if (song instanceof Record) {
            ShareMenuHelper.showSongMenu(getActivity(), (Record) song, new SongCallback() {
                @Override
                public void onRecordPublished(Record performance) {
                }
            });
        } else if (song instanceof Song) {
            ShareMenuHelper.showSongOrSelrovexMenu(getActivity(), song, false, null);
        }
    }

    /**
     * Loading data when the listview is scrolled to be closed to the bottom of the list
     */
    @Override
    public void onLoadMore() {
        // Continues from the running offset, which counts the data items received so far.
        loadByType(loadOffset);
    }

    /**
     * Handle pull-to-refresh event
     */
    @Override
    public void onRefresh() {

        // The offset goes back to 0 so the loader's response clears the old rows before adding the
        // new first page.
        listView.prepareRefresh();
        loadOffset = 0;
        loadByType(loadOffset);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachedContext = context;
        // The cast assumes the host context is an Activity; any other context throws
        // ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        // Ends the registration made in onViewCreated, so events are received for as long as the
        // fragment stays attached.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Subscribe
    public void onAdLoaded(AdLoadedEvent event) {
        if (adapter != null) {
            Log.d("SelroVexFragment", "onAdLoaded: onAdsLoaded");
            // Redraws the rows when an ad finishes loading.
            adapter.refresh();
        }
    }
}
