/*
 * Runs a three-tab notification screen: a community feed drawn from the current profile's entry
 * list, a paged list of duet invitations, and an events page shown in a web view. A RadioGroup
 * moves a ViewFlipper between the three children. onResume, or the offline retry button, wires the
 * lists and starts refreshCommunity and loadDuetNotifications. The community load has two steps:
 * getNotifications runs first, then loadDonateNotifications puts type 1001 entries at the front,
 * sorts and trims, and adds a locally built admin entry for non-VIP users. Unseen duet ids are
 * kept in a small binary file and counted in the duet tab title until that tab is opened.
 */
package app.event3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.CommentActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.assets.user.UserAssetActivity;
import com.tortefen.mykara.chat.ActivityChatConversation;
import com.tortefen.mykara.cmh.history.CMHHistoryActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.eventroom.EventRoomActivity;
import com.tortefen.mykara.eventroom_newstyle.ActivityEventWeb;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.fragment.WebViewEx;
import com.tortefen.mykara.fragment.WebViewFragment;
import com.tortefen.mykara.gift.ShowCardActivity;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.more.HelpInteractionActivity;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.sendspecialmess.CreateSpecialMessageActivity;
import com.tortefen.mykara.sendspecialmess.SpecialMessageDialog;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.UserNameSpans;
import app.model2.ServerApi2;
import app.model2.ChatMessage;
import app.model2.Comment;
import app.model2.Event;
import app.model2.Activity2;
import app.model2.Postcard;
import app.model2.PinnedLink;
import app.model2.UserProfile;
import app.model2.ShopItem2;
import app.model2.Room;
import app.model2.Club;
import app.model2.ShowRequest;
import app.model2.Record;
import app.model2.BaseModel;
import app.model2.SessionManager;
import v9.AppConfig;
import app.config.StoragePaths;
import app.util2.HttpResponse;
import app.util2.FileUtils;
import app.util2.DataReader;
import app.json.SafeJsonObject;
import app.json.RoomEntryManager;
import app.event.ValueHolder;
import app.chat.FirebaseChatService;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;
import app.comment.CommentTracker;

import java.util.ArrayList;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the listener for the events adapter, both community adapters, the tab RadioGroup and
 * user-name spans, so every click from the three tabs comes back to this fragment.
 */
public class NotifyFragment extends BaseFragment implements EventsAdapter.OnEventClickListener, View.OnClickListener,
        app.event3.CommunityAdapter.FeedItemListener,
        RadioGroup.OnCheckedChangeListener,
        UserNameSpans.UserItemListener,
        app.event3.CommunityAdapter.UserClickListener{
    public static final String LOG_TAG = "======" + NotifyFragment.class.getSimpleName();

    private PullAndLoadListview communityListView, duetListView;
    private FragmentTabsAdapter pagerAdapter;
    private FragmentSwitcher fragmentSwitcher;
    private ImageView imgBack, imgNewEvents;
    private HelveticaNeueLightTextView tvTitle, tvNoData, tvNoDataDuet;
    /**
     * Two CommunityAdapter instances exist, one per tab; toggleFollow tells them apart by
     * reference identity, so neither may be replaced without also updating the invite listeners
     * set in initViews.
     */
    public EventsAdapter eventAdapter;
    public app.event3.CommunityAdapter communityAdapter, duetAdapter;
    /**
     * Child order is fixed by onCheckedChanged: index 0 is community, 1 is duet invitations and 2
     * is events.
     */
    ViewFlipper viewSwitcher;
    private RadioGroup radioGroup;
    private RadioButton radioEvents, radioCommunity, radioDuet;
    WebViewEx webViewEvents;
    /**
     * Cached so that onCreateView inflates and runs initViews only once; later calls return the
     * same view with its adapters and listeners still attached.
     */
    private View rootView = null;

    /**
     * Assigned only in onAttach when the host is MainActivity; initViews, the loaders and the
     * click handlers all dereference it.
     */
    private MainActivity activity;

    Vector<Event> notifications = new Vector<Event>();

    /**
     * Backing list for duetAdapter; its size is the paging offset used by loadMoreDuet.
     */
    Vector<Activity2> duetInvitations = new Vector<Activity2>();
    /**
     * Ids judged new during this session and not yet acknowledged by opening the duet tab; its
     * size drives the count shown in the duet tab title.
     */
    Vector<Integer> newDuetIds = new Vector<Integer>();

    /**
     * Set while a loadMoreDuet request is in flight, so a second pull or tab switch does not start
     * an overlapping page load.
     */
    boolean loadingMore = false;
    /**
     * File name under StoragePaths.dataDir that holds the ids of duet invitations already counted
     * as seen.
     */
    String DUET_FILE = "newduet.dat";

    /**
     * Builds all views and adapters; it must run after onAttach, because the adapters and
     * refreshLists use the attached activity.
     */
    public void initViews(View v){
        tvTitle = v.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.noti_titler);

        tvNoData = (HelveticaNeueLightTextView) v.findViewById(R.id.tvNodata);
        tvNoData.setVisibility(View.GONE);

        tvNoDataDuet = (HelveticaNeueLightTextView) v.findViewById(R.id.tvNodataDuetInvitations);
        tvNoDataDuet.setVisibility(View.GONE);

        imgBack = v.findViewById(R.id.imgBack);
        imgBack.setVisibility(View.INVISIBLE);
        imgNewEvents = (ImageView) v.findViewById(R.id.imgNewEvents);

        radioGroup = v.findViewById(R.id.radioGroup1);
        radioGroup.setOnCheckedChangeListener(this);
        radioCommunity = (RadioButton) v.findViewById(R.id.radioCommunity);
        radioEvents = v.findViewById(R.id.radioEvents);
        radioDuet = (RadioButton) v.findViewById(R.id.radioDuet);

        viewSwitcher = v.findViewById(R.id.viewswitcher);

        eventAdapter = new EventsAdapter(activity);
        eventAdapter.setListener(this);
        communityAdapter = new app.event3.CommunityAdapter(activity, this);
        // Each adapter's invite callback passes that same adapter, so toggleFollow reads the
        // tapped row from the list it actually came from.
        communityAdapter.setInviteListener(new app.event3.CommunityAdapter.InviteClickListener() {
            @Override
            public void onInviteClick(int position) {
                toggleFollow(position, communityAdapter);
            }
        });
        communityAdapter.setUserClickListener(this);
        communityAdapter.setFeedListener(this);

        duetAdapter = new app.event3.CommunityAdapter(activity, this);
        duetAdapter.setInviteListener(new app.event3.CommunityAdapter.InviteClickListener() {
            @Override
            public void onInviteClick(int position) {
                toggleFollow(position, duetAdapter);
            }
        });
        duetAdapter.setUserClickListener(this);
        duetAdapter.setFeedListener(this);

        communityListView = v.findViewById(R.id.pullAndLoadCom);
        webViewEvents = v.findViewById(R.id.pullAndLoadEvents);
        duetListView = (PullAndLoadListview) v.findViewById(R.id.pullAndLoadDuetInvitations);
        // Wires the lists only when the network is up; onResume calls refreshLists again, so a
        // screen first built offline still gets wired later.
        refreshLists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_notify, container, false);
            initViews(rootView);
        }

        return rootView;
    }

    /**
     * Fetches the next page of duet invitations using the current list size as the offset, for
     * example 20 loaded gives from = 20. When the refreshing flag is set it starts again from 0.
     * It returns at once if this load or loadDuetNotifications is already running.
     */
    void loadMoreDuet(){
        if(loadingMore || loadingNotifications) return;
        loadingMore = true;
        SessionManager currentProfile = AppConfig.getCurrentProfile();
        int from = duetInvitations.size();
        if(refreshing){
            from = 0;
            // A refresh also drops the session's unseen ids; updateNewDuetIds rebuilds them from
            // the response against the stored file.
            newDuetIds.removeAllElements();
        }
        if(NetworkUtils.isNetworkAvailable(activity)){
            ServerApi2.loadNotifications(requireActivity(), currentProfile, from, new ServerApi2.MessageListCallback() {

                @Override
                public void onMessageList(SessionManager profile, long timestamp, ArrayList<Activity2> notifs, boolean more, String err) {
                    loadingMore = false;
                    // The old list is cleared only on success, so a failed refresh keeps the
                    // current items; the refreshing flag is reset either way.
                    if(refreshing){
                        refreshing = false;
                        if(err==null) duetInvitations.removeAllElements();
                    }
                    if(err==null) {
                        duetInvitations.addAll(notifs);

                        // Persists any newly seen ids and updates the tab title before the list is
                        // redrawn.
                        updateNewDuetIds(notifs);

                        tvNoDataDuet.setVisibility(View.GONE);
                        duetListView.setVisibility(View.VISIBLE);
                        if(duetInvitations.size() != 0) {
                            duetAdapter.setItems(duetInvitations);
                            duetListView.setPullLoadEnable(false);
                        } else {
                            tvNoDataDuet.setVisibility(View.VISIBLE);
                            duetListView.setVisibility(View.GONE);
                        }
                        // Whatever the branch above did, pull-to-load-more finally follows the
                        // server's more flag.
                        duetListView.setPullLoadEnable(more);

                        stopLoading();
                    } else {
                        ToastHelper.showSuccessToast(getActivity(), err);
                        stopLoading();
                    }
                }

            });
        } else {
            // With no network no request is sent, so loadingMore is cleared here instead of in a
            // callback.
            ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
            stopLoading();
            loadingMore = false;
        }
    }

    /**
     * Uses the largest id among non-1001 entries as the cursor; when there are none the
     * placeholder id 0 is passed, which is the same cursor refreshCommunity uses.
     */
    void loadMoreCommunity(){
        Activity2 lastNotification = getLastNotification();
        loadNotifications(lastNotification.getId(), false);
    }

    /**
     * The callback's own list is not read here; the screen is later built from
     * AppConfig.getCurrentProfile().entryList, and the donate request is chained so it runs after
     * this one succeeds.
     */
    public void loadNotifications(long fromId, boolean forceReload) {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
            stopLoading();
            return;
        }
        ServerApi2.getNotifications(requireActivity(), AppConfig.getCurrentProfile(), fromId, forceReload, new ServerApi2.NotificationsCallback() {
            @Override
            public void onNotifications(SessionManager profile, long from, ArrayList<Activity2> notifs, boolean more, String err) {
                if (err == null) {
                    // This loop only logs type 1001 entries and does not change the list.
                    for (Activity2 entry : AppConfig.getCurrentProfile().entryList) {
                        if (entry.type == 1001) {
                            Log.d(LOG_TAG, "finishedGetNotifisFrom: MSActivityTypeDonate");
                        }
                    }
                    // Passes the server's more flag through so the community list's load-more
                    // state is set once both requests have finished.
                    loadDonateNotifications(more);
                } else {
                    ToastHelper.showSuccessToast(activity, err);
                    // On error the no-data text appears only when the profile holds no entries at
                    // all; existing items stay on screen.
                    if (AppConfig.getCurrentProfile().entryList.size() == 0) {
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                }
                stopLoading();
            }

            @Override
            public void onCount(SessionManager profile, long from, int count, String err) {}
        });
    }

    private void loadDonateNotifications(final boolean more) {
        // The cursor is the newest type 1001 entry; when none exists its id is 0, which is also
        // sent as the firstLoad flag.
        Activity2 last = getLastDonateNotification();
        boolean firstLoad = last.getId() == 0L;
        ServerApi2.getDonateNotifications(requireActivity(), last.getId(), firstLoad, new ServerApi2.ItemListCallback<Activity2>() {
            @Override
            public void onResult(ArrayList<Activity2> list, String err) {
                if (err == null && list.size() > 0) {
                    // Walks the result backwards while inserting at index 0, so the block keeps
                    // its order at the head. For example [a, b, c] inserts c, then b, then a, and
                    // the list starts a, b, c.
                    for (int i = list.size() - 1; i >= 0; --i) {
                        AppConfig.getCurrentProfile().entryList.add(0, list.get(i));
                    }
                }
                tvNoData.setVisibility(View.GONE);
                communityListView.setVisibility(View.VISIBLE);
                if (AppConfig.getCurrentProfile().entryList.size() != 0) {
                    // Sorting and trimming change the profile's stored list, which
                    // loadMoreCommunity and getLastNotification read afterwards.
                    AppConfig.getCurrentProfile().sortAndTrimEntries();
                    Vector<Activity2> entries = AppConfig.getCurrentProfile().entryList;
                    if (getAdminNotification() != null) {
                        // The admin entry goes into a copy, so the profile's stored entryList
                        // never holds it and the cursor lookups never see it.
                        entries = new Vector<>(entries);
                        entries.add(0, getAdminNotification());
                    }
                    communityAdapter.setItems(entries);
                    communityListView.setPullLoadEnable(false);
                } else if (getAdminNotification() != null) {
                    Vector<Activity2> adminOnly = new Vector<>();
                    adminOnly.add(getAdminNotification());
                    communityAdapter.setItems(adminOnly);
                    communityListView.setPullLoadEnable(false);
                } else {
                    tvNoData.setVisibility(View.VISIBLE);
                    communityListView.setVisibility(View.GONE);
                }
                // Load-more is finally set from the flag passed in from loadNotifications.
                communityListView.setPullLoadEnable(more);
            }
        });
    }

    // Newest notification that is not of type 1001
    private Activity2 getLastNotification() {
        // Starts from a placeholder with id 0, so an empty list, or one holding only type 1001
        // entries, returns that placeholder and its id 0 becomes the cursor.
        Activity2 last = new Activity2();
        last.setId(0L);
        for (Activity2 entry : AppConfig.getCurrentProfile().entryList) {
            if (entry.type != 1001 && entry.getId() > last.getId()) {
                last = entry;
            }
        }
        return last;
    }

    // Newest notification of type 1001
    private Activity2 getLastDonateNotification() {
        // Same scan as getLastNotification with the type test reversed; the id-0 placeholder is
        // what makes loadDonateNotifications pass firstLoad = true.
        Activity2 last = new Activity2();
        last.setId(0L);
        for (Activity2 entry : AppConfig.getCurrentProfile().entryList) {
            if (entry.type == 1001 && entry.getId() > last.getId()) {
                last = entry;
            }
        }
        return last;
    }

    // Local notification from the admin account, shown only to users who are not members
    Activity2 getAdminNotification() {
        // VIP users get null; every caller checks for null before adding the entry.
        if (AppConfig.getCurrentProfile().user.isVip()) {
            return null;
        }
        Activity2 notification = new Activity2();
        // SafeJsonObject calls take the value first and the key second; the entry is built through
        // parseFrom, just like a server entry.
        SafeJsonObject admin = new SafeJsonObject();
        admin.putInt(131, "ID");
        admin.putSafe("Admin", "Username");
        admin.putSafe("https://assets.example/avatar/131.jpg", "Avatar");
        SafeJsonObject json = new SafeJsonObject();
        json.putInt(1, "ID");
        json.putSafe(admin, "User");
        json.putSafe(activity.getString(R.string.hv_noti_cell), "Message");
        // Type 2002 is the case onItemClick2 routes to the registration screen.
        json.putInt(2002, "Activity_Type");
        json.putLong(System.currentTimeMillis() / 1000L, "Time");
        notification.parseFrom(json);
        // A new object with the current time is built on every call, so the entry always looks
        // fresh wherever it is placed.
        notification.time = System.currentTimeMillis() / 1000L;
        return notification;
    }

    /**
     * The type is chosen by toggleFollow: 2 when the user is not in joinedUserIds and 6 when they
     * are. On success two ValueHolder(16) events are posted on EventBus, one bare and one carrying
     * the current user, and the community adapter is redrawn.
     */
    private void followAccount(final UserProfile msAc, final int type, final BaseAdapter adapter) {
        if(NetworkUtils.isNetworkAvailable(activity)){
            ServerApi2.sendPostObject(activity, AppConfig.getCurrentProfile(), type, msAc, new ServerApi2.ActionCallback2() {
                public void onActionDone(SessionManager profile, int tid, BaseModel msObj, String err) {
                    if(err==null) {
                        EventBus.getDefault().post(new ValueHolder(16));
                        EventBus.getDefault().post(new ValueHolder(16, AppConfig.getCurrentProfile().user));


                        Log.e(LOG_TAG, "Success to follow");

                        communityAdapter.notifyDataSetChanged();
                    } else {
                        Log.e(LOG_TAG, "Fail to follow");
                        ToastHelper.showSuccessToast(activity, err);
                    }
                    // The adapter the tap came from is redrawn on both success and failure, so its
                    // button reflects the current joinedUserIds.
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            // Offline, only a toast is shown and no request is sent.
            app.util.ToastHelper.showSuccessToast(activity, activity.getResources().getString(R.string.internet_offline));
        }
    }

    /**
     * Set by onDuetLoadMore and consumed by loadMoreDuet and its callback, which restart paging at
     * offset 0 and replace the list.
     */
    boolean refreshing;

    public void toggleFollow(int position, Object sender){
        // Any sender other than duetAdapter falls back to communityAdapter.
        boolean isDuet = (sender == duetAdapter);
        CommunityAdapter adapter = (isDuet)?duetAdapter:communityAdapter;
        Activity2 msg = (Activity2)adapter.getItem(position);
        Log.d(LOG_TAG, "id= "+msg.getId());
        Log.d(LOG_TAG, "LIST "+AppConfig.getCurrentProfile().joinedUserIds+" ---- "+msg.getId());
        UserProfile msAccount = msg.user;
        // For type 60 entries whose payload is a UserProfile, the follow action targets that
        // profile instead of the entry's poster.
        if(msg.type == 60){
            Object entry = msg.entry;
            if(entry instanceof UserProfile){
                msAccount = (UserProfile)entry;
            }
        }

        // Membership in joinedUserIds decides the direction: absent means follow (type 2), present
        // means unfollow (type 6).
        if(!AppConfig.getCurrentProfile().joinedUserIds.contains(msAccount.getId())){
            Log.d(LOG_TAG, "Follow");
            followAccount(msAccount, 2, adapter);
        } else {
            Log.d(LOG_TAG, "UnFollow");
            followAccount(msAccount, 6, adapter);
        }
    }

    // File layout: format version (4), count, then the ids
    void loadNewDuetIds(Vector<Integer> ids){
        // A missing file, or a version other than 4, leaves ids unchanged; ids found in the file
        // are appended to what the caller passed in, not swapped in for it.
        DataReader reader = FileUtils.readFile(StoragePaths.dataDir, DUET_FILE);
        if(reader!=null){
            int ver = reader.readInt();
            if(ver == 4){
                int count = reader.readInt();
                for(int i=0; i<count; ++i){
                    ids.add(reader.readInt());
                }
            }
        }
    }

    void saveNewDuetIds(Vector<Integer> ids ){
        // Writes the same layout loadNewDuetIds reads back, and replaces the whole file each time.
        HttpResponse writer = new HttpResponse(1024);
        writer.writeInt(4);
        writer.writeInt(ids.size());
        for(int id : ids){
            writer.writeInt(id);
        }
        FileUtils.writeFile(writer, StoragePaths.dataDir, DUET_FILE);
    }

    // Collects duet invitations newer than the last stored one as unseen
    void updateNewDuetIds(ArrayList<Activity2> notifs){
        if(notifs==null) return;
        // Loads the stored ids so that already counted invitations are not counted again.
        Vector<Integer> msIds = new Vector<>();
        loadNewDuetIds(msIds);
        // The threshold is the last stored id, meaning the most recently appended one, not the
        // largest. Example: stored [5, 9] and response ids 12, 9, 7: 9 is a duplicate, 7 is not
        // above 9, and 12 is added, so the file becomes [5, 9, 12].
        long last = (msIds.size()>0)?msIds.lastElement():0;
        for(int i=0; i<notifs.size(); ++i){
            boolean dup = false;
            long msId = notifs.get(i).getId();
            for(int j=0; j<msIds.size(); ++j){
                if(msId == msIds.get(j)){
                    dup = true;
                    break;
                }
            }
            if(!dup && msId>last){
                boolean found = false;
                // Also skips ids already pending this session, so repeated loads do not double the
                // count.
                for(int j=0; j<newDuetIds.size(); ++j){
                    if(newDuetIds.get(j)==msId){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    // Ids are narrowed to int because both the session list and the file store
                    // ints.
                    newDuetIds.add((int)msId);
                    msIds.add((int)msId);
                }
            }
        }
        // The file is rewritten on every call, even when nothing new was found.
        saveNewDuetIds(msIds);

        // Only a positive count updates the title here; clearing the count is done in
        // onCheckedChanged.
        if(newDuetIds.size()>0){
            updateDuetTitle();
        }
    }

    /**
     * Appends the count to the tab label, capped at 10: 3 pending gives "(3)", 11 gives "(10+)",
     * and none gives the plain label.
     */
    void updateDuetTitle(){
        String title = activity.getString(R.string.noti_duet);
        if(newDuetIds.size()>0){
            if(newDuetIds.size()>10){
                title +="(10+)";
            } else {
                title +="("+newDuetIds.size()+")";
            }
        }
        radioDuet.setText(title);
    }

    /**
     * Pull-to-refresh handler for the duet list: it sets refreshing so loadMoreDuet starts from
     * offset 0, unless a duet load is already running.
     */
    void onDuetLoadMore(){
        if(loadingMore || loadingNotifications) return;
        refreshing = true;
        loadMoreDuet();
    }

    public void refreshCommunity(){
        Log.d(LOG_TAG, "size: "+AppConfig.getCurrentProfile().entryList.size() );
        // Always uses cursor 0; forceReload follows MainActivity.isPaused, which is then cleared
        // so only the first refresh after a pause forces it.
        loadNotifications(0, MainActivity.getInstance().isPaused);
        MainActivity.getInstance().isPaused = false;
        dismissLoading();
    }

    public void hideLoading(){
    }

    private void showNotifyScreen() {
        // Starts both the community and the duet loads; offline, only a toast is shown.
        if(NetworkUtils.isNetworkAvailable(activity)){
            radioEvents.setVisibility(View.VISIBLE);
            Log.e("OKMEN", "setShowEvent");
            hideLoading();
            refreshCommunity();
            loadDuetNotifications();
            dismissLoading();
        } else {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
        }
    }

    /**
     * Ends the refresh and load-more indicators on both lists, whichever load just finished.
     */
    private void stopLoading() {
        dismissLoading();
        communityListView.stopRefresh();
        communityListView.stopLoadMore();

        duetListView.stopRefresh();
        duetListView.stopLoadMore();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host supplies the activity, pager adapter, fragment switcher and
        // loading dialog that the rest of the class uses.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
            pagerAdapter = activity.getPagerAdapter();
            fragmentSwitcher = activity.getFragmentSwitcher();

            loadingDialog = new LoadingDialog(activity);
        }
    }

    private void refreshLists() {
        if(NetworkUtils.isNetworkAvailable(activity)){
            // The events tab is a web page whose URL gets the auth parameters appended before
            // loading.
            String url = AppConfig.appendAuthParams(AppConfig.getEvtUrl());
            webViewEvents.setupWebView(url, this);

            // On the community list, pull-to-refresh reloads from cursor 0 and load-more pages
            // with the newest non-1001 id.
            communityListView.setPullLoadEnable(true);
            communityListView.setPullRefreshEnable(true);
            communityListView.setListViewListener(new PullAndLoadListview.ListViewListener() {

                @Override
                public void onRefresh() {
                    refreshCommunity();
                }

                @Override
                public void onLoadMore() {
                    loadMoreCommunity();
                }

            });
            communityListView.setAdapter(communityAdapter);

            // On the duet list, pull-to-refresh restarts paging through onDuetLoadMore and
            // load-more continues from the current list size.
            duetListView.setPullLoadEnable(true);
            duetListView.setPullRefreshEnable(true);
            duetListView.setListViewListener(new PullAndLoadListview.ListViewListener() {

                @Override
                public void onRefresh() {
                    onDuetLoadMore();
                }

                @Override
                public void onLoadMore() {
                    loadMoreDuet();
                }

            });
            duetListView.setAdapter(duetAdapter);
        }
    }

    /**
     * Guards loadDuetNotifications and also blocks loadMoreDuet and onDuetLoadMore while it runs.
     */
    boolean loadingNotifications = false;
    /**
     * Fetches the first page, offset 0, and merges it into duetInvitations instead of replacing
     * it, so pages loaded earlier stay in the list.
     */
    void loadDuetNotifications(){

        final SessionManager currentProfile = AppConfig.getCurrentProfile();
        long notid = 0;

        if(loadingNotifications)
            return;
        loadingNotifications = true;
        ServerApi2.loadNotifications(requireActivity(), currentProfile, notid, new ServerApi2.MessageListCallback() {

            @Override
            public void onMessageList(SessionManager profile, long timestamp, ArrayList<Activity2> notifs, boolean more, String err) {
                loadingNotifications = false;
                // Runs before the error check; a null list makes updateNewDuetIds return at once.
                updateNewDuetIds(notifs);
                if(err == null) {
                    boolean dirty = false;
                    // Walks the response backwards and inserts unknown ids at index 0, so new
                    // items keep the response's order at the head. For example, new ids 30, 29
                    // with 28 already present give 30, 29, 28, and so on.
                    int i=notifs.size() - 1;
                    for(; i>=0;--i){
                        Activity2 msg = notifs.get(i);

                        boolean hasEvent = false;
                        for(int j=0; j<duetInvitations.size(); ++j){
                            Activity2 notif = duetInvitations.elementAt(j);
                            if(msg.getId() == notif.getId()){
                                hasEvent = true;
                                break;
                            }
                        }

                        if(!hasEvent) {
                            duetInvitations.insertElementAt(msg, 0);
                            dirty = true;
                        }
                    }

                    // The list and its empty state are touched only when something was added.
                    if(dirty) {
                        tvNoDataDuet.setVisibility(View.GONE);
                        duetListView.setVisibility(View.VISIBLE);
                        if(duetInvitations.size() != 0) {
                            duetAdapter.setItems(duetInvitations);
                            duetListView.setPullLoadEnable(false);
                        } else {
                            tvNoDataDuet.setVisibility(View.VISIBLE);
                            duetListView.setVisibility(View.GONE);
                        }
                        duetListView.setPullLoadEnable(more);
                    }
                } else {
                    ToastHelper.showSuccessToast(getActivity(), err);
                }

                stopLoading();

                // The title is refreshed after every load, so a count set by updateNewDuetIds
                // shows even when nothing was merged.
                updateDuetTitle();
            }
        });
    }

    void showOfflineView(){
        // The retry button checks the network again; on success it hides this view and runs the
        // same wiring and loads as onResume.
        View v = rootView.findViewById(R.id.offline_view);
        v.setVisibility(View.VISIBLE);
        v.findViewById(R.id.btRefresh).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(activity)) {
                            rootView.findViewById(R.id.offline_view).setVisibility(View.GONE);
                            refreshLists();
                            showNotifyScreen();
                            showLoading();
                        } else {
                            ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads both lists and rewires them, so data is refreshed each time the
        // screen returns.
        if(NetworkUtils.isNetworkAvailable(getContext())){
            rootView.findViewById(R.id.offline_view).setVisibility(View.GONE);
            refreshLists();
            showNotifyScreen();
        } else{
            showOfflineView();
        }
    }

    // UI Events Handler
    @Override
    public void onItemClick(Activity2 entry) {
    }

    @Override
    public void onUserClick(UserProfile user) {
        // Taps on the current user's own name are ignored.
        if(user.getId() != AppConfig.getCurrentProfile().user.getId()){
            ActivityFragmentCarrier.openProfile(activity, user);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radioCommunity:
                viewSwitcher.setDisplayedChild(0);
                break;
            // Opening the duet tab merges the latest page, then marks the pending ids as seen.
            case R.id.radioDuet:{
                viewSwitcher.setDisplayedChild(1);
                loadDuetNotifications();
                // A full reload with a spinner is tried only when nothing is loaded yet and no
                // page load is running.
                if(!loadingMore && duetInvitations.size() == 0){
                    showLoading();
                    onDuetLoadMore();
                }
                if(newDuetIds.size()>0){
                    // Pending ids are merged into the stored list without duplicates and the list
                    // is capped at 150 by dropping from the front, where the oldest are. Example:
                    // 148 stored plus 5 new gives 153, so the first 3 are removed.
                    Vector<Integer> ids = new Vector<>();
                    loadNewDuetIds(ids);
                    for(Integer id : newDuetIds){
                        if(!ids.contains(id)) ids.add(id);
                    }
                    while(ids.size()>150){
                        ids.removeElementAt(0);
                    }
                    saveNewDuetIds(ids);
                    // Clearing the pending ids is what resets the title count in the
                    // updateDuetTitle call below.
                    newDuetIds.removeAllElements();
                }
                updateDuetTitle();
            }
            break;
            case R.id.radioEvents:
                viewSwitcher.setDisplayedChild(2);
                // Opening the events tab hides the new-events indicator.
                imgNewEvents.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onEventPicked(Event event, boolean openComments) {
        Log.d(LOG_TAG, "msEvent.getID(): " + event.getId());
        // Events with type7 3 or 1 open the event room; other events open the web screen when
        // new-style, with mode 2 to show comments and 1 otherwise, or else a detail fragment.
        if (event.type7 == 3 || event.type7 == 1) {
            EventRoomActivity.Companion.openEvent(MainActivity.getInstance(), event, openComments);
        } else {
            if (event.isNewStyle()) {
                ActivityEventWeb.launchWithData(event, openComments ? 2 : 1, requireActivity());
            } else {
                // The detail fragment is added as a new tab and selected through its index, which
                // is the last one.
                pagerAdapter.addTab(EventDetailFragment.newInstance(event, openComments, activity));
                fragmentSwitcher.setCurrentItem(pagerAdapter.getCount() - 1);
            }
        }
    }

    private void openSpecialMessage(UserProfile to) {
        new SpecialMessageDialog(this.activity, to).show();
    }

    @Override
    public void onItemClick2(Activity2 entry) {
        // A URL scheme takes priority over every other field. After that, dispatch is by payload
        // class in the order below, and the type switch applies only when no class matches.
        if (entry.urlScheme != null) {
            ((BaseActivity) this.activity).openDetailByKey(entry.urlScheme);
            return;
        }

        if (entry.entry instanceof UserProfile) {
            Log.d(LOG_TAG, "of msAccount");
            // Type 60 profile payloads open a special-message dialog to that profile; other
            // profile payloads open the poster's profile (entry.user), not the payload.
            if (entry.type == 60 && entry.entry instanceof UserProfile) {
                openSpecialMessage((UserProfile) entry.entry);
                return;
            }
            ActivityFragmentCarrier.openProfile(activity, entry.user);
        } else if (entry.entry instanceof Record) {
            // Type 21 turns the record into a draft linked to it as master, carrying the entry
            // message, and starts the recording flow after a 200 ms delay on a main-thread
            // Handler.
            if (entry.type == 21) {
                Record master =(Record)entry.entry;
                final Record perf = master.clone();
                perf.isMaster = true;
                perf.setId(master.getId());
                perf.masterId = master.getId();
                perf.masterUrl = master.url;
                perf.masterEffect = master.editEffect;
                perf.dm = entry.message;
                perf.type6 = 2;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CheckMicroActivity.launchPrepare(perf, getActivity());
                    }
                }, 200);
            } else {
                PlayerActivity.startWithRecord(activity, (Record) entry.entry, null);
            }
        } else if (entry.entry instanceof Postcard) {
            Log.d(LOG_TAG, "of MSGiftCard");
            ShowCardActivity.launch(activity, (Postcard) entry.entry);
        } else if (entry.entry instanceof PinnedLink) {
            Log.d(LOG_TAG, "of MSHelp");
            PinnedLink helpData = (PinnedLink) entry.entry;
            // Type 12 opens the help page in-app with auth parameters; type 15 hands the raw URL
            // to the system viewer; other types do nothing.
            if (entry.type == 12) {
                String helpUrl = AppConfig.appendAuthParams(helpData.url);
                HelpInteractionActivity.launch(getActivity(), null, helpData.name, helpUrl);
            } else if (entry.type == 15) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(helpData.url));
                startActivity(intent);
            }
        }
        else if (entry.entry instanceof Comment) {
            Comment comment = (Comment) entry.entry;
            Record record = comment.record;
            Intent intent = new Intent(getActivity(), CommentActivity.class);
            // The comment's record is handed over through the CommentTracker singleton before
            // CommentActivity starts, so it must be set first.
            CommentTracker.getInstance().setComment(record);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
        else if (entry.entry instanceof ChatMessage) {
            ChatMessage message = (ChatMessage) entry.entry;
            ArrayList<ChatMessage> list = new ArrayList<>();
            list.add(message);

            // The message is handed over through a static setter on the target screen; the intent
            // extra is 3 for type 51 and 2 otherwise.
            CreateSpecialMessageActivity.Companion.setPendingEffects(list);

            Intent intent = new Intent(requireContext(), CreateSpecialMessageActivity.class);
            if(entry.type == 51){
                intent.putExtra("type", 3);
            } else{
                intent.putExtra("type", 2);
            }
            startActivity(intent);
        } else if (entry.entry instanceof ShowRequest) {
            Intent intent = new Intent(requireContext(), CMHHistoryActivity.class);
            startActivity(intent);
        } else if (entry.entry instanceof Room) {
            RoomEntryManager.getInstance()
                  .joinRoom((Room)entry.entry, requireActivity(), null);
        } else{
            switch(entry.type) {
                // Types 100 and 95 cast the payload without checking it, so they rely on the
                // payload being an Event or a Club.
                case 100:{
                    Event event = (Event) entry.entry;
                    EventRoomActivity.Companion.openEvent(requireActivity(), event, false);
                }
                break;
                case 95:{
                    Club musicGroup = (Club)entry.entry;
                    // The club's conversation is looked up by club id and created when absent.
                    ActivityChatConversation.openConversation(FirebaseChatService.getInstance().getChatRecents().getOrCreate(musicGroup.getId(), 1, true), this.activity);
                }
                break;
                // This is the type of the local entry built in getAdminNotification.
                case 2002:
                    ActivityDangkyHoivien.openRegistration(getActivity());
                    break;
                case 61:
                case 62:
                case 63:
                    // Types 61 to 63 open the user asset screen on tab 1.
                    Intent intent = new Intent(activity, UserAssetActivity.class);
                    intent.putExtra("default_tab", 1);
                    startActivity(intent);
                    break;
                case 1001: {
                    // For type 1001 shop items, type5 2 opens a web page and every other type5
                    // opens the asset screen on tab 2.
                    if (entry.entry instanceof ShopItem2) {
                        ShopItem2 item = (ShopItem2)entry.entry;
                        if (item.type5 == 2) {
                            openNotification(item);
                        } else {
                            if (item.type5 == 4) {
                                Intent next = new Intent(activity, UserAssetActivity.class);
                                next.putExtra("default_tab", 2);
                                startActivity(next);
                            } else {
                                Intent next = new Intent(activity, UserAssetActivity.class);
                                next.putExtra("default_tab", 2);
                                startActivity(next);
                            }
                        }
                    }
                    }
                    break;
            }
        }
    }

    private void openNotification(ShopItem2 item){
        // Needs the network; an empty or null URL opens nothing, and for type5 2 the title is
        // replaced by the badge string.
        if (NetworkUtils.isNetworkAvailable(requireActivity())) {
            String url = item.getFormattedUrl();
            if (url!= null && url.length() > 0){
                String title = item.openTitle;
                if (item.type5 == 2) {
                    title = getString(R.string.mykara_badge);
                }

                ActivityFragmentCarrier.openFragment(requireActivity(),
                    WebViewFragment.newInstanceWithTitle(
                        url,
                        title));
            }
        } else {
            ToastHelper.showSuccessToast(requireActivity(),
                getString(R.string.message_network_error));
        }
    }
}
