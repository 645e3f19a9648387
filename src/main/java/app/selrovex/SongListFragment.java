/*
 * Shows a paged list of songs or recordings, picked by the "TAG" argument that the static
 * factories store. onCreateView inflates the layout only once and initViews chooses the adapter;
 * onViewCreated then runs loadData while resumed is true, which configures the list and requests
 * the first page. The result callbacks wrap results into rows, append them to the adapter, advance
 * offset or recordCount, and end by dismissing the loading dialog and stopping the list's
 * indicators. Pull-to-refresh, load-more, the sort sheet and EventBus events all re-enter the same
 * load methods, dispatching again on tag.
 */
package app.selrovex;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.adapter.song.SongListAdapter;
import app.avatar2.DuetListAdapter;
import app.avatar2.RecordingListAdapter;
import app.avatar2.TransferItem;
import app.callback.SongCallback;
import app.dialog2.ShareMenuHelper;
import app.event.ValueHolder;
import app.loader2.YoutubeSearch;
import app.model2.BaseModel;
import app.model2.LocationInfo;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.Song;
import app.model2.SongStats;
import app.model2.UserProfile;
import com.dd.plist.NSNumber;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.UserNameSpans;

import java.util.ArrayList;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Shows one list chosen by the "TAG" argument. "search", "youtube", "duet" and "mp3" fill
 * songAdapter with ListItem rows. "recorded" and "sang" fill recordAdapter with TransferItem rows.
 * user is static, so every instance sees whatever the most recent factory call stored.
 * pendingItem is kept per instance.
 */
public class SongListFragment extends BaseFragment implements PullAndLoadListview.ListViewListener, View.OnClickListener, RecordingListAdapter.OnItemClickListener, UserNameSpans.UserSelectListener, SongListAdapter.SongActionListener {
    /**
     * Pull-to-refresh list whose refresh and load-more gestures call onRefresh and onLoadMore,
     * because initViews registers this fragment as its listener.
     */
    private PullAndLoadListview listView;
    /**
     * Created only for the search, youtube, duet and mp3 tabs; it stays null on the others.
     */
    private SongListAdapter songAdapter;
    /**
     * Created only for the recorded and sang tabs. It is a DuetListAdapter when a sang tab was
     * built with a Record, and the casts in the load methods rely on that.
     */
    private RecordingListAdapter recordAdapter;
    /**
     * Replaced by a new YoutubeSearch each time loadYoutubePage runs.
     */
    YoutubeSearch songLoader;
    private TextView emptyText;
    private LinearLayout emptyLayout;
    /**
     * Account whose recordings loadRecordedPage fetches.
     */
    private static UserProfile user;
    private String tag = "";
    /**
     * Next server offset for the search, duet and mp3 tabs. It starts at 0 and grows by 20 after
     * each non-empty page, so three such pages leave it at 60.
     */
    private int offset = 0;
    /**
     * Keyword from the "KEY" argument, sent to the search calls and shown as the title.
     */
    private String key = "";
    /**
     * Number of record rows loaded so far, used as the next offset. It is reset to 0 by
     * onRefresh, and a value of 0 makes loadRecordedPage clear the list first.
     */
    private int recordCount = 0;
    /**
     * Record or Song for the sang tab, assigned on the instance by the factories rather than
     * stored in the arguments Bundle.
     */
    private Object pendingItem;
    /**
     * Kept after the first inflation, so a fragment returning from the back stack reuses the same
     * views and adapters instead of rebuilding them.
     */
    private View rootView = null;
    private Button refreshButton;
    private View offlineView;
    /**
     * Set when the view is first inflated and on resume, and cleared on pause. onViewCreated loads
     * data only while it is true, so a view re-attached after a pause keeps its rows.
     */
    private boolean resumed = false;
    private View includeBar;

    /**
     * The tag selects the list kind, and the key is the search keyword for the search-type tabs.
     * pendingItem stays null, so a sang tab made here loads nothing in loadData.
     */
    public static SongListFragment newInstance(String tag, String key, UserProfile user) {
        SongListFragment.user = user;
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putString("TAG", tag);
        args.putString("KEY", key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The "sang" tab with a Record makes initViews pick DuetListAdapter and loadData call
     * loadSongPage. No "KEY" is set, so key reads back as null.
     */
    public static SongListFragment newSongInstance(Record track) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putString("TAG", "sang");

        fragment.setArguments(args);
        // Must be set before the view is created, because initViews reads it to choose the
        // adapter.
        fragment.pendingItem = track;
        return fragment;
    }

    /**
     * Song variant of the sang tab: initViews creates a RecordingListAdapter and loadData calls
     * loadRecordingPage. key stays null.
     */
    public static SongListFragment newRecordingInstance(Song track) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putString("TAG", "sang");
        fragment.setArguments(args);
        fragment.pendingItem = track;
        return fragment;
    }

    /**
     * Ends both the pull-refresh header and the load-more footer, since a callback does not know
     * which gesture started the request.
     */
    private void stopRefreshing() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    /**
     * Loads one page of Record rows into songAdapter. The shadowing offset parameter is what
     * goes to the server, and the field is advanced by 20 only when the page is non-empty.
     */
    private void loadDuetPage(final int offset, String keyword) {
        // The keyword is normalized before it is sent; the mp3 and search loaders do the same.
        keyword = AppUtils.normalizeVietnamese(keyword);
        ServerApi2.searchFrom(activity, keyword, offset,
                new ServerApi2.RecordListCallback() {

                    @Override
                    public void onResult(Vector<Record> tracks, long total, boolean hasMore, String error) {
                        if (error == null) {
                            if (tracks != null) {
                                if (tracks.size() == 0) {
                                    // An empty page turns off load-more and leaves offset
                                    // unchanged.
                                    listView.setPullLoadEnable(false);
                                } else {
                                    listView.setPullLoadEnable(hasMore);
                                    Vector<ListItem> items = new Vector<>();
                                    for (int i = 0; i < tracks.size(); i++) {
                                        // Type 4 with flagged false marks a duet Record row;
                                        // loadData puts songAdapter in mode 2 for this tab.
                                        ListItem item = new ListItem(4,
                                                false);
                                        item.setRecord(tracks.elementAt(i));
                                        items.add(item);
                                    }
                                    songAdapter.addItems(items);
                                    // The field, not the offset parameter, is advanced (for
                                    // example from 20 to 40), so the next onLoadMore asks for the
                                    // following page.
                                    SongListFragment.this.offset = SongListFragment.this.offset + 20;
                                }
                            }
                        } else {
                            ToastHelper.showSuccessToast(activity, error);
                        }
                        // Reached on success, on a null list and on error alike, so the dialog and
                        // indicators are closed after every reply here.
                        dismissLoading();
                        stopRefreshing();
                    }

                });

    }

    /**
     * Loads one page of mp3 Song rows through searchSongs with the same paging rules as
     * loadDuetPage. requireActivity throws IllegalStateException if the fragment is no longer
     * attached.
     */
    private void loadMp3Page(final int offset, String keyword) {
        keyword = AppUtils.normalizeVietnamese(keyword);
        ServerApi2.searchSongs(requireActivity(), keyword, offset,
                new ServerApi2.PagedCallback<Song>() {
                    @Override
                    public void onResult(ArrayList<Song> tracks, boolean hasMore, String error) {
                        if (error == null) {
                            if (tracks != null) {
                                if (tracks.size() == 0) {
                                    listView.setPullLoadEnable(false);
                                } else {
                                    listView.setPullLoadEnable(hasMore);
                                    Vector<ListItem> items = new Vector<>();
                                    for (int i = 0; i < tracks.size(); i++) {
                                        // Type 5 marks an mp3 Song row.
                                        ListItem item = new ListItem(5, false);
                                        item.setSong(tracks.get(i));
                                        items.add(item);
                                    }
                                    songAdapter.addItems(items);
                                    SongListFragment.this.offset = SongListFragment.this.offset + 20;
                                }
                            }
                        } else {
                            ToastHelper.showSuccessToast(activity, error);
                        }
                        dismissLoading();
                        stopRefreshing();
                    }

                });

    }

    /**
     * Loads one page of keyword search results with the same paging rules as loadDuetPage. Only
     * onListLoaded builds rows, each from a SongStats element's songRecord.
     */
    private void loadSearchPage(final int offset, String keyword) {
        keyword = AppUtils.normalizeVietnamese(keyword);
        ServerApi2.loadItemsPage(
                requireActivity(), keyword, offset, new ServerApi2.HistoryCallback() {

                    @Override
                    public void onFailure(Vector<BaseModel> result, double credit, LocationInfo location,
                                          long total, boolean hasMore, String error) {

                    }

                    @Override
                    public void onListLoaded(Vector<BaseModel> tracks, String keyword, long total, boolean hasMore, String error) {
                        if (error == null) {
                            if (tracks != null) {
                                if (tracks.size() == 0) {
                                    listView.setPullLoadEnable(false);
                                } else {
                                    listView.setPullLoadEnable(hasMore);
                                    Vector<ListItem> items = new Vector<>();
                                    for (int i = 0; i < tracks.size(); i++) {
                                        ListItem item = new ListItem(1, false);
                                        // Each element must be a SongStats, otherwise the cast
                                        // throws ClassCastException.
                                        item.setSong(((SongStats) tracks.elementAt(i)).songRecord);
                                        items.add(item);
                                    }
                                    songAdapter.addItems(items);
                                    SongListFragment.this.offset = SongListFragment.this.offset + 20;
                                }
                            }
                        } else {
                            ToastHelper.showSuccessToast(activity, error);
                        }
                        dismissLoading();
                        stopRefreshing();
                    }

                });

    }

    /**
     * Starts a new YoutubeSearch for the keyword and adds its results as type 1 rows. Load-more is
     * turned off in both branches, so the footer stays off once YouTube results arrive.
     */
    private void loadYoutubePage(String keyword, String nextToken) {
        songLoader = new YoutubeSearch();
        songLoader.start(activity, keyword, new YoutubeSearch.SearchListener() {
            @Override
            public void onResults(ArrayList<Song> items, String nextToken) {
                if (items.size() != 0) {
                    listView.setPullLoadEnable(false);
                    Vector<ListItem> songItems = new Vector<>();
                    for (int i = 0; i < items.size(); i++) {
                        // flagged true is what marks these rows as YouTube results.
                        ListItem item = new ListItem(1, true);
                        item.setSong(items.get(i));
                        songItems.add(item);
                    }
                    songAdapter.addItems(songItems);
                } else {
                    listView.setPullLoadEnable(false);
                }
                dismissLoading();
                stopRefreshing();
            }
        });

    }

    /**
     * Reads the arguments again, then, when online, hides the offline view, sets the adapter and
     * pull options for the tag, and starts the first load. Pull-load starts disabled and only a
     * callback enables it, from the server's hasMore flag. When offline it shows the offline view,
     * whose refresh button runs this method again.
     */
    private void loadData() {
        tag = getArguments().getString("TAG");
        key = getArguments().getString("KEY");
        if (NetworkUtils.isConnected(activity)) {
            offlineView.setVisibility(View.GONE);
            if (tag.equals("search")) {
                // Only search, youtube and duet set an adapter mode; mp3 keeps whatever mode the
                // adapter already has.
                songAdapter.setMode(1);
                listView.setAdapter(songAdapter);
                listView.setPullRefreshEnable(false);
                listView.setPullLoadEnable(false);
                loadSearchPage(offset, key);
                setTitle(key);
            } else if (tag.equals("youtube")) {
                songAdapter.setMode(1);
                listView.setAdapter(songAdapter);
                listView.setPullRefreshEnable(false);
                listView.setPullLoadEnable(false);
                loadYoutubePage(key, null);
                setTitle(key);
            } else if (tag.equals("duet")) {
                songAdapter.setMode(2);
                listView.setAdapter(songAdapter);
                listView.setPullRefreshEnable(false);
                listView.setPullLoadEnable(false);
                loadDuetPage(offset, key);
                setTitle(key);
            } else if (tag.equals("mp3")) {
                listView.setAdapter(songAdapter);
                listView.setPullRefreshEnable(false);
                listView.setPullLoadEnable(false);
                loadMp3Page(offset, key);
                setTitle(key);
            } else if (tag.equals("recorded")) {
                // Record tabs allow pull-to-refresh, which onRefresh handles; the search-type tabs
                // disable it.
                listView.setAdapter(recordAdapter);
                listView.setPullRefreshEnable(true);
                listView.setPullLoadEnable(false);
                loadRecordedPage(recordCount);
                setTitle(activity.getString(R.string.title_recorded));
            } else if (tag.equals("sang")) {
                listView.setAdapter(recordAdapter);
                listView.setPullRefreshEnable(true);
                listView.setPullLoadEnable(false);
                // Anything other than a Record is cast to Song. A null pendingItem skips
                // loading entirely.
                if (pendingItem instanceof Record) {
                    setTitle(((Record) pendingItem).name);
                    loadSongPage((Record) pendingItem, 0);
                } else {
                    Song track = (Song) pendingItem;
                    if (track != null) {
                        if (track.name != null)
                            setTitle(track.name);
                        loadRecordingPage(track, 0);
                    }
                }
            }
        } else {
            dismissLoading();
            offlineView.setVisibility(View.VISIBLE);
            ToastHelper.showSuccessToast(activity, getString(R.string.message_network_error));
        }
    }

    /**
     * Loads one page of records for a Song, in the order that AppConfig reports. For an empty
     * page, a Record pendingItem fills the duet list with header and empty-state rows; otherwise
     * the empty layout is shown. A non-empty page at offset 0 replaces the list and re-adds the
     * header for duets, while later pages append. recordCount is set to this page's size.
     */
    void loadRecordingPage(Song track, final int offset) {
        int order = AppConfig.getOrderRecordedCount();
        ServerApi2.getRecords(requireActivity(), track, order, offset, new ServerApi2.RecordListCallback() {

            @Override
            public void onResult(Vector<Record> tracks, long total, boolean hasMore, String error) {
                if (error == null) {
                    // A null list ends the request without touching the rows.
                    if (tracks == null) {
                        dismissLoading();
                        stopRefreshing();
                        return;
                    }
                    if (tracks.size() == 0) {
                        if (pendingItem instanceof Record) {
                            // The cast holds because initViews creates DuetListAdapter exactly
                            // when the tag is "sang" and pendingItem is a Record.
                            if (((DuetListAdapter) recordAdapter).getItems().size() == 0)
                                ((DuetListAdapter) recordAdapter).getItems().add(new TransferItem(0));
                            // Trace for an empty duet list: size 0 gets the header
                            // TransferItem(0), size 1 then gets TransferItem(1), which gives 2
                            // rows and one refresh. A list that already holds data rows gets
                            // neither.
                            if (((DuetListAdapter) recordAdapter).getItems().size() == 1) {
                                ((DuetListAdapter) recordAdapter).getItems().add(new TransferItem(1));
                                recordAdapter.notifyDataSetChanged();
                            }
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        listView.setPullLoadEnable(false);
                    } else {
                        // Offset 0 means the first page or a refresh, so the old rows are dropped
                        // instead of kept beneath the new ones.
                        if (offset == 0) {
                            recordAdapter.clear();
                            if (pendingItem instanceof Record)
                                ((DuetListAdapter) recordAdapter).getItems().add(new TransferItem(0));
                            emptyLayout.setVisibility(View.GONE);
                        }
                        listView.setPullLoadEnable(hasMore);
                        Vector<TransferItem> items = new Vector<>();
                        for (int i = 0; i < tracks.size(); i++) {
                            // Type 2 rows carry the Record as detail, its likeCount as size, and
                            // whether it is followed as the active flag.
                            TransferItem item = new TransferItem(2);
                            item.setDetail(tracks.elementAt(i));
                            item.setSize(tracks.elementAt(i).likeCount);
                            item.setActive(isFavorite(tracks.elementAt(i).getId()));
                            items.add(item);
                        }
                        recordAdapter.addItems(items);
                        recordCount = tracks.size();

                    }

                } else {
                    ToastHelper.showSuccessToast(activity, error);
                }
                dismissLoading();
                stopRefreshing();

            }
        });
    }

    /**
     * True when the current profile's followedIds contains the given record id; the load methods
     * use it to mark rows as active.
     */
    private boolean isFavorite(long id) {
        return AppConfig.getCurrentProfile().followedIds.contains(id);
    }

    /**
     * Same flow as loadRecordingPage, for a Record, but the rows are built as TransferItem(3)
     * instead of TransferItem(2).
     */
    private void loadSongPage(Record track, final int offset) {
        int order = AppConfig.getOrderRecordedCount();
        ServerApi2.loadRecords(requireActivity(), track, order, offset, new ServerApi2.RecordListCallback() {

            @Override
            public void onResult(Vector<Record> tracks, long rate, boolean hasMore, String error) {
                if (error == null) {
                    if (tracks == null) {
                        dismissLoading();
                        stopRefreshing();
                        return;
                    }
                    if (tracks.size() == 0) {
                        if (pendingItem instanceof Record) {
                            if (((DuetListAdapter) recordAdapter).getItems().size() == 0)
                                ((DuetListAdapter) recordAdapter).getItems().add(new TransferItem(0));
                            if (((DuetListAdapter) recordAdapter).getItems().size() == 1) {
                                ((DuetListAdapter) recordAdapter).getItems().add(new TransferItem(1));
                                recordAdapter.notifyDataSetChanged();
                            }
                        } else
                            emptyLayout.setVisibility(View.VISIBLE);
                        listView.setPullLoadEnable(false);
                    } else {
                        if (offset == 0) {
                            recordAdapter.clear();
                            if (pendingItem instanceof Record)
                                ((DuetListAdapter) recordAdapter).getItems().add(new TransferItem(0));
                            emptyLayout.setVisibility(View.GONE);
                        }
                        listView.setPullLoadEnable(hasMore);
                        Vector<TransferItem> items = new Vector<>();
                        for (int i = 0; i < tracks.size(); i++) {
                            TransferItem item = new TransferItem(3);
                            item.setDetail(tracks.elementAt(i));
                            item.setSize(tracks.elementAt(i).likeCount);
                            item.setActive(isFavorite(tracks.elementAt(i).getId()));
                            items.add(item);
                        }
                        recordAdapter.addItems(items);
                        // As in loadRecordingPage, this holds only this page's size; onLoadMore
                        // for sang uses the adapter's count instead.
                        recordCount = tracks.size();

                    }

                } else {
                    ToastHelper.showSuccessToast(activity, error);
                }
                dismissLoading();
                stopRefreshing();
            }
        });
    }

    /**
     * Loads the next page of the static user's recordings and sends the recordCount field as the
     * server offset. Rows use the default TransferItem type.
     */
    private void loadRecordedPage(final int offset) {
        ServerApi2.getAccountRecords(MainActivity.getInstance(), user, recordCount,
                new ServerApi2.RecordListCallback() {

                    @Override
                    public void onResult(Vector<Record> tracks, long total, boolean hasMore, String error) {
                        if (error == null) {
                            if (tracks != null) {
                                if (tracks.size() == 0) {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    listView.setPullLoadEnable(false);
                                } else {
                                    if (recordCount == 0) {
                                        recordAdapter.clear();
                                        emptyLayout.setVisibility(View.GONE);
                                    }
                                    listView.setPullLoadEnable(hasMore);
                                    Vector<TransferItem> items = new Vector<>();
                                    for (int i = 0; i < tracks.size(); i++) {
                                        TransferItem item = new TransferItem();
                                        item.setDetail(tracks.elementAt(i));
                                        item.setSize(tracks.elementAt(i).likeCount);
                                        item.setActive(isFavorite(tracks.elementAt(i).getId()));
                                        items.add(item);
                                    }
                                    recordAdapter.addItems(items);
                                    // recordCount is a running total here: 0, then 20 after a
                                    // 20-row page, then 35 after a 15-row page.
                                    recordCount = recordCount + tracks.size();

                                }
                            }

                        } else {
                            ToastHelper.showSuccessToast(activity, error);
                        }
                        dismissLoading();
                        stopRefreshing();
                    }
                });

    }

    /**
     * Builds the views and adapter for the tag before loadData runs, then shows the loading
     * dialog, which the first load callback dismisses.
     */
    private void initViews(View v) {
        tag = getArguments().getString("TAG");
        if (tag.equals("youtube")) {

        } else if (tag.equals("sang")) {
            // The sang tab reuses the imgDone view as a sort button that opens showOrderMenu.
            ImageView imgOrder = v.findViewById(R.id.imgDone);
            imgOrder.setImageResource(R.drawable.order3x);
            imgOrder.setVisibility(View.VISIBLE);
            imgOrder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showOrderMenu();
                }
            });
        }

        emptyLayout = v.findViewById(R.id.lnNoresult);
        emptyText = v.findViewById(R.id.tvNodata);
        listView = v.findViewById(R.id.lvPullandLoadRecord);
        listView.setListViewListener(this);
        offlineView = v.findViewById(R.id.offline_view);
        refreshButton = v.findViewById(R.id.btRefresh);
        refreshButton.setOnClickListener(this);

        // Search-type tabs list songs; the other tabs list recordings
        if (tag.equals("search") || tag.equals("youtube") || tag.equals("duet") || tag.equals("mp3")) {
            songAdapter = new SongListAdapter(activity);
            songAdapter.setActionListener(this);
        } else {
            if (tag.equals("sang") && pendingItem instanceof Record) {
                recordAdapter = new DuetListAdapter(activity, (Record) pendingItem);
            } else {
                recordAdapter = new RecordingListAdapter(activity);
            }
            // This fragment is passed as both listeners, since it implements the item-click and
            // user-select interfaces.
            recordAdapter.setListeners(this, this);
        }
        includeBar = v.findViewById(R.id.include_bar);
        if (tag.equals("recorded")) {
            includeBar.setVisibility(View.GONE);
        }

        emptyText.setText(activity.getString(R.string.no_record));

        // The dialog is created once and reused across reloads.
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(activity);
        showLoading();

    }

    /**
     * The sort sheet needs the Song itself, so a Record is unwrapped to its song field.
     */
    void showOrderMenu() {
        Song t;
        if (pendingItem instanceof Record) {
            t = ((Record) pendingItem).song;
        }

        else {
            t = (Song) pendingItem;

        }
        SortOrderSheet.show(activity, t, new SortOrderSheet.OrderCallback() {

            @Override
            public void onSelected(int which) {
                // Menu choices 1 to 4 store OrderRecorded values 2, 3, 0 and 1, so choosing 3
                // stores 0. Any other choice stores nothing but still saves and reloads.
                switch (which) {
                    case 1:

                        AppConfig.mainConfig.putSafe(new NSNumber(2),
                                "OrderRecorded");
                        break;
                    case 2:
                        AppConfig.mainConfig.putSafe(new NSNumber(3),
                                "OrderRecorded");
                        break;
                    case 3:
                        AppConfig.mainConfig.putSafe(new NSNumber(0),
                                "OrderRecorded");
                        break;
                    case 4:
                        AppConfig.mainConfig.putSafe(new NSNumber(1),
                                "OrderRecorded");
                        break;

                }

                // The config is saved and the list reloaded from offset 0, so the load methods,
                // which read the order from AppConfig, apply the new choice.
                AppConfig.saveConfigFile();
                showLoading();
                if (pendingItem instanceof Record)
                    loadSongPage((Record) pendingItem, 0);
                else
                    loadRecordingPage((Song) pendingItem, 0);

            }
        });
    }

    /**
     * Only the recorded and sang tabs reload, as they are the ones with pull-refresh enabled.
     * Resetting recordCount and the list's last item position starts paging over. When offline, a
     * toast is shown and the indicators are stopped so the header does not keep spinning.
     */
    @Override
    public void onRefresh() {
        if (NetworkUtils.isConnected(activity)) {
            recordCount = 0;
            listView.resetLastItemPosition();
            if (tag.equals("recorded")) {
                loadRecordedPage(recordCount);
            } else if (tag.equals("sang")) {
                if (pendingItem instanceof Record)
                    loadSongPage((Record) pendingItem, 0);
                else
                    loadRecordingPage((Song) pendingItem, 0);

            }
        } else {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
            stopRefreshing();
        }

    }

    /**
     * Continues paging for the current tab: the search-type tabs send the offset field, recorded
     * sends recordCount, and sang uses the adapter's row count.
     */
    @Override
    public void onLoadMore() {
        if (NetworkUtils.isConnected(activity)) {
            if (tag.equals("youtube")) {
                loadYoutubePage(key, null);
            } else if (tag.equals("search")) {
                loadSearchPage(offset, key);
            } else if (tag.equals("recorded")) {
                loadRecordedPage(recordCount);
            } else if (tag.equals("sang")) {
                // The adapter's current row count, without the duet header row, is passed as the
                // offset for the next page.
                int itemCount = recordAdapter.getCount();
                // Example: a duet list showing the header and 20 records has a count of 21, so the
                // next page starts at offset 20. The Song list has no header and passes the count
                // unchanged.
                if (pendingItem instanceof Record)
                    loadSongPage((Record) pendingItem, itemCount - 1);
                else
                    loadRecordingPage((Song) pendingItem, itemCount);

            } else if (tag.equals("duet")) {
                loadDuetPage(offset, key);
            } else if (tag.equals("mp3")) {
                loadMp3Page(offset, key);
            }
        } else {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
            stopRefreshing();
        }
    }

    /**
     * Back goes to the previous tab inside MainActivity and otherwise finishes the host activity.
     * The offline view's refresh button shows the loading dialog and reruns loadData.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showPreviousTab();
                } else {
                    activity.finish();
                }
                break;
            case R.id.btRefresh:
                showLoading();
                loadData();
                break;
        }
    }

    /**
     * The isRegistered check avoids registering twice, which EventBus rejects with an exception;
     * onDestroy unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated only once per instance, and later calls return the kept rootView. Setting
        // resumed here makes onViewCreated load the first page.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_record, null);
            initViews(rootView);
            resumed = true;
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

    /**
     * Event 1 removes holder.value from the list after 500 ms, and the value must be a
     * Record. Event 2 reloads the recorded list from the start.
     */
    @Subscribe
    public void onEvent(ValueHolder holder) {
        if (holder.number == 1) {
            // Handler() binds to the calling thread's looper, so the removal runs 500 ms later on
            // the thread that delivered the event.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The null check skips song tabs, which have no recordAdapter.
                    if (recordAdapter != null)
                        recordAdapter.removeRecord((Record) holder.value);
                }
            }, 500);
        } else if (holder.number == 2 && recordAdapter != null) {
            // Resetting recordCount first makes loadRecordedPage start at offset 0 and clear the
            // existing rows.
            recordCount = 0;
            loadRecordedPage(0);
        }
    }

    @Override
    public void onPause() {
        // Cleared so that a view re-created after this pause is not reloaded by onViewCreated.
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first creation loads data. When a kept view comes back, the recorded tab instead
        // re-derives recordCount from the adapter, so load-more continues after the rows already
        // shown.
        if (resumed) {
            loadData();
        } else {
            if (getArguments().getString("TAG").equals("recorded")) {
                if (recordAdapter != null) {
                    recordAdapter.getLastRecord();
                    recordCount = recordAdapter.getCount();
                }

            }
        }
        // imgBack comes from the base fragment, and its clicks go to onClick.
        imgBack.setOnClickListener(this);

    }

    @Override
    public void onUserClick(UserProfile user) {
        // Another user's name opens their profile; the current user's own id calls
        // onSettingsChanged on MainActivity instead.
        if (user.getId() != AppConfig.getCurrentProfile().user.getId())
            ActivityFragmentCarrier.openUserProfile(activity, user);
        else
            MainActivity.getInstance().onSettingsChanged();
    }

    @Override
    public void onItemClick(Record track) {
        // When the menu publishes a record, the new record is handed to the adapter through
        // updateRecord.
        ShareMenuHelper.showSongMenu(getActivity(), track, new SongCallback() {
            @Override
            public void onRecordPublished(Record newTrack) {
                recordAdapter.updateRecord(newTrack);
            }
        });
    }

    /**
     * Record rows get the song menu with a no-op callback. Song rows get the song/selrovex
     * menu, and any other model is ignored.
     */
    @Override
    public void onSongAction(BaseModel song) {
        if (song instanceof Record) {
            ShareMenuHelper.showSongMenu(activity, (Record) song, new SongCallback() {
                @Override
                public void onRecordPublished(Record newTrack) {
                }
            });
        } else {
            if (song instanceof Song)
                ShareMenuHelper.showSongOrSelrovexMenu(activity, song, false, null);
        }

    }

}
