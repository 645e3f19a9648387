/*
 * Runs a song search screen: it wires a text field, a suggestion drop-down, a history list and a
 * pull-to-refresh result list, and routes each submitted keyword by searchMode. Mode 1 pages
 * server records into a FeedAdapter. Mode 2 fires several server and YouTube requests at once,
 * each filling its own section vector, and publishIfReady merges them into the SongListAdapter
 * once every awaited section has answered. Modes 3 to 5 filter the current profile's local data
 * after a short delay. The constructor must run initViews before anything else, and setSearchMode
 * picks the adapter and resets to the history view. Progress goes out through Callback.
 */
package app.adapter.song;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.adapter.FeedAdapter;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;
import app.callback.SongCallback;
import app.dialog2.ShareMenuHelper;
import app.loader2.YoutubeSearch;
import app.model2.BaseModel;
import app.model2.LocationInfo;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.Song;
import app.model2.SongStats;
import app.model2.UserProfile;
import v9.AppConfig;
import app.selrovex.ListItem;
import app.selrovex.SongListFragment;
import app.system.AppUtils;
import app.util.KeyboardUtils;
import app.util.NetworkUtils;
import app.util.AppPreferences;
import app.util.ToastHelper;
import app.util.UserNameSpans;
import app.util2.AppHelper;
import app.avatar2.TransferItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Registered as listener on both adapters and on the list view, so "more" rows, song menus,
 * refresh and load-more all call back into this object.
 */
public class SearchController implements SongListAdapter.QueryListener, PullAndLoadListview.ListViewListener,
        UserNameSpans.UserSelectListener, SongListAdapter.SongActionListener {
    /**
     * Null unless the context is a MainActivity; the server loaders, section builders and onQuery
     * all read activity, tabsAdapter or fragmentSwitcher, so they rely on that case.
     */
    private MainActivity activity;
    /**
     * Last submitted search text, reused by onRefresh, onLoadMore and onQuery; empty until the
     * first search.
     */
    private String keyword = "";
    /**
     * Count of records already received in mode 1 paging, sent as the offset of the next request;
     * resetSearch and onRefresh put it back to 0.
     */
    private long resultOffset = 0;
    private PullAndLoadListview searchList;
    private ListView historyList;
    private LinearLayout noResultLayout;
    private ImageView clearButton;
    private TextView cancelButton;
    private SongListAdapter listAdapter;
    private FeedAdapter resultAdapter;
    private FragmentSwitcher fragmentSwitcher;
    private FragmentTabsAdapter tabsAdapter;
    private AutoCompleteTextView searchInput;
    private SuggestionAdapter suggestionAdapter;
    private Context context;
    /**
     * Selects the branch taken in search(); set through setSearchMode, which also swaps the list
     * adapter.
     */
    private int searchMode = 1;
    /**
     * Merged sections built by publishIfReady; resetSearch clears it so one search's sections are
     * not added twice.
     */
    private Vector<ListItem> allItems = new Vector<>();
    /**
     * For each section vector, null means its request has not answered yet and an empty vector
     * means it answered with nothing; publishIfReady depends on this difference.
     */
    private Vector<ListItem> recordItems;
    private Vector<ListItem> duetItems;
    private Vector<ListItem> youtubeItems;
    private Vector<ListItem> mp3Items;
    private View rootView;
    private Callback callback;
    /**
     * Held so cancel() can stop a YouTube search still running; set back to null when results
     * arrive.
     */
    YoutubeSearch youtubeTask;

    /**
     * The context must be an Activity, since initViews casts it to read the display size and build
     * the adapters.
     */
    public SearchController(Context context, View view, Callback callback) {
        this.context = context;
        this.rootView = view;
        this.callback = callback;
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
            fragmentSwitcher = activity.getFragmentSwitcher();
            tabsAdapter = activity.getPagerAdapter();
        }
        initViews(view);
    }

    /**
     * Shows the last keyword as hint, or the default search text when keyword is empty. It nulls
     * every section so publishIfReady waits for fresh answers, empties both adapters and restarts
     * paging at offset 0.
     */
    private void resetSearch() {
        if (!TextUtils.isEmpty(keyword)) {
            searchInput.setHint(keyword);
        } else {
            searchInput.setHint(context.getResources().getString(R.string.search));
        }
        allItems.clear();
        recordItems = null;
        youtubeItems = null;
        duetItems = null;
        mp3Items = null;
        resultAdapter.clearItems();
        listAdapter.clear();
        resultOffset = 0;
    }

    /**
     * Normalizes the word through AppUtils.normalizeVietnamese before every mode. A searchMode
     * outside 1 to 5 matches no case, so nothing is searched and callback.onDataReady is not
     * called.
     */
    private void search(final String word) {
        final String normalized = AppUtils.normalizeVietnamese(word);
        switch (searchMode) {
            case 1:
                searchPagedRecords(normalized);
                break;
            case 2:
                searchAll(normalized);
                break;
            case 3:
                // The Handler is bound to the looper of the thread calling search, so the local
                // filter runs on that same thread 200 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchLocalSongsNormalized(normalized);
                    }
                }, 200);
                break;
            case 4:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchLocalSongs(normalized);
                    }
                }, 200);
                break;
            case 5:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchLocalMedia(normalized);
                    }
                }, 200);
                break;
        }
    }

    /**
     * Asks ServerApi2.searchFrom for the first page (offset 0) and builds the duet section: a
     * header, at most three records, and a "duet" more-row when there are more than three. With 5
     * results that is header, 3 records and the more-row, 5 entries. An error code only shows a
     * toast and leaves the section empty; every path ends in publishIfReady so the merge is not
     * blocked.
     */
    private void loadDuets(String word) {
        ServerApi2.searchFrom(activity, word, 0, new ServerApi2.RecordListCallback() {
            @Override
            public void onResult(Vector<Record> results, long offset, boolean hasMore, String errorCode) {
                duetItems = new Vector<>();
                if (errorCode == null) {
                    if (results != null && results.size() > 0) {
                        // The icon comes from a theme attribute, and the TypedArray must be
                        // recycled once the drawable is read.
                        TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.icon_duet});
                        Drawable icon = a.getDrawable(0);
                        a.recycle();
                        duetItems.add(new ListItem(icon, null, activity.getString(R.string.duet_cap), 0));
                        // The i != 3 test caps the section at three records, while i <
                        // results.size() stops earlier when fewer came back.
                        for (int i = 0; i < results.size() && i != 3; i++) {
                            ListItem listItem = new ListItem(4, true);
                            listItem.setRecord(results.elementAt(i));
                            duetItems.add(listItem);
                        }
                        if (results.size() > 3) {
                            duetItems.add(new ListItem(2, "duet"));
                        }
                    }
                } else {
                    ToastHelper.showSuccessToast((Activity) context, errorCode);
                }
                publishIfReady();
            }
        });
    }

    /**
     * Lower-case substring match over the profile's collections; each hit becomes a checked
     * ListItem built with 4. Items are appended to listAdapter without clearing it first, relying
     * on resetSearch having emptied it. The list or the no-result view is shown, then onDataReady
     * fires.
     */
    private void searchLocalSongs(String word) {
        historyList.setVisibility(View.GONE);
        final String keyword = word.toLowerCase();
        Vector<ListItem> listRecords = new Vector<>();
        List<Record> records = AppConfig.getCurrentProfile().levelSettings.getCollections();
        List<Record> temp = new ArrayList<>();
        for (Record entity : records) {
            if (entity.name.toLowerCase().contains(keyword)) {
                temp.add(entity);
            }
        }
        if (temp.size() > 0) {
            searchList.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
            for (int i = 0; i < temp.size(); i++) {
                Record entity = temp.get(i);
                ListItem item = new ListItem(4, false);
                item.setRecord(entity);
                item.checked = true;
                listRecords.add(item);
            }
            listAdapter.addItems(listRecords);
        } else {
            searchList.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.VISIBLE);
        }
        callback.onDataReady();
    }

    /**
     * Same matching over levelSettings.songs, a mixed list: only Song and Record entries are
     * tested, anything else is skipped. Matches keep their order in the source list.
     */
    private void searchLocalMedia(String word) {
        historyList.setVisibility(View.GONE);
        final String keyword = word.toLowerCase();
        Vector<ListItem> listRecords = new Vector<>();
        List<BaseModel> records = AppConfig.getCurrentProfile().levelSettings.songs;
        List<BaseModel> temp = new ArrayList<>();
        for (BaseModel entity : records) {
            if (entity instanceof Song && ((Song) entity).name.toLowerCase().contains(keyword)) {
                temp.add(entity);
            } else if (entity instanceof Record && ((Record) entity).name.toLowerCase().contains(keyword)) {
                temp.add(entity);
            }
        }
        if (temp.size() > 0) {
            searchList.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
            for (int i = 0; i < temp.size(); i++) {
                BaseModel model = temp.get(i);
                if (model instanceof Song) {
                    Song entity = (Song) model;
                    // Songs with sourceType 2 get a ListItem built with 5, other songs one built
                    // with 1, and records one built with 4.
                    if (entity.sourceType == 2) {
                        ListItem item = new ListItem(5, false);
                        item.setSong(entity);
                        item.checked = true;
                        listRecords.add(item);
                    } else {
                        ListItem item = new ListItem(1, false);
                        item.setSong(entity);
                        item.checked = true;
                        listRecords.add(item);
                    }
                } else if (model instanceof Record) {
                    Record perform = (Record) model;
                    ListItem item = new ListItem(4, false);
                    item.setRecord(perform);
                    item.checked = true;
                    listRecords.add(item);
                }
            }
            listAdapter.addItems(listRecords);
        } else {
            searchList.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.VISIBLE);
        }
        callback.onDataReady();
    }

    /**
     * Unlike searchLocalSongs, it clears listAdapter itself. Both keyword and song names are
     * lower-cased and passed through AppHelper.removeDiacritics, so spellings that differ only in
     * marks that helper strips match each other.
     */
    private void searchLocalSongsNormalized(String word) {
        historyList.setVisibility(View.GONE);
        listAdapter.clear();
        Vector<ListItem> listRecords = new Vector<>();
        List<Song> records = AppConfig.getCurrentProfile().levelSettings.getSongs();
        List<Song> temp = new ArrayList<>();
        String keyword = AppHelper.removeDiacritics(word.toLowerCase());
        for (Song entity : records) {
            if (AppHelper.removeDiacritics(entity.name.toLowerCase()).contains(keyword)) {
                temp.add(entity);
            }
        }
        if (temp.size() > 0) {
            searchList.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
            for (int i = 0; i < temp.size(); i++) {
                Song entity = (Song) temp.get(i);
                if (entity.sourceType == 2) {
                    ListItem item = new ListItem(5, false);
                    item.setSong(entity);
                    item.checked = true;
                    listRecords.add(item);
                } else {
                    ListItem item = new ListItem(1, false);
                    item.setSong(entity);
                    item.checked = true;
                    listRecords.add(item);
                }
            }
            listAdapter.addItems(listRecords);
        } else {
            searchList.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.VISIBLE);
        }
        callback.onDataReady();
    }

    /**
     * Starts every section load at once; their callbacks can return in any order, and
     * publishIfReady merges them. loadMp3 runs only when matchesCountryList("spm3") is true, the
     * same test publishIfReady uses to decide whether to wait for mp3Items. Offline, no section is
     * requested: onDataReady fires and a toast tells the user.
     */
    private void searchAll(String word) {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            loadRecords(word);
            loadYoutube(word);
            loadDuets(word);
            if (AppConfig.matchesCountryList("spm3")) {
                loadMp3(word);
            }
            return;
        }
        callback.onDataReady();
        ToastHelper.showSuccessToast(activity, context.getResources().getString(R.string.internet_offline));
    }

    /**
     * Builds the record section from the first page of ServerApi2.loadItemsPage: header at index
     * 0, up to three songs, and a "search" more-row when there are more than three.
     */
    private void loadRecords(String word) {
        historyList.setVisibility(View.GONE);
        if (NetworkUtils.isNetworkAvailable(activity)) {
            ServerApi2.loadItemsPage(activity, word, 0, new ServerApi2.HistoryCallback() {
                @Override
                public void onListLoaded(Vector<BaseModel> results, String keyword, long offset, boolean hasMore, String msg) {
                    recordItems = new Vector<>();
                    if (msg == null) {
                        if (results != null && results.size() != 0) {
                            noResultLayout.setVisibility(View.GONE);
                            TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.icon_result});
                            Drawable icongiongnoi = a.getDrawable(0);
                            a.recycle();
                            recordItems.add(0, new ListItem(icongiongnoi, null, activity.getString(R.string.record_recomment), 0));
                            for (int i = 0; i < results.size() && i != 3; i++) {
                                ListItem listItem = new ListItem(1, false);
                                // Each element of results is cast to SongStats, and its songRecord
                                // is what gets shown.
                                SongStats stats = (SongStats) results.elementAt(i);
                                listItem.setSong(stats.songRecord);
                                recordItems.add(listItem);
                            }
                            if (results.size() > 3) {
                                recordItems.add(new ListItem(2, "search"));
                            }
                        }
                    } else {
                        ToastHelper.showSuccessToast(activity, msg);
                    }
                    publishIfReady();
                }

                @Override
                public void onFailure(Vector<BaseModel> results, double latitude, LocationInfo location,
                        long offset, boolean hasMore, String message) {
                    // An empty section is set so the other sections can still be published.
                    recordItems = new Vector<>();
                    publishIfReady();
                }
            });
        } else {
            // Offline path: no section is set, so publishIfReady cannot merge and onDataReady is
            // sent here.
            callback.onDataReady();
            ToastHelper.showSuccessToast(activity,
                    context.getResources().getString(R.string.internet_offline));
        }
    }

    /**
     * The task is stored before start so cancel() can reach it while it is running.
     */
    private void loadYoutube(String word) {
        YoutubeSearch task = new YoutubeSearch();
        youtubeTask = task;
        task.start(activity, word, new YoutubeSearch.SearchListener() {
            @Override
            public void onResults(ArrayList<Song> results, String msg) {
                // Cleared first, so a later cancel() does not touch a finished task.
                youtubeTask = null;
                youtubeItems = new Vector<>();
                // A null list is treated as failure. A non-null but empty list adds no YouTube
                // header.
                if (results != null) {
                    if (results.size() > 0) {
                        youtubeItems.add(new ListItem(activity.getResources().getDrawable(R.drawable.expoler_youtube_result3x), null, activity.getString(R.string.record_karaoke), 0));
                    }
                    for (int i = 0; i < results.size() && i != 3; i++) {
                        ListItem listItem = new ListItem(1, true);
                        listItem.setSong(results.get(i));
                        youtubeItems.add(listItem);
                    }
                    // The "youtube" tag makes onQuery add the karaoke suffix when the more-row is
                    // tapped.
                    if (results.size() > 3) {
                        youtubeItems.add(new ListItem(2, "youtube"));
                    }
                    publishIfReady();
                } else {
                    ToastHelper.showSuccessToast(activity, msg);
                    callback.onDataReady();
                    // An empty section is set after the failure toast so the other sections can
                    // still be merged.
                    youtubeItems = new Vector<>();
                    publishIfReady();
                }
            }
        });
    }

    /**
     * Same section pattern over ServerApi2.searchSongs: a header, up to three songs as ListItems
     * built with 5, and an "mp3" more-row past three. The error path leaves the section empty but
     * still calls publishIfReady.
     */
    private void loadMp3(String word) {
        ServerApi2.searchSongs(activity, word, 0, new ServerApi2.PagedCallback<Song>() {
            @Override
            public void onResult(ArrayList<Song> items, boolean hasMore, String messageCode) {
                mp3Items = new Vector<>();
                if (messageCode == null) {
                    if (items != null && items.size() > 0) {
                        TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.icon_mp3});
                        Drawable icon = a.getDrawable(0);
                        a.recycle();
                        mp3Items.add(new ListItem(icon, null, activity.getString(R.string.mp3_cap), 0));
                        for (int i = 0; i < items.size() && i != 3; i++) {
                            ListItem listItem = new ListItem(5, true);
                            listItem.setSong(items.get(i));
                            mp3Items.add(listItem);
                        }
                        if (items.size() > 3) {
                            mp3Items.add(new ListItem(2, "mp3"));
                        }
                    }
                } else {
                    ToastHelper.showSuccessToast((Activity) context, messageCode);
                }
                publishIfReady();
            }
        });
    }

    /**
     * Requests one page at the current resultOffset. Offset 0 means a fresh search, so the feed is
     * cleared first. Each non-empty page advances the offset by its size, so pages of 20 and then
     * 20 are requested at 0, 20 and 40.
     */
    private void searchPagedRecords(String word) {
        historyList.setVisibility(View.GONE);
        if (NetworkUtils.isNetworkAvailable(context)) {
            ServerApi2.searchByOffset(activity, word, resultOffset, new ServerApi2.RecordListCallback() {
                @Override
                public void onResult(Vector<Record> results, long offset, boolean hasMore, String messageCode) {
                    if (messageCode == null) {
                        if (resultOffset == 0) {
                            resultAdapter.clearItems();
                        }
                        // Relies on results being non-null whenever messageCode is null.
                        if (results.size() > 0) {
                            resultOffset += (long) results.size();
                            // Load-more stays enabled only while the server reports more pages; an
                            // empty page turns it off.
                            searchList.setPullLoadEnable(hasMore);
                            Vector<TransferItem> transferItems = new Vector<>();
                            for (int i = 0; i < results.size(); i++) {
                                TransferItem transferItem = new TransferItem();
                                Record perform = results.elementAt(i);
                                transferItem.setDetail(perform);
                                // Each TransferItem carries the record, its likeCount as size, and
                                // whether its id is in the profile's followedIds.
                                transferItem.setSize(perform.likeCount);
                                transferItem.setActive(isFavorite(perform.getId()));
                                transferItems.add(transferItem);
                            }
                            resultAdapter.addItems(transferItems);
                        } else {
                            searchList.setPullLoadEnable(false);
                        }
                        // The no-result view follows the adapter's total count, not this page's
                        // size, so an empty later page keeps earlier results visible.
                        if (resultAdapter.getCount() == 0) {
                            noResultLayout.setVisibility(View.VISIBLE);
                        } else {
                            noResultLayout.setVisibility(View.GONE);
                        }
                        callback.onDataReady();
                    } else {
                        callback.onDataReady();
                        ToastHelper.showSuccessToast((Activity) context, messageCode);
                    }
                    // Every path, offline included, ends the list's refresh and load-more
                    // indicators.
                    finishRefresh();
                }
            });
        } else {
            callback.onDataReady();
            ToastHelper.showSuccessToast((Activity) context,
                    context.getResources().getString(R.string.internet_offline));
            finishRefresh();
        }
    }

    /**
     * Returns the screen to its idle state: results cleared, stored history shown, input focused
     * and keyboard raised.
     */
    private void showHistory() {
        resetSearch();
        historyList.setVisibility(View.VISIBLE);
        // Most recent searches first
        List history = AppPreferences.getHistory(context);
        // Reverses the returned list in place before handing it to the adapter.
        Collections.reverse(history);
        historyList.setAdapter(new ArrayAdapter(context, R.layout.textview1, history));
        searchInput.setFocusable(true);
        searchInput.requestFocus();
        KeyboardUtils.showKeyboard(searchInput);
    }

    private void initViews(View view) {
        searchList = view.findViewById(R.id.lvSearchSong);
        historyList = view.findViewById(R.id.lvHistory);
        // A history tap runs the same start sequence as the search key. keyword is set before
        // resetSearch, so the hint becomes that keyword.
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = (String) historyList.getAdapter().getItem(position);
                searchInput.setText(key);
                keyword = key;
                AppPreferences.addHistory(context, keyword);
                resetSearch();
                callback.onSearchStarted();
                search(keyword);
            }
        });
        noResultLayout = view.findViewById(R.id.lnNoresult);
        // resultAdapter serves mode 1 and listAdapter the other modes; setSearchMode decides which
        // one the list shows.
        resultAdapter = new FeedAdapter((Activity) context, this);
        resultAdapter.showAds = false;
        listAdapter = new SongListAdapter((Activity) context);
        listAdapter.setQueryListener(this);
        listAdapter.setActionListener(this);
        listAdapter.showAds = false;
        // Pull-load stays off until a paged search reports hasMore.
        searchList.setPullLoadEnable(false);
        searchList.setListViewListener(this);
        // Display size sets the suggestion drop-down to half the screen height and the full width.
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);
        searchInput = view.findViewById(R.id.autoSearch);
        searchInput.setDropDownHeight(size.y / 2);
        searchInput.setDropDownWidth(size.x);
        suggestionAdapter = new SuggestionAdapter(context);
        searchInput.setAdapter(suggestionAdapter);
        cancelButton = view.findViewById(R.id.tvCancel_record);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
        clearButton = view.findViewById(R.id.imgCleartext);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is hidden only when the field is empty.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled; returning false for other actions leaves
                // them to the system.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                // Text is trimmed, so input of only spaces counts as empty and shows the prompt
                // toast instead of searching; returning true consumes the action either way.
                keyword = searchInput.getText().toString().trim();
                if (!TextUtils.isEmpty(keyword)) {
                    searchInput.setHint(context.getResources().getString(R.string.search));
                    AppPreferences.addHistory(context, keyword);
                    resetSearch();
                    callback.onSearchStarted();
                    search(keyword);
                } else {
                    ToastHelper.showSuccessToast((Activity) context,
                            context.getString(R.string.input_search_text_mess));
                }
                return true;
            }
        });
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Casts the suggestion at that position to String, so SuggestionAdapter's items
                // must be Strings.
                String key = (String) searchInput.getAdapter().getItem(position);
                keyword = key;
                AppPreferences.addHistory(context, keyword);
                resetSearch();
                callback.onSearchStarted();
                search(keyword);
            }
        });
        // Clearing the text also resets results and returns to the history list.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                showHistory();
            }
        });
    }

    private boolean isFavorite(long id) {
        // followedIds.contains receives the id autoboxed as a Long.
        return AppConfig.getCurrentProfile().followedIds.contains(id);
    }

    private void finishRefresh() {
        searchList.stopRefresh();
        searchList.stopLoadMore();
    }

    // Shows the combined results once every section has finished loading
    private synchronized void publishIfReady() {
        // Waits until records, YouTube and duets have all answered, and mp3 too when the country
        // test passes. synchronized keeps two callbacks arriving together from both passing this
        // check and merging twice.
        if (recordItems == null || youtubeItems == null || duetItems == null) {
            return;
        } else if (AppConfig.matchesCountryList("spm3") && mp3Items == null) {
            return;
        }
        // Sections are always merged in this fixed order, records, YouTube, duets, then mp3,
        // whatever order the answers arrived in.
        allItems.addAll(recordItems);
        allItems.addAll(youtubeItems);
        allItems.addAll(duetItems);
        if (AppConfig.matchesCountryList("spm3")) {
            allItems.addAll(mp3Items);
        }
        listAdapter.addItems(allItems);
        if (listAdapter.getCount() == 0) {
            noResultLayout.setVisibility(View.VISIBLE);
        } else {
            noResultLayout.setVisibility(View.GONE);
        }
        // Runs once per completed merge, after the no-result view matches the adapter count.
        callback.onDataReady();
    }

    /**
     * Only the YouTube task is held here, so it is the only request this method stops. The input
     * is emptied, the no-result view hidden and the keyboard closed.
     */
    public void cancel() {
        if (youtubeTask != null) {
            youtubeTask.cancel();
            youtubeTask = null;
        }
        searchInput.setText("");
        noResultLayout.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(searchInput);
    }

    /**
     * Mode 1 shows the paged feed with pull-to-refresh; every other mode shows listAdapter without
     * it. showHistory then clears results left from the previous mode.
     */
    public void setSearchMode(int mode) {
        this.searchMode = mode;
        if (searchMode == 1) {
            searchList.setPullRefreshEnable(true);
            searchList.setAdapter(resultAdapter);
        } else {
            searchList.setPullRefreshEnable(false);
            searchList.setAdapter(listAdapter);
        }
        showHistory();
    }

    @Override
    public void onRefresh() {
        // Offset 0 makes searchPagedRecords clear the feed before adding the first page again.
        resultOffset = 0;
        searchList.resetLastItemPosition();
        search(keyword);
    }

    @Override
    public void onQuery(String action) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastHelper.showSuccessToast((Activity) context,
                    context.getResources().getString(R.string.internet_offline));
        } else if (action.equals("youtube")) {
            String query = keyword.toLowerCase();
            // For YouTube, " karaoke" is appended unless the lower-cased keyword already contains
            // it: "hello" becomes "hello karaoke", while "Karaoke Hits" stays "karaoke hits".
            if (query.indexOf("karaoke") == -1) {
                query += " karaoke";
            }
            // Each tap adds a new SongListFragment tab and switches to it as the last page.
            tabsAdapter.addFragment(SongListFragment.newInstance("youtube", query, null));
            fragmentSwitcher.setCurrentItem(tabsAdapter.getCount() - 1);
        } else {
            tabsAdapter.addFragment(SongListFragment.newInstance(action, keyword, null));
            fragmentSwitcher.setCurrentItem(tabsAdapter.getCount() - 1);
        }
    }

    /**
     * resultOffset is kept, so in mode 1 this fetches the next page after those already shown.
     */
    @Override
    public void onLoadMore() {
        search(keyword);
    }

    /**
     * onSearchStarted fires before each search, onDataReady when results are shown or a search
     * fails, and onCancel when the cancel button is pressed.
     */
    public interface Callback {
        void onDataReady();

        void onSearchStarted();

        void onCancel();
    }

    @Override
    public void onSongAction(BaseModel item) {
        if (item instanceof Record) {
            ShareMenuHelper.showSongMenu(context, (Record) item, new SongCallback() {
                @Override
                public void onRecordPublished(Record performance) {

                }
            });
        } else if (item instanceof Song) {
            ShareMenuHelper.showSongOrSelrovexMenu(context, item, false, null);
        }
    }

    @Override
    public void onUserClick(UserProfile user) {
    }
}
