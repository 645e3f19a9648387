/*
 * Shows one user's recordings in a RecyclerView, as either the "recorded" list or the "duet" list,
 * loaded page by page from ServerApi2 with endless scrolling. Server results are merged into
 * recordedVideos or duetVideos, and each change rebuilds the adapter's TransferItem list from
 * those vectors. The two offsets and the shared isLoading flag carry paging state between the load
 * methods and their callbacks. Views are built once in onActivityCreated, which starts the first
 * load. EventBus messages delivered to onEvent refresh, reload or reorder the loaded items.
 */
package app.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;

import app.avatar2.TransferItem;
import app.callback.SongCallback;
import app.dialog2.ShareMenuHelper;
import app.event.ValueHolder;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.LinearLoadMoreListener;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RecordedListFragment2 extends PageFragment {
    public RecyclerView recyclerView;
    /**
     * Only the adapter matching listType is created, so the other stays null and every use of
     * these two fields checks for null.
     */
    private RecordedListAdapter recordedAdapter;
    private RecordedListAdapter duetAdapter;
    public UserProfile user;
    /**
     * Offset for the next request. A result that arrives while the offset is 0 replaces the whole
     * list instead of appending.
     */
    private int recordedOffset = 0;
    private int duetOffset = 0;
    /**
     * Counts pages in a row that added nothing to recordedVideos. It is reset to 0 after a page is
     * shown.
     */
    private int retryCount = 0;

    /**
     * "recorded" or "duet" selects the adapter, the backing vector and the server call used by
     * every load.
     */
    private String listType = "";
    private Vector<Record> recordedVideos = new Vector<Record>();
    private Vector<Record> duetVideos = new Vector<Record>();
    /**
     * When true, the next onShown runs a full reload and clears the flag.
     */
    boolean needsRefresh = false;
    /**
     * Inflated once and returned again on later onCreateView calls, so the list and its state
     * survive view recreation.
     */
    private View rootView;
    LinearLoadMoreListener endlessScroll = null;

    public static RecordedListFragment2 newInstance(UserProfile user, String listType) {
        RecordedListFragment2 fragment = new RecordedListFragment2();
        fragment.user = user;
        fragment.listType = listType;

        return fragment;
    }

    /**
     * Feat records are folded into an entry already in the list instead of being added. Example:
     * feat A with masterId 7 is stored; then feat B with masterId 7 arrives, so B.recorder goes
     * into A.featUsers and B is dropped; then master 7 arrives and is also dropped. Returns true
     * when the list grew or is still empty.
     */
    private boolean mergeVideos(Vector<Record> newRecords) {
        int orglen = recordedVideos.size();
        for (int i = 0; i < newRecords.size(); i++) {
            Record r = newRecords.elementAt(i);
            boolean bAdd = true;
            if (!r.isMaster) {
                if (r.hasFeatUser()) {
                    bAdd = true;
                    for (int n = 0; n < recordedVideos.size(); n++) {
                        Record rr = recordedVideos.elementAt(n);
                        // A match is an entry with the same masterId, or the master record itself.
                        // A feat record whose masterRecord is null never matches and is appended.
                        if (r.masterRecord != null && ((r.masterId == rr.masterId) || (r.masterId == rr.getId() && rr.isMaster))) {
                            if (rr.featUsers == null)
                                rr.featUsers = new ArrayList<>();
                            rr.featUsers.add(r.recorder);
                            bAdd = false;
                            break;
                        }
                    }
                }
            }else {
                // A master is skipped when a feat pointing at it already stands in for it.
                for (int n = 0; n < recordedVideos.size(); n++) {
                    Record rr = recordedVideos.elementAt(n);
                    if (r.getId() == rr.masterId) {
                        bAdd = false;
                        break;
                    }
                }

            }
            if (bAdd)
            {
                // A newly added feat entry lists its own recorder first, so later feats of the
                // same master append after it.
                if (r.hasFeatUser()) {
                    if (r.featUsers == null)
                        r.featUsers = new ArrayList<>();
                    r.featUsers.add(r.recorder);
                }
                recordedVideos.add(r);
            }
        }
        if (orglen != recordedVideos.size() || recordedVideos.size() == 0)
            return true;
        else
            return false;
    }

    /**
     * Type 1 reads recordedVideos and any other value reads duetVideos. Each item gets its detail
     * record, its like count and whether its id is in the current profile's followedIds.
     */
    private Vector<TransferItem> buildItems(int type) {
        Vector<TransferItem> newList = new Vector<>();
        Vector<Record> records = (type == 1) ? recordedVideos : duetVideos;
        for (int i = 0; i < records.size(); i++) {
            TransferItem t = new TransferItem(10);
            Record r;
            // a feat record of the shown user is displayed through its master record
            if (!records.elementAt(i).isMaster &&
                    !(records.elementAt(i).hasFeatUser() && records.elementAt(i).featUser.getId() == user.getId() && records.elementAt(i).masterRecord != null)) {
                // Plain records, and feats not featuring the shown user, are shown as they are.
                r = records.elementAt(i);
            } else {
                if (records.elementAt(i).isMaster) {
                    r = records.elementAt(i);
                } else {
                    // For the shown user's feat, the master record is displayed and takes the
                    // feat's featUsers. The like count and favorite flag below still come from the
                    // feat record itself.
                    r = records.elementAt(i).masterRecord;
                }
                if (r != records.elementAt(i)) {
                    r.featUsers = records.elementAt(i).featUsers;
                }
            }
            t.setDetail(r);
            t.setSize(records.elementAt(i).likeCount);
            t.setActive(isFavorite(records.elementAt(i).getId()));
            newList.add(t);
        }
        return newList;
    }

    private boolean isFavorite(long recId) {
        return AppConfig.getCurrentProfile().followedIds.contains(recId);
    }

    /**
     * Returns the current vertical scroll offset in pixels, the same kind of value scrollTo
     * accepts.
     */
    @Override
    public int getLayoutId() {
        return recyclerView.computeVerticalScrollOffset();
    }

    @Override
    public void onShown() {
        if (needsRefresh) {
            needsRefresh = false;
            load();
        }
    }

    @Override
    public void load() {
        if (endlessScroll != null)
            endlessScroll.reset();
        reloadFromStart();

    }

    @Override
    public void scrollTo(int position) {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        
        // Restores a pixel offset by placing item 0 shifted up by that many pixels, rather than
        // scrolling to an adapter position.
        llm.scrollToPositionWithOffset(0, -position);
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.rv_content);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Forwards every vertical scroll delta, together with index, to item when it is set.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (item != null) {
                    item.onPositionChanged(dy, index);
                }
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The raw Y of the touch is passed to onPageSelected while moving. On release the
                // page is reset and the tap is forwarded to the header.
                float deltaYCurrentTouch = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:

                        listener.onPageSelected((int) deltaYCurrentTouch);
                        break;
                    case MotionEvent.ACTION_UP:
                        listener.onPageReset();
                        passTapToHeader(recyclerView, event);
                        break;
                }
                // Returning false leaves the event to the RecyclerView, so normal scrolling and
                // clicks still work.
                return false;
            }

        });
        // The page arguments are ignored: loadCurrentPage reads the stored offset for the active
        // list.
        endlessScroll = new LinearLoadMoreListener(recyclerView.getLayoutManager(), new LinearLoadMoreListener.LoadMoreListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadCurrentPage();
            }
        }, 0);
        recyclerView.addOnScrollListener(endlessScroll);
        // Any listType other than "recorded" creates duetAdapter, but only "duet" attaches it and
        // loads below.
        if (listType.equals("recorded")) {
            recordedAdapter = new RecordedListAdapter("recorded", requireContext(), this.user, this.item);
        } else {
            duetAdapter = new RecordedListAdapter("duet", requireContext(), this.user, this.item);
        }
        RecordedListAdapter adapter = listType.equals("recorded") ? recordedAdapter : duetAdapter;

        adapter.setItemClickListener(new RecordedListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Record root) {

                ShareMenuHelper.showSongMenuWithHeader(getActivity(), root, new SongCallback() {
                    @Override
                    public void onRecordPublished(Record updated) {
                        // A published record is pushed into whichever adapters exist.
                        if (recordedAdapter != null)
                            recordedAdapter.updateItem(updated);
                        if (duetAdapter != null)
                            duetAdapter.updateItem(updated);

                    }
                }, true);
            }
        });
        adapter.setOwnerCallback(callback);
        // The owner's own profile gets setHasMore(true) on the adapter.
        adapter.setHasMore(this.user.getId() == AppConfig.getCurrentProfile().user.getId());
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Turns off change animations, so updateItem and refreshItem rebind rows in place without
        // the cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        padUnderHeader(recyclerView, this.user);
        // Footer items are added before the first load only when the network is up.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            addFooters();
        }

        if (listType.equals("recorded"))
        {
            recyclerView.setAdapter(recordedAdapter);
            loadCurrentPage();
        } else if (listType.equals("duet"))
        {
            recyclerView.setAdapter(duetAdapter);
            loadCurrentPage();
        }


    }

    /**
     * Shared by both list types: only one request is in flight at a time, and a load started
     * meanwhile returns immediately.
     */
    private boolean isLoading=false;
    private void loadCurrentPage() {
        // When offline, nothing is requested and the network error message is shown as a toast.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            if (listType.equals("recorded")) {
                loadRecordedPage(recordedOffset);
            } else if (listType.equals("duet")) {
                loadDuetPage(duetOffset);
            }
        } else {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
        }
    }

    private void loadRecordedPage(int offset) {
        if (isLoading)
            return;
        isLoading=true;
        showLoading();
        // nextOffset from the server is not used; the next offset is the request offset plus the
        // raw record count.
        ServerApi2.getRecords(activity, user, offset, new ServerApi2.RecordListCallback() {
            @Override
            public void onResult(Vector<Record> records, long nextOffset, boolean hasMore, String error) {
                hideLoading();
                isLoading=false;
                if (error == null) {
                    // reloadFromStart sets the offset to 0, so the first result after a reload
                    // clears both the adapter and the vector.
                    if (recordedOffset == 0) {
                        recordedAdapter.clearItems();
                        recordedVideos.clear();
                    }

                    if (records != null) {
                        if (records.size() != 0) {
                            // Advanced before filtering, so skipped records still move the server
                            // offset forward.
                            recordedOffset = offset + records.size();
                            if (user.getId() != AppConfig.getCurrentProfile().user.getId()) {
                                //check if public
                                boolean validCheck = false;
                                // For another user's profile, every record whose isPublic() is
                                // true is removed, and the scan restarts after each removal.
                                while (!validCheck) {
                                    validCheck = true;
                                    for (int i = 0; i < records.size(); i++) {
                                        if (records.elementAt(i).isPublic()) {
                                            records.removeElementAt(i);
                                            validCheck = false;
                                            break;
                                        }
                                    }
                                }
                                // Example: 20 records, 17 removed, 3 left, and hasMore: the next
                                // page is requested from offset 20 at once, and those 3 are not
                                // merged.
                                if (records.size() < 5 && hasMore) {
                                    loadCurrentPage();
                                    return;
                                }

                            }
                            // If merging added nothing, up to six further pages are fetched
                            // (retryCount 0 to 5 pass). After that, hasMore is forced false so the
                            // footer is removed.
                            boolean bNew = mergeVideos(records);
                            if (!bNew && hasMore) {
                                if (retryCount++ < 6) {
                                    loadCurrentPage();
                                    return;
                                } else {
                                    hasMore = false;
                                }

                            }
                            Vector<TransferItem> newList = buildItems(1);
                            recordedAdapter.setItems(newList, false);
                            recordedAdapter.notifyDataSetChanged();
                            retryCount = 0;
                        } else {
                            Vector<TransferItem> newList = buildItems(1);
                            // An empty page marks the adapter empty only if nothing was loaded
                            // before.
                            recordedAdapter.setItems(newList, newList.size() == 0);
                            recordedAdapter.notifyDataSetChanged();
                            retryCount = 0;
                        }
                    }

                } else {
                    ToastHelper.showSuccessToast(activity, error);
                }
                // With more pages a trailing footer is ensured; otherwise any trailing footer is
                // removed.
                if (hasMore)
                    addFooters();
                else
                    hideRecordedFooter();
            }
        });
    }

    private void loadDuetPage(int offset) {
        if (isLoading)
            return;
        isLoading=true;
        showLoading();
        ServerApi2.getAccountRecords(MainActivity.getInstance(), user, offset, new ServerApi2.RecordListCallback() {
            @Override
            public void onResult(Vector<Record> records, long nextOffset, boolean hasMore, String error) {
                hideLoading();
                isLoading=false;
                if (error == null) {
                    if (records != null) {
                        if (records.size() != 0) {
                            // The new offset is kept local and committed only once the page is
                            // used, or just before a follow-up request.
                            int newOffset = offset + records.size();
                            // Unlike the recorded list, clearing happens only when this page
                            // returned records.
                            if (duetOffset == 0) {
                                duetAdapter.clearItems();
                                duetVideos.clear();
                            }
                            if (user.getId() != AppConfig.getCurrentProfile().user.getId()) {
                                //check if public
                                boolean validCheck = false;
                                while (!validCheck) {
                                    validCheck = true;
                                    for (int i = 0; i < records.size(); i++) {
                                        if (records.elementAt(i).isPublic()) {
                                            records.removeElementAt(i);
                                            validCheck = false;
                                            break;
                                        }
                                    }
                                }
                                // Same rule as the recorded list: fewer than 5 records left after
                                // filtering triggers an immediate load of the next page, and the
                                // remaining records are not merged.
                                if (records.size() < 5 && hasMore) {
                                    duetOffset = newOffset;
                                    loadCurrentPage();
                                    return;
                                }

                            }
                            // Duet records are appended with no master or feat merging, and items
                            // are built directly from duetVideos rather than by buildItems.
                            for (int i = 0; i < records.size(); i++) {
                                duetVideos.add(records.elementAt(i));
                            }
                            Vector<TransferItem> newList = new Vector<>();
                            for (int i = 0; i < duetVideos.size(); i++) {

                                TransferItem t = new TransferItem(10);
                                t.setDetail(duetVideos.elementAt(i));
                                t.setSize(duetVideos.elementAt(i).likeCount);
                                t.setActive(isFavorite(duetVideos.elementAt(i).getId()));
                                newList.add(t);
                            }

                            duetAdapter.setItems(newList, false);
                            duetOffset = newOffset;
                        } else {
                            Vector<TransferItem> newList = buildItems(2);
                            duetAdapter.setItems(newList, newList.size() == 0);
                            duetAdapter.notifyDataSetChanged();


                        }
                    }

                } else {
                    ToastHelper.showSuccessToast(activity, error);
                }
                if (hasMore)
                    addFooters();
                else
                    hideDuetFooter();
            }
        });
    }


    /**
     * An empty adapter first gets a type-4 item. The second step then sees a non-empty list and
     * appends a type-0 item, unless the last position already reports view type 0, so repeated
     * calls do not stack them.
     */
    public void addFooters() {
        if (recordedAdapter != null && recordedAdapter.getItemCount() == 0) {
            TransferItem titem = new TransferItem(4);

            recordedAdapter.getItems().add(titem);
            recordedAdapter.notifyItemInserted(0);
        }
        if (duetAdapter != null && duetAdapter.getItemCount() == 0) {
            TransferItem titem = new TransferItem(4);

            duetAdapter.getItems().add(titem);
            duetAdapter.notifyItemInserted(0);
        }

        if (recordedAdapter != null && recordedAdapter.getItemCount() > 0) {
            int checkPos = recordedAdapter.getItemCount() - 1;
            if (recordedAdapter.getItemViewType(checkPos) != 0) {
                TransferItem titem = new TransferItem(0);
                recordedAdapter.getItems().add(titem);
                recordedAdapter.notifyItemInserted(recordedAdapter.getItemCount() - 1);
            }
        }
        if (duetAdapter != null && duetAdapter.getItemCount() > 0) {
            int checkPos = duetAdapter.getItemCount() - 1;
            if (duetAdapter.getItemViewType(checkPos) != 0) {
                TransferItem titem = new TransferItem(0);
                duetAdapter.getItems().add(titem);
                duetAdapter.notifyItemInserted(duetAdapter.getItemCount() - 1);
            }
        }


    }

    /**
     * Both offsets go to 0, but only the active list type is requested.
     */
    public void reloadFromStart() {
        duetOffset = 0;
        recordedOffset = 0;
        loadCurrentPage();
    }

    /**
     * Removes the last item only if it reports view type 0, so a list without that footer is left
     * unchanged.
     */
    public void hideRecordedFooter() {
        if (recordedAdapter != null && recordedAdapter.getItemCount() > 0) {
            int checkPos = recordedAdapter.getItemCount() - 1;
            if (recordedAdapter.getItemViewType(checkPos) == 0) {

                recordedAdapter.getItems().remove(checkPos);
                recordedAdapter.notifyItemRemoved(checkPos);
            }
        }

    }

    public void hideDuetFooter() {
        if (duetAdapter != null && duetAdapter.getItemCount() > 0) {
            int checkPos = duetAdapter.getItemCount() - 1;
            if (duetAdapter.getItemViewType(checkPos) == 0) {
                duetAdapter.getItems().remove(checkPos);
                duetAdapter.notifyItemRemoved(checkPos);

            }
        }

    }

    /**
     * Returns 0 when the id is in neither list, or after removal. Returns 1 without removing
     * anything when isDuet and the list holding the id has fewer than 5 entries. If the id is in
     * both lists, the duet size is the one checked.
     */
    public int removeVideo(Record record, boolean isDuet) {

        boolean bRemoved = false;
        int videosCount = 0;
        for (int i = 0; i < recordedVideos.size(); i++) {
            if (recordedVideos.get(i).getId() == record.getId()) {
                videosCount = recordedVideos.size();
                bRemoved = true;
                break;
            }
        }
        for (int i = 0; i < duetVideos.size(); i++) {
            if (duetVideos.get(i).getId() == record.getId()) {
                videosCount = duetVideos.size();
                bRemoved = true;
                break;
            }
        }
        if (!bRemoved)
            return 0;
        if (isDuet && videosCount < 5)
            return 1;
        if (recordedAdapter != null) {
            boolean b_found = false;
            // Every entry with the matching id is removed, restarting the scan after each removal.
            // The items are rebuilt once, after a scan finds none left.
            while (!b_found) {
                b_found = true;
                for (int i = 0; i < recordedVideos.size(); i++) {
                    if (recordedVideos.get(i).getId() == record.getId()) {
                        recordedVideos.removeElementAt(i);
                        b_found = false;
                        break;
                    }
                }
                if (b_found) {
                    Vector<TransferItem> newList = buildItems(1);
                    recordedAdapter.setItems(newList, newList.size() == 0);

                }
            }
        }
        if (duetAdapter != null) {
            boolean b_found = false;
            while (!b_found) {
                b_found = true;
                for (int i = 0; i < duetVideos.size(); i++) {
                    if (duetVideos.get(i).getId() == record.getId()) {
                        duetVideos.removeElementAt(i);
                        b_found = false;
                        break;
                    }
                }
                if (b_found) {
                    // The duet rebuild here goes through buildItems(2), which applies the master
                    // and feat display rules.
                    Vector<TransferItem> newList = buildItems(2);
                    duetAdapter.setItems(newList, newList.size() == 0);
                }
            }
        }
        return 0;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view is kept in rootView, so a later onActivityCreated with recyclerView already set
        // skips initViews and keeps the loaded list.
        if (recyclerView == null)
            initViews(rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check prevents a second registration if onCreate runs again on the same instance.
        // onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_recorded, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(ValueHolder message) {
        switch (message.number) {
            // Message 23 refreshes the item with the record's id in each adapter that exists.
            case 23:
                BaseModel r = (Record) message.value;
                if (recordedAdapter != null)
                    recordedAdapter.refreshItem(r.getId());
                if (duetAdapter != null)
                    duetAdapter.refreshItem(r.getId());
                break;

            // Message 2 reloads every existing adapter from offset 0.
            case 2: {
                Record record = (Record) message.value;
                duetOffset = 0;
                if (duetAdapter != null)
                    loadDuetPage(0);
                recordedOffset = 0;
                // loadDuetPage may have just set isLoading, so it is cleared here or loadRecordedPage
                // would return at once.
                isLoading=false;
                if (recordedAdapter != null)
                    loadRecordedPage(0);
                break;
            }

            case 101:
            {

                Record record = (Record) message.value;
                if (listType.equals("recorded")) {
                    // A pinned record is moved to the front and the items are rebuilt locally.
                    // Unpinning reloads the list from the server.
                    if (record.isPinned) {
                        recordedVideos.remove(record);
                        recordedVideos.insertElementAt(record, 0);
                        Vector<TransferItem> newList = buildItems(1);
                        recordedAdapter.setItems(newList, false);
                    } else
                        reloadFromStart();

                } else if (listType.equals("duet"))
                {
                    if (record.isPinned) {
                        duetVideos.remove(record);
                        duetVideos.insertElementAt(record, 0);
                        // Built directly from duetVideos, with no master or feat merging, the same
                        // way loadDuetPage builds the duet list.
                        Vector<TransferItem> newList = new Vector<>();

                        for (int i = 0; i < duetVideos.size(); i++) {
                            TransferItem t = new TransferItem(10);
                            t.setDetail(duetVideos.elementAt(i));
                            t.setSize(duetVideos.elementAt(i).likeCount);
                            t.setActive(isFavorite(duetVideos.elementAt(i).getId()));
                            newList.add(t);
                        }

                        duetAdapter.setItems(newList, false);
                    } else
                        reloadFromStart();
                }
                break;
            }
        }
    }
}
