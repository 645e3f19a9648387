/*
 * Shows a paged feed of one user's activities in a RecyclerView, fetched page by page through
 * ServerApi2.getFeed and turned into TransferItem rows for UserActivitiesAdapter. Each response is
 * merged into the cumulative items vector. Duet entries that share a master record are folded into
 * one row. The whole row list is then rebuilt from that vector. The lastItem cursor, hasMore and
 * loading flags are shared by the paging entry points (reload, loadMore, the scroll listener) and
 * the response callback. The view must be inflated in onCreateView and wired in setupList before
 * any page arrives, because the callback writes straight into the adapter. EventBus registration
 * spans onCreate to onDestroy, and refresh requests from the bus are deferred until onShown.
 */
package app.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.CommentActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.eventroom.EventRoomActivity;
import com.tortefen.mykara.eventroom_newstyle.ActivityEventWeb;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.util.LinearLoadMoreListener;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import app.dialog2.ShareMenuHelper;
import app.event3.EventDetailFragment;
import app.event.ValueHolder;
import v9.AppConfig;
import app.model2.Activity2;
import app.model2.BaseModel;
import app.model2.Campaign;
import app.model2.Comment;
import app.model2.Record;
import app.model2.Postcard;
import app.model2.Room;
import app.model2.Event;
import app.model2.ServerApi2;
import app.model2.UserProfile;

import app.avatar2.TransferItem;
import app.callback.SongCallback;
import app.comment.CommentTracker;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;

import java.util.ArrayList;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Profile feed page; most of its state lives in fields because the same instance keeps its
 * inflated view and merged list across view recreation.
 */
public class RecordedListFragment extends PageFragment {
    private View rootView;
    private String logTag = this.getClass().getSimpleName();

    /**
     * The user whose feed is listed; null means onCreateView returns no view at all.
     */
    private UserProfile profile;
    public RecyclerView recyclerView;
    private UserActivitiesAdapter adapter;
    /**
     * Paging cursor passed to getFeed; a fresh Activity2 has a null user, which the callback
     * treats as the first page and uses to clear previous rows.
     */
    private Activity2 lastItem = new Activity2();
    private boolean hasMore = true;
    /**
     * Cumulative, de-duplicated entries from every page since the last first-page load; adapter
     * rows are always rebuilt from this, not from the latest page alone.
     */
    private Vector<BaseModel> items = new Vector<>();
    /**
     * Set by bus event 81 and consumed by onShown, so a refresh waits until the page is visible.
     */
    boolean needsRefresh = false;
    /**
     * True while a getFeed request is outstanding; any loadPage call made meanwhile is dropped
     * rather than queued.
     */
    private boolean loading = false;

    /**
     * The profile is kept in a field, not in fragment arguments, so after recreation only the
     * saved-state lookup in onCreateView can restore it.
     */
    public static RecordedListFragment newInstance(UserProfile profile) {
        RecordedListFragment fragment = new RecordedListFragment();
        fragment.profile = profile;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws if a subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView stays null when onCreateView bailed out for lack of a profile; skipping setup
        // avoids dereferencing it.
        if (rootView != null) {
            setupList();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        long oldUserId;
        // A missing key yields the -1 default, so only a stored non-negative id replaces the
        // profile.
        if (savedInstanceState != null && (oldUserId = savedInstanceState.getLong("user_id", -1)) >= 0) {
            profile = AppConfig.findLiveRoomById(oldUserId);
        }
        if (profile == null) {
            return null;
        }
        // The view is inflated once and the same instance is handed back on later calls, which
        // keeps the list and its scroll state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_recorded, container, false);
        }
        return rootView;
    }

    /**
     * Adds a footer row, the TransferItem(0) that hideLoadingFooter later removes as view type 0,
     * only if the last row is not one already. On an empty list it adds a TransferItem(-1) first,
     * then the footer, and redraws everything.
     */
    public void showLoadingFooter() {
        if (adapter != null && adapter.getItemCount() > 0) {
            int end = adapter.getItemCount() - 1;
            if (adapter.getItemViewType(end) != 0) {
                adapter.getItems().add(new TransferItem(0));
                adapter.notifyItemInserted(adapter.getItemCount() - 1);
            }
        }

        if (adapter != null && adapter.getItemCount() == 0) {
            adapter.getItems().add(new TransferItem(-1));
            adapter.getItems().add(new TransferItem(0));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Continues from the cursor; once the server reports no more pages this does nothing.
     */
    public void loadMore() {
        if (hasMore) {
            loadPage(profile, lastItem);
        }
    }

    /**
     * Resets the cursor and hasMore but not the items vector; that is cleared only when the
     * response for this first page arrives. If a request is already in flight, this reload is
     * dropped.
     */
    public void reload() {
        lastItem = new Activity2();
        hasMore = true;
        loadPage(profile, lastItem);
    }

    /**
     * Removes the last row only when it has view type 0, so calling it without a footer present is
     * harmless.
     */
    public void hideLoadingFooter() {
        if (adapter != null && adapter.getItemCount() > 0) {
            int end = adapter.getItemCount() - 1;
            if (adapter.getItemViewType(end) == 0) {
                adapter.getItems().remove(end);
                adapter.notifyItemRemoved(end);
            }
        }
    }

    /**
     * Appends entries from a page into the cumulative vector, collapsing duets. Every element must
     * be an Activity2. An incoming type 20 record is skipped when an existing type 22 entry has
     * that record's id as masterId. An incoming type 22 featuring the shown user adds its recorder
     * to featUsers of each existing type 22 entry with the same masterId and is itself dropped.
     * Example: a page holding two type 22 entries with masterId 7 keeps the first and appends the
     * second's recorder to it, leaving one row with two featUsers.
     */
    private boolean mergeItems(Vector<BaseModel> items) {
        int oldSize = this.items.size();
        boolean added = false;
        NEXT:
        for (int i = 0; i < items.size(); i++) {
            boolean notFound = true;
            Activity2 incoming = (Activity2) items.elementAt(i);
            // The labelled continue skips the add below for this incoming entry.
            if (incoming.type == 20) {
                Record record = (Record) incoming.entry;
                for (int j = 0; j < this.items.size(); j++) {
                    Activity2 existing = (Activity2) this.items.elementAt(j);
                    if (existing.type == 22) {
                        Record existingRecord = (Record) existing.entry;
                        if (record.getId() == existingRecord.masterId) {
                            // This master performance already added
                            notFound = false;
                            continue NEXT;
                        }
                    }
                }

            } else if (incoming.type == 22) {
                Record record = (Record) incoming.entry;
                if (record.featUser.getId() == profile.getId()) {
                    for (int j = 0; j < this.items.size(); j++) {
                        Activity2 existing = (Activity2) this.items.elementAt(j);
                        if (existing.type == 22) {
                            Record existingRecord = (Record) existing.entry;
                            // A matching type 22 without a masterRecord is neither merged nor
                            // marked found, so it is added as its own row.
                            if (record.masterRecord != null) {
                                if (record.masterId == existingRecord.masterId) {
                                    notFound = false;
                                    onItemMerged(record);
                                    if (existingRecord.featUsers == null) {
                                        existingRecord.featUsers = new ArrayList<>();
                                    }
                                    existingRecord.featUsers.add(record.recorder);
                                }
                            }
                        }
                    }
                }
            }

            if (notFound) {
                // No duplicated, add
                this.items.add(incoming);

                // A newly added duet starts its featUsers list with its own recorder, so later
                // merges extend an already seeded list.
                if(incoming.type == 22) {
                    Record record = (Record)incoming.entry;
                    if(record.featUsers == null) {
                        record.featUsers = new ArrayList<>();
                    }
                    record.featUsers.add(record.recorder);
                    onItemMerged(record);
                }
            }
        }

        // Reports true when the vector grew, and also whenever the vector is empty even if nothing
        // was added.
        if (oldSize != this.items.size() || this.items.size() <= 0) {
            added = true;
        }
        return added;
    }

    /**
     * Requests one page after the given cursor. Offline, it only shows a toast and leaves loading
     * untouched. While a request is outstanding, it returns at once.
     */
    private void loadPage(final UserProfile profile, final Activity2 last) {
        if(NetworkUtils.isNetworkAvailable(activity)) {
            if (this.loading) {
                return;
            }
            loading = true;

            ServerApi2.getFeed(this.requireActivity(), profile, last, new ServerApi2.FeedCallback() {
                @Override
                public void onResult(UserProfile userRoom, Vector<BaseModel> items, Object outParam, boolean _hasMore, String message) {
                    // Cleared before anything else so the recursive loadPage calls below are not
                    // rejected by the in-flight guard.
                    loading = false;
                    hasMore = _hasMore;

                    // A non-null message is treated as a failure and only shown as a toast; the
                    // footer is still updated below.
                    if (message == null) {
                        if (items != null) {
                            if (last.user == null) { // first load
                                adapter.clearItems();
                                RecordedListFragment.this.items.clear();
                            }
                            // An empty page replaces the rows with an empty list; the cumulative
                            // vector is left as it was.
                            if (items.size() == 0) {
                                ArrayList<TransferItem> itemList = new ArrayList<>();
                                adapter.setItems(itemList, true);

                                adapter.notifyDataSetChanged();
                            } else {
                                // The cursor advances to the page's last element before filtering,
                                // so entries removed below still count as consumed.
                                lastItem = (Activity2) items.lastElement();

                                if (profile.getId() != AppConfig.getCurrentProfile().user.getId()) {
                                    // On another user's profile, drop public performances of these entry types
                                    boolean hasValidLocation = true;
                                    // Each pass removes at most one match and then rescans from
                                    // the start, so removal never shifts an index the loop is
                                    // still using. It ends after a full pass with no removal.
                                    do {
                                        hasValidLocation = true;
                                        for (int i = 0; i < items.size(); i++) {
                                            Activity2 f = (Activity2) items.elementAt(i);
                                            if (f.type == 10 || f.type == 1
                                                    || f.type == 5 || f.type == 3) {
                                                if (f.entry instanceof Record) {
                                                    Record perf = (Record) f.entry;
                                                    if(perf.isPublic()) {
                                                        items.removeElementAt(i);
                                                        hasValidLocation = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    while (!hasValidLocation);

                                    // When filtering leaves fewer than five entries and more
                                    // exist, the remainder is merged and the next page is fetched
                                    // straight away without touching the adapter.
                                    if (items.size() < 5 && _hasMore) {
                                        mergeItems(items);
                                        loadPage(profile, lastItem);
                                        return;
                                    }
                                }

                                // Keeps fetching while a page adds nothing or the vector holds
                                // five or fewer entries. Example: own profile, first page of 3
                                // entries with hasMore true: merge adds 3, size 3 is at most 5, so
                                // the next page is requested and rows appear only once the vector
                                // exceeds five or the server reports no more.
                                if (!mergeItems(items) || RecordedListFragment.this.items.size() <= 5) {
                                    if (_hasMore) {
                                        loadPage(profile, lastItem);
                                        return;
                                    }
                                }
                                // The incoming vector is reused as a snapshot of the full
                                // cumulative list, so every response rebuilds all rows.
                                items.clear();
                                items.addAll(RecordedListFragment.this.items);
                                ArrayList<TransferItem> itemList = new ArrayList<>();
                                for (int i = 0; i < items.size(); i++) {
                                    TransferItem tf = new TransferItem();
                                    Activity2 f = (Activity2) items.elementAt(i);
                                    BaseModel model = f.entry;
                                    if (model instanceof Record) {
                                        Record art = (Record) model;
                                        Record masterPerformance = null;
                                        // Type 20 shows its own record as the detail. Type 22
                                        // featuring the shown user shows its master record, and
                                        // the duet's featUsers and newDuets are copied onto it so
                                        // the row shows the collaborators.
                                        if (f.type == 20) {
                                            masterPerformance = art;
                                        } else if (f.type == 22) {
                                            if (art.featUser != null) {
                                                if (art.featUser.getId() == RecordedListFragment.this.profile.getId()) {
                                                    if (art.masterRecord != null) {
                                                        masterPerformance = art.masterRecord;
                                                    }
                                                }
                                            }
                                        }
                                        if (masterPerformance != null) {
                                            if (masterPerformance != art) {
                                                masterPerformance.featUsers = art.featUsers;
                                                masterPerformance.newDuets = art.newDuets;
                                            }
                                            tf.setDetail(masterPerformance);
                                        }
                                    }
                                    tf.setFile(f);
                                    // Per model type: a UserProfile row carries the joined-user
                                    // check and follower count. A record row, or one with an
                                    // embedded record (Comment, Postcard, Campaign), carries the
                                    // like count and the followed-id check. A Room gets only its
                                    // file and type. Any other model produces no row.
                                    if (model instanceof UserProfile) {
                                        UserProfile room = (UserProfile) model;
                                        tf.setCancelled(isLikedId(room.getId()));
                                        tf.setBytesDone(room.followers);
                                    } else if (model instanceof Record) {
                                        Record art = (Record) model;
                                        tf.setSize(art.likeCount);
                                        tf.setActive(isPinnedId(art.getId()));
                                    } else if (model instanceof Comment) {
                                        Comment comment = (Comment) model;
                                        Record art = comment.record;
                                        tf.setDetail(art);
                                        tf.setSize(art.likeCount);
                                        tf.setActive(isPinnedId(art.getId()));
                                    } else if (model instanceof Postcard) {
                                        Postcard postcard = (Postcard) model;
                                        Record art = postcard.record;
                                        tf.setDetail(art);
                                        tf.setSize(art.likeCount);
                                        tf.setActive(isPinnedId(art.getId()));
                                    } else if (model instanceof Campaign) {
                                        Campaign campaign = (Campaign) model;
                                        Record art = campaign.register.record;
                                        tf.setDetail(art);
                                        tf.setSize(art.likeCount);
                                        tf.setActive(isPinnedId(art.getId()));
                                    } else if (model instanceof Room) {
                                    } else {
                                        continue;
                                    }

                                    tf.setType(((Activity2) items.elementAt(i)).type);
                                    itemList.add(tf);
                                }

                                adapter.setItems(itemList, false);
                            }
                        }
                    } else {
                        ToastHelper.showSuccessToast(activity, message);
                    }

                    // The footer follows the server's hasMore on every response, including
                    // failures and empty pages.
                    if (_hasMore) {
                        showLoadingFooter();
                    } else {
                        hideLoadingFooter();
                    }
                }
            });
        }
        else {
            ToastHelper.showSuccessToast(this.activity, this.activity.getString(R.string.message_network_error));
        }
    }

    /**
     * Runs each time onActivityCreated sees a view, which can be more than once for the same
     * cached rootView.
     */
    private void setupList() {
        recyclerView = rootView.findViewById(R.id.rv_content);
        recyclerView.setClickable(false);
        recyclerView.setFocusable(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Clearing first keeps repeated setup from stacking duplicate scroll listeners on the
        // reused view.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                item.onPositionChanged(dy, index);
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw y of the touch is forwarded while moving, and the page is reset on release.
                // Returning false lets the RecyclerView still scroll and dispatch clicks.
                int translationy = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        listener.onPageSelected(translationy);
                        break;
                    case MotionEvent.ACTION_UP:
                        listener.onPageReset();
                        passTapToHeader(recyclerView, event);
                        break;
                }
                return false;
            }
        });
        // Scrolling near the end calls loadMore, which is gated by hasMore and by loadPage's
        // in-flight check.
        recyclerView.addOnScrollListener(new LinearLoadMoreListener(recyclerView.getLayoutManager(), new LinearLoadMoreListener.LoadMoreListener() {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                loadMore();
            }
        }, 0));

        padUnderHeader(recyclerView, profile);

        // The adapter is created only here, and the loadPage callback writes to it directly, so
        // page requests must follow this setup.
        adapter = new UserActivitiesAdapter(requireContext(), item);
        adapter.activity = requireActivity();
        adapter.selectListener = new UserActivitiesAdapter.OnSelectListener() {
            @Override
            public void onSelected(Room room) {
                RecordedListFragment.this.openRoomDetail(room);
            }
        };
        adapter.setItemClickListener(new UserActivitiesAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(TransferItem item) {
                // Type 2 rows open that user's profile, except for the signed-in user.
                if (item.getType() == 2) {
                    UserProfile userProfile = (UserProfile) item.getFile().entry;
                    if (userProfile.getId() != AppConfig.getCurrentProfile().user.getId()) {
                        ActivityFragmentCarrier.showUserProfile(activity, userProfile);
                    }
                } else if (item.getType() == 11 || item.getType() == 43) {
                    final Event event = ((Campaign) item.getFile().entry).event;
                    if (event != null) {
                        // New-style events on type 43 rows open the web event screen. Otherwise
                        // type7 values 3 and 1 open the event room, and anything else pushes a
                        // detail fragment onto the main pager.
                        if (item.getType() == 43 && event.isNewStyle()) {
                            ActivityEventWeb.launch(activity.getString(R.string.event).toUpperCase(), event, 0, activity);
                        }
                        else {
                            // This local adapter is the main pager's tab adapter and shadows the
                            // list adapter field inside this branch.
                            FragmentTabsAdapter adapter = MainActivity.getInstance().getPagerAdapter();
                            if (event.type7 == 3 || event.type7 == 1) {
                                EventRoomActivity.Companion.openEvent(MainActivity.getInstance(), event, false);
                            } else {
                                adapter.addFragment(EventDetailFragment.newInstance(event, false, requireActivity()));
                                // After addFragment the new page is last, so count minus one
                                // selects it.
                                MainActivity.getInstance().getFragmentSwitcher().setCurrentItem(adapter.getCount() - 1);
                            }
                        }
                    }
                }
            }

            @Override
            public void onSongSelected(Record song) {
                ShareMenuHelper.showSongMenuWithHeader(getActivity(), song, new SongCallback() {
                    @Override
                    public void onRecordPublished(Record song) {
                        // A record published from the menu replaces its row's data in the adapter.
                        adapter.updateSong(song);
                    }
                }, true);
            }
        });
        adapter.setCommentClickListener(new UserActivitiesAdapter.OnCommentClickListener() {
            @Override
            public void onCommentClicked(TransferItem item) {
                Intent intent = new Intent(activity, CommentActivity.class);
                // The record reaches the comment screen through the CommentTracker singleton
                // rather than Intent extras, and is set before the activity starts.
                CommentTracker.getInstance().setPerformance(item.resolveDetail());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        adapter.setLongClickListener(new UserActivitiesAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClicked(TransferItem item) {
                ShareMenuHelper.showSongMenuWithHeader(getActivity(), item.resolveDetail(), new SongCallback() {
                    @Override
                    public void onRecordPublished(Record song) {
                    }
                }, true);
            }
        });
        adapter.setUserClickListener(callback);
        // The adapter footer is enabled only when the listed profile is the signed-in user.
        adapter.setShowFooter(profile.getId() == AppConfig.getCurrentProfile().user.getId());
        adapter.hostUser = this.profile;
        recyclerView.setAdapter(adapter);

        // Offline, no footer is shown; loadPage shows the network toast instead.
        if(NetworkUtils.isNetworkAvailable(activity)) {
            showLoadingFooter();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(ValueHolder v) {
        // Event 23 opens the row for the record's id. Event 81 only flags a refresh for the next
        // onShown.
        if (v.number == 23) {
            final Record perf = (Record) v.value;
            adapter.openItemById(perf.getId());
        } else if (v.number == 1) {
        } else if (v.number == 2) {
        } else if (v.number == 81) {
            needsRefresh = true;
        }
    }

    /**
     * True when the id is in the signed-in profile's joinedUserIds.
     */
    private boolean isLikedId(long id) {
        return AppConfig.getCurrentProfile().joinedUserIds.contains(id);
    }

    /**
     * True when the id is in the signed-in profile's followedIds.
     */
    private boolean isPinnedId(long id) {
        return AppConfig.getCurrentProfile().followedIds.contains(id);
    }

    @Override
    public int getLayoutId() {
        return recyclerView.computeVerticalScrollOffset();
    }

    @Override
    public void onShown() {
        // The flag is cleared before loading, so one event triggers at most one reload.
        if (needsRefresh) {
            needsRefresh = false;
            load();
        }
    }

    /**
     * Starts over from the first page; the merged list is replaced when that page's response
     * arrives.
     */
    @Override
    public void load() {
        needsRefresh = false;
        reload();
    }


    /**
     * Puts the first item at a negative offset, so the list appears scrolled down by the given
     * pixels; for example 120 places item 0 with its top 120 pixels above the list's top edge.
     */
    @Override
    public void scrollTo(int to) {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        llm.scrollToPositionWithOffset(0, -to);
    }

    private void onItemMerged(Record performance) {

    }

}
