/*
 * Paged list of the current user's records, shown as either the "recorded" or the "duet" list
 * chosen by the TAG argument. setupRecycler builds the adapter for that type, adds a load-more
 * scroll listener and starts the first load. loadNext dispatches to loadRecorded or loadDuet. Each
 * fetches a page at the stored offset, drops filtered records, appends the rest to its source
 * vector and rebuilds the adapter items through buildItems. The shared loading flag lets one
 * request run at a time. addFooters and the remove*Footer methods manage trailing marker items,
 * and selecting a record posts it on the EventBus and finishes the activity.
 */
package com.tortefen.mykara.chat.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.tortefen.mykara.R;

import v9.AppConfig;
import app.event.ValueHolder;
import app.avatar2.TransferItem;
import app.feed.PageFragment;

import app.util.LinearLoadMoreListener;
import app.util.NetworkUtils;
import app.util.ToastHelper;

import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import java.util.ArrayList;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

public class RecordListFragment extends PageFragment {
    public UserProfile account;
    private View rootView;
    public RecyclerView recyclerView;

    /**
     * Server offset of the next page for each list; reload resets both to 0, which makes the next
     * successful page replace the list instead of extending it.
     */
    private int recordedOffset = 0;
    private int duetOffset = 0;
    private int recordedIndex = 0;

    private String listType = "";
    private Vector<Record> recordedItems = new Vector<>();
    private Vector<Record> duetItems = new Vector<>();

    boolean lastPage = false;
    private RecordAdapter recordedAdapter, duetAdapter;
    LinearLoadMoreListener scrollLoader = null;
    /**
     * Guards loadDuet and loadRecorded so a scroll-triggered load cannot start while a request is
     * outstanding; both callbacks reset it before any further loadNext.
     */
    private boolean loading = false;


    /**
     * Index 1 selects the recorded source and any other value the duet source. Each record becomes
     * a TransferItem of type 10, with its like count as size, and is active when its id is in the
     * current profile's followedIds.
     */
    private Vector<TransferItem> buildItems(int index) {
        Vector<TransferItem> items = new Vector<TransferItem>();
        Vector<Record> source;
        if(index == 1) {
            source = recordedItems;
        }
        else
        {
            source = duetItems;
        }

        for (int i = 0; i < source.size(); ++i) {
            TransferItem item = new TransferItem(10);
            item.setDetail(source.elementAt(i));
            item.setSize(source.elementAt(i).likeCount);
            item.setActive(isFavorite(source.elementAt(i).getId()));
            items.add(item);
        }
        return items;
    }

    private boolean isFavorite(long id) {
        return AppConfig.getCurrentProfile().followedIds.contains(id);
    }

    private void loadDuet(final int offset) {
        if(loading)
            return;
        loading = true;
        showLoading();
        ServerApi2.fetchRecords(getActivity(), account, offset, new ServerApi2.ListCallback() {
            @Override
            public void onSuccess(int result, final boolean lastPage, ArrayList records) {
                loading = false;
                hideLoading();

                // A null list leaves the items untouched and only updates the footer below.
                if (records != null) {
                    Vector<Record> baseList = new Vector<>();
                    baseList.addAll(records);
                    // An empty page rebuilds the adapter from the records already held; setItems
                    // gets true as its second argument only when nothing is held.
                    if(baseList.size()==0)
                    {
                        Vector<TransferItem> vec = buildItems(2);

                        duetAdapter.setItems(vec, vec.size() == 0);
                        duetAdapter.notifyDataSetChanged();

                    }
                    else {
                        // Offset of the following page is counted before filtering, e.g. offset 20
                        // with 10 records returned gives 30, so dropped records are not fetched
                        // again.
                        int nxOff = offset + baseList.size();

                        // duetOffset is 0 only on the first page or after reload, so the old items
                        // are cleared before this page is added.
                        if (duetOffset == 0) {
                            duetAdapter.clear();
                            duetItems.clear();
                        }
                        int i = 0;

                        // drop filtered records, rescanning from the start after each removal
                        for (i = 0; i < baseList.size(); i++) {
                            Record r = baseList.elementAt(i);
                            // Here a record is removed when isPublic() is true.
                            boolean feat = r.isPublic();
                            if (feat) {
                                baseList.removeElementAt(i);
                                i = -1;
                            }
                        }
                        // When fewer than five records remain and lastPage is not set, this page's
                        // remaining records are kept, and loading continues at once from
                        // nxOff. The loading flag is already reset, so that call is not dropped.
                        if (baseList.size() < 5 && !lastPage) {
                            duetItems.addAll(baseList);
                            duetOffset = nxOff;
                            loadNext();
                            return;
                        }
                        duetItems.addAll(baseList);
                        Vector<TransferItem> vec = buildItems(2);

                        duetAdapter.setItems(vec, false);

                        duetOffset = nxOff;
                        if (lastPage) {
                            addFooters();
                        } else {
                            removeDuetFooter();
                        }
                    }
                }
                if (lastPage) {
                    addFooters();
                } else {
                    removeDuetFooter();
                }
            }

            @Override
            public void onError(int code, String message) {
                loading = false;
                hideLoading();
                ToastHelper.showSuccessToast(activity, message);
            }
        });
    }

    /**
     * Dispatches on listType; any other value loads nothing. Without a network only a toast is
     * shown and the offsets stay as they were.
     */
    private void loadNext() {
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            if (listType.equals("recorded")) {
                loadRecorded(recordedOffset);
            } else if (listType.equals("duet"))
                loadDuet(duetOffset);
        } else {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
        }
    }

    private void  loadRecorded(final int offset) {
        if(loading)
            return;
        loading = true;
        showLoading();

        ServerApi2.fetchRecordPage(activity, account, offset, new ServerApi2.ListCallback() {
            @Override
            public void onSuccess(int result, final boolean lastPage, ArrayList records) {

                hideLoading();
                loading = false;

                if (records != null) {
                    Vector<Record> baseList = new Vector<>();

                    baseList.addAll(records);

                    if(baseList.size()==0)
                    {
                        Vector<TransferItem> vec = buildItems(1);
                        recordedAdapter.setItems(vec, vec.size() == 0);
                        recordedAdapter.notifyDataSetChanged();
                        recordedIndex = 0;
                    }
                    else {
                        // First page or after reload: old items are cleared before this page is
                        // added, as in the duet path.
                        if (recordedOffset == 0) {
                            recordedAdapter.clear();
                            recordedItems.clear();
                        }

                        // Advanced by the unfiltered page size, e.g. offset 0 with 20 returned
                        // gives 20 even if every record is dropped below.
                        recordedOffset = offset + baseList.size();
                        int i = 0;

                        // drop filtered records, rescanning from the start after each removal
                        for (i = 0; i < baseList.size(); i++) {
                            Record r = baseList.elementAt(i);
                            // A record is removed when any of isPublic, isTypeOne or hasFeatUser
                            // is true, a wider test than the duet list uses.
                            boolean feat = r.isPublic()||r.isTypeOne()|| r.hasFeatUser();
                            if (feat) {
                                baseList.removeElementAt(i);
                                i = -1;
                            }
                        }

                        if(baseList.size()>0) {
                            recordedItems.addAll(baseList);
                            Vector<TransferItem> vec = buildItems(1);

                            recordedAdapter.setItems(vec, false);
                            recordedAdapter.notifyDataSetChanged();
                            recordedIndex = 0;
                        }
                        if(baseList.size() == 0 && lastPage) {
                            loadNext();
                        }
                    }
                }
                if (lastPage) {
                    addFooters();
                } else {
                    removeRecordedFooter();
                }
            }

            @Override
            public void onError(int code, String message) {
                hideLoading();
                loading = false;
            }
        });
    }

    /**
     * Each adapter that is still empty first gets one TransferItem(4) at position 0. Then any
     * non-empty adapter whose last item is not view type 0 gets a TransferItem(0) appended.
     * Repeated calls therefore add no second type 0 item once the last view type is 0.
     */
    public void addFooters() {
        if (recordedAdapter!= null && recordedAdapter.getItemCount() == 0) {
            recordedAdapter.getItems().add(new TransferItem(4));
            recordedAdapter.notifyItemInserted(0);
        }
        if (duetAdapter!= null && duetAdapter.getItemCount() == 0) {
            duetAdapter.getItems().add(new TransferItem(4));
            duetAdapter.notifyItemInserted(0);
        }

        if (recordedAdapter!= null && recordedAdapter.getItemCount() > 0) {
            int pos = recordedAdapter.getItemCount() - 1;
            if (recordedAdapter.getItemViewType(pos) != 0) {
                recordedAdapter.getItems().add(new TransferItem(0));
                recordedAdapter.notifyItemInserted(recordedAdapter.getItemCount() - 1);
            }
        }
        if (duetAdapter!= null && duetAdapter.getItemCount() > 0) {
            int pos = duetAdapter.getItemCount() - 1;
            if (duetAdapter.getItemViewType(pos) != 0) {
                duetAdapter.getItems().add(new TransferItem(0));
                duetAdapter.notifyItemInserted(duetAdapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The recycler is set up here, after the activity exists, on the rootView kept from
        // onCreateView.
        setupRecycler(rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TAG argument picks the list; "recorded" and "duet" are the values the rest of the
        // class acts on.
        listType = getArguments().getString("TAG");
        account = AppConfig.getCurrentProfile().user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again when the view is recreated, so
        // setupRecycler works on the same views each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_recorded, container, false);
        }

        return rootView;
    }

    private void setupRecycler(View view) {
        recyclerView = view.findViewById(R.id.rv_content);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // Drops the previous load-more listener when setup runs again, so one scroll does not
        // trigger loadNext twice.
        if (scrollLoader != null) {
            recyclerView.removeOnScrollListener(scrollLoader);
        }
        scrollLoader = new LinearLoadMoreListener(recyclerView.getLayoutManager(), new LinearLoadMoreListener.LoadMoreListener() {
            @Override
            public void onLoadMore(int offset, int maxCount) {
                loadNext();
            }
        }, 0);
        recyclerView.addOnScrollListener(scrollLoader);



        if (listType.equals("recorded")) {
            recordedAdapter = new RecordAdapter("recorded", requireContext(),account);
            recordedAdapter.setItemListener(new RecordAdapter.ItemListener() {
                @Override
                public void onItemSelected(Record performance) {
                    EventBus.getDefault().post(new ValueHolder(82, performance));
                    activity.finish();
                }
            });
            recordedAdapter.setCallback(callback);
        } else {
            duetAdapter = new RecordAdapter("duet", requireContext(),account);
            duetAdapter.setItemListener(new RecordAdapter.ItemListener() {
                @Override
                public void onItemSelected(Record performance) {
                    EventBus.getDefault().post(new ValueHolder(82, performance));
                    activity.finish();
                }
            });
            duetAdapter.setCallback(callback);
        }

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // With a network, the footers are placed before the first load; the adapter for the other
        // list type is still null, so addFooters skips it.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            addFooters();
        }

        if (listType.equals("recorded")) {
            recyclerView.setAdapter(recordedAdapter);

            loadNext();

        } else {
            if (listType.equals("duet")) {
                recyclerView.setAdapter(duetAdapter);

                loadNext();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes the trailing item only when its view type is 0, so calling it with no footer present
     * changes nothing.
     */
    public void removeRecordedFooter() {
        if (recordedAdapter!=null && recordedAdapter.getItemCount() > 0){
            int pos = recordedAdapter.getItemCount() - 1;
            if (recordedAdapter.getItemViewType(pos) == 0) {
                recordedAdapter.getItems().remove(pos);
                recordedAdapter.notifyItemRemoved(pos);
            }
        }
    }

    public void removeDuetFooter() {
        if (duetAdapter!=null && duetAdapter.getItemCount() > 0){
            int pos = duetAdapter.getItemCount() - 1;
            if (duetAdapter.getItemViewType(pos) == 0) {
                duetAdapter.getItems().remove(pos);
                duetAdapter.notifyItemRemoved(pos);
            }
        }
    }

    /**
     * Resetting both offsets makes the next page replace the old items, through the offset == 0
     * checks; loadNext does nothing if a request is already loading.
     */
    public void reload() {
        duetOffset = 0;
        recordedOffset = 0;

        loadNext();
    }

    @Override
    public int getLayoutId() {
        return recyclerView.computeVerticalScrollOffset();
    }

    @Override
    public void onShown() {
        if (lastPage) {
            lastPage = false;
            load();
        }
    }

    /**
     * Resets the scroll listener's own paging state before reloading from offset 0.
     */
    @Override
    public void load() {
        if(scrollLoader != null)
            scrollLoader.reset();
        reload();
    }

    @Override
    public void scrollTo(int y) {
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, -y);
    }
}
