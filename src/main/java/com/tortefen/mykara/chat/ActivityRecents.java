/*
 * Shows the current user's recent chat conversations in a list. A search panel filters them by
 * title, and a long-press menu deletes a conversation. Both lists use ConversationAdapter: the
 * recent list is fed from the chat service's recents object, and the search list gets a filtered
 * copy rebuilt on each keystroke. A repeating task on a Handler asks the chat service for the
 * states of the visible rows and redraws the list. The handler field also marks that this loop is
 * running, so onPause, onResume and closeScreen create or clear it together. The service's
 * conversation listener is attached only between onResume and onPause, and EventBus events with
 * two specific numbers reload the recent items.
 */
package com.tortefen.mykara.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import app.callbacks.StatusCallback;
import app.chat.ChatConversation;
import app.chat.ChatNotifier;
import app.chat.FirebaseChatService;
import app.chat.HistoryRecord;
import app.chat.RecentsList;
import app.event.ValueHolder;
import app.groupmembers.CreateGroupFragment;
import app.groupmembers.GroupChatPropertiesFragment;
import app.model2.ApiPaths;
import app.model2.Club;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.KeyboardUtils;
import app.util.ToastHelper;
import app.util2.AppHelper;

import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Open this screen through start, because onCreate reads the static pendingUser that start sets.
 */
public class ActivityRecents extends BaseActivity {

    UserProfile user;
    /**
     * Recents object owned by the chat service; the recent adapter's items and allConversations
     * are both taken from its getConversations().
     */
    RecentsList conversations;
    ListView recentListView;
    ConversationAdapter recentAdapter;

    ConversationAdapter searchAdapter;
    private ViewSwitcher searchSwitcher;
    private LinearLayout searchLayout;
    private LinearLayout contentLayout2;
    private ListView searchListView;
    private EditText searchInput;
    private ImageView clearButton;
    private TextView cancelButton;
    View noResultView;
    /**
     * allConversations is the search source, taken once in initViews; filteredConversations is
     * reused by every search, so it is cleared in place rather than replaced.
     */
    Vector<HistoryRecord> allConversations, filteredConversations;

    /**
     * Any change reported by the service redraws the whole list and refetches missing group names;
     * the changed record and recents passed in are not read.
     */
    FirebaseChatService.OnConversationsChangedListener chatListener = new FirebaseChatService.OnConversationsChangedListener() {
        @Override
        public void onConversationsChanged(HistoryRecord conversation, RecentsList recents) {
            loadPendingUsers();
        }
    };

    Handler handler;
    /**
     * Reposts itself before doing any work, so a failure inside refreshVisibleItems is logged
     * without ending the 60-second loop. It reads the handler field when it runs, and onPause
     * removes pending posts before setting that field to null.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.postDelayed(refreshTask, 60000);
                refreshVisibleItems();
            }
            catch(Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Case-insensitive substring match on each record's title: for example, input "an" keeps
     * titles "Anna" and "Dan". The empty-state view is swapped back to the list only when it was
     * showing, and an empty result hides the list with INVISIBLE, so it keeps its space.
     */
    private void filterConversations(String input) {
        filteredConversations.removeAllElements();
        for (HistoryRecord record: allConversations) {
            if (record.title.toLowerCase().contains(input.toLowerCase())) {
                filteredConversations.add(record);
            }
        }

        searchAdapter.setItems(filteredConversations);
        searchAdapter.notifyDataSetChanged();

        if (filteredConversations.size() > 0) {
            if (noResultView.getVisibility() == View.VISIBLE) {
                noResultView.setVisibility(View.GONE);
                searchListView.setVisibility(View.VISIBLE);
            }
        }
        else {
            noResultView.setVisibility(View.VISIBLE);
            searchListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shared by the search bar, the cancel button and the clear button. Opening search flips the
     * ViewSwitcher to its next child and shows the keyboard. Cancel flips back and empties the
     * input, which, through the text watcher, also empties the search list.
     */
    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                if (id == R.id.lnSearch) {
                    searchSwitcher.showNext();
                    searchInput.requestFocus();

                    KeyboardUtils.showKeyboard(searchInput);
                }
                else if (id == R.id.tvcancel) {
                    KeyboardUtils.hideKeyboard(searchInput);
                    searchSwitcher.showPrevious();
                    searchInput.setText("");
                } else if (id == R.id.imgCleartext) {
                    searchInput.setText("");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    };

    static UserProfile pendingUser;
    /**
     * Begins a chat sign-in and opens this screen. The profile is passed in a static field, not in
     * the Intent, so a second call made before onCreate replaces the first profile.
     */
    public static void start(final UserProfile fUser, final Activity activity) {

        FirebaseChatService.getInstance().signInFirebase(activity, null);
        Intent intent = new Intent(activity, ActivityRecents.class);
        pendingUser = fUser;
        activity.startActivity(intent);
    }

    /**
     * Builds a popup with one entry, the delete text. The click handler matches on that title and
     * reports every click as handled.
     */
    void showConversationMenu(View view, final HistoryRecord conversation) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);

        String title = view.getContext().getString(R.string.chat_menu_delete_recent);
        popup.getMenu().add(title);

        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getTitle().equals(title)){
                    deleteConversation(conversation);
                }
                return true;
            }
        });
    }

    /**
     * Collects the records at the list's visible positions and asks the chat service to load their
     * user states; for example, first 3 and last 7 give five records. The service callback then
     * asks for one delayed redraw. The guard skips the request when last is below first, as with
     * no child rows, or when first is negative. The list is redrawn immediately either way.
     */
    void refreshVisibleItems() {

        final int first = recentListView.getFirstVisiblePosition();
        final int last = recentListView.getLastVisiblePosition();

        if (0 <= first && last >= first) {
            // load their status
            Vector<HistoryRecord> items = new Vector<HistoryRecord>(10);
            for (int i = first; i <= last; i++) {
                HistoryRecord item = conversations.getAt(i);
                items.add(item);
            }
            FirebaseChatService.getInstance().loadUserStates(items, new ServerApi2.StateCallback() {
                @Override
                public void onResult(int statusCode, String statusMessage) {
                    scheduleRefresh();
                }
            });
        }
        recentAdapter.notifyDataSetChanged();
    }

    /**
     * Clearing handler here turns the cleanup in the following onPause into a no-op. EventBus is
     * unregistered here or in onDestroy, not in onPause.
     */
    void closeScreen() {
        try {
            if (handler != null) {
                handler.removeCallbacks(refreshTask);
                handler = null;
            }

            EventBus.getDefault().unregister(this);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        // finish sits outside the try, so the screen closes even if removing the callbacks or
        // unregistering throws.
        finish();
    }

    /**
     * Group conversations are left through GroupChatPropertiesFragment.exitGroup. One-to-one
     * conversations first send a notice with code 20 through a ChatConversation built from the
     * record. Only when that reports status 1 are the last message cleared, the recent deleted and
     * any stored group with the peer's id removed and saved. Both paths release the progress
     * dialog first and dismiss it in their callback.
     */
    public void deleteConversation(final HistoryRecord conversation) {
        releaseProgressDialog();

        if (conversation.isGroup()) {
            final ChatNotifier notifier = new ChatNotifier(conversation);

            try {
                GroupChatPropertiesFragment.exitGroup(notifier, this, new StatusCallback() {
                    @Override
                    public void onStatus(int statusCode, String statusMessage) {
                        dismissProgressDialog();
                        if (statusCode == 1) {
                            recentAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        else {
            ChatConversation existingConv = new ChatConversation(conversation);
            existingConv.sendNotice(AppConfig.getCurrentProfile().user.username, 20, new StatusCallback() {
                @Override
                public void onStatus(int statusCode, String statusMessage) {
                    dismissProgressDialog();
                    if (statusCode == 1) {
                        FirebaseChatService.getInstance().clearLastMessage(conversation.getPeerKey());
                        FirebaseChatService.getInstance().deleteRecent(conversation);
                        AppConfig.getCurrentProfile().removeGroupById(conversation.peerId);
                        AppConfig.getCurrentProfile().saveGroups();
                        recentAdapter.notifyDataSetChanged();
                    }
                    else {
                        // Any status other than 1 shows the returned message as a toast and leaves
                        // the recent in place.
                        ToastHelper.showSuccessToast(ActivityRecents.this, statusMessage);
                    }
                }
            });
        }
    }

    /**
     * Binds both lists and the search controls under the given root view. If the chat service
     * singleton does not exist yet, it is created and the activity finishes 150 ms later without
     * binding anything, so every view field stays null; the null check in onResume covers that
     * path.
     */
    void initViews(View view) {

        user = AppConfig.getCurrentProfile().user;

        if (FirebaseChatService.getInstance() == null) {

            FirebaseChatService.init(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 150);
            return;
        }
        // The same recents object supplies the recent list now and the search list below.
        conversations = FirebaseChatService.getInstance().getChatRecents();

        ViewSwitcher viewsWitcher = view.findViewById(R.id.viewswitcher);
        searchSwitcher = viewsWitcher;

        contentLayout2 = view.findViewById(R.id.lnContent);
        searchLayout = view.findViewById(R.id.lnSearch);
        searchInput = view.findViewById(R.id.edtSearch);

        searchInput.setVisibility(View.VISIBLE);

        cancelButton = view.findViewById(R.id.tvcancel);
        clearButton = view.findViewById(R.id.imgCleartext);

        noResultView = view.findViewById(R.id.tv_no_result);
        searchListView = view.findViewById(R.id.lvSearchFriend);

        searchAdapter = new ConversationAdapter();
        searchAdapter.activity = this;
        searchListView.setAdapter(searchAdapter);
        searchListView.setDivider(null);

        allConversations = conversations.getConversations();
        filteredConversations = new Vector<>();

        recentListView = view.findViewById(R.id.chat_recent_listview);

        recentAdapter = new ConversationAdapter();
        // A long press on any recent row opens the delete menu. Rows set their own click listeners
        // in the adapter, so the item-click listener below does nothing.
        recentAdapter.setLongPressListener(new ConversationAdapter.LongPressListener() {
            @Override
            public void onLongPress(View view, HistoryRecord conversation) {
                showConversationMenu(view, conversation);
            }
        });
        recentAdapter.setItems(conversations.getConversations());
        recentAdapter.activity = this;
        recentListView.setAdapter(recentAdapter);
        recentListView.setDivider(null);
        recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            }
        });

        searchLayout.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the clear button and shows an empty search list, not every
                // record. Any other text reruns the filter from scratch over allConversations.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                    searchAdapter.setItems(new Vector<HistoryRecord>());
                    searchAdapter.notifyDataSetChanged();
                    noResultView.setVisibility(View.GONE);
                    searchListView.setVisibility(View.VISIBLE);
                }
                else {
                    clearButton.setVisibility(View.VISIBLE);
                    filterConversations(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both branches return false, so the editor's own action handling still runs after
                // the keyboard is hidden.
                if (actionId == KeyEvent.KEYCODE_UNKNOWN
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AppUtils.hideKeyboard(ActivityRecents.this, v);
                    return false;
                }
                return false;
            }
        });

        // For each group record whose club is unknown or has no name, fetches the club from the
        // server. On ApiPaths.stateActive the club is stored, saved and the list redrawn, which
        // can bring back a group row the adapter had hidden for lacking a name and message text.
        for (final HistoryRecord record : conversations.getConversations()) {
            if (record.isGroup()) {
                final Club existingClub = AppConfig.getCurrentProfile().findGroupById(record.peerId);
                if (existingClub == null || AppHelper.isEmptyOrNull(existingClub.getName())) {
                    final Club club = new Club();
                    // For a group record the peerId field holds the club id, as in the adapter.
                    club.setId(record.peerId);

                    // request club info from server

                    ServerApi2.sendChatGroupRequest(this, club, new ServerApi2.ResultCallback() {
                        @Override
                        public void onSuccess(int statusCode, Object data) {
                            if (statusCode == ApiPaths.stateActive) {
                                AppConfig.getCurrentProfile().upsertGroup(club);
                                AppConfig.getCurrentProfile().saveGroups();
                                recentAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(int code, String message) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Redraws the list, then requests the club for each group record without a known club name.
     * Unlike initViews, it accepts code 1 rather than ApiPaths.stateActive, and it reads recents
     * from the service again instead of from the conversations field. A club missing from the
     * profile is created only to carry the id, and is stored after a successful reply.
     */
    void loadPendingUsers() {
        recentAdapter.notifyDataSetChanged();

        // cache group data
        for (final HistoryRecord record : FirebaseChatService.getInstance().getChatRecents().getConversations()) {
            if (record.isGroup()) {
                Club club = AppConfig.getCurrentProfile().findGroupById(record.peerId);
                if (club == null) {
                    club = new Club();
                    club.setId(record.peerId);
                }
                if (AppHelper.isEmptyOrNull(club.getName())) {

                    final Club current = club;
                    ServerApi2.sendChatGroupRequest(this, club, new ServerApi2.ResultCallback() {
                        @Override
                        public void onSuccess(int code, Object data) {
                            if (code == 1) {
                                AppConfig.getCurrentProfile().upsertGroup(current);
                                recentAdapter.notifyDataSetChanged();
                                AppConfig.getCurrentProfile().saveGroups();
                            }
                        }

                        @Override
                        public void onError(int code, String message) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Merges redraw requests: while one 2-second redraw is pending, later calls return at once, so
     * three state callbacks within two seconds give one redraw. While handler is null, as after
     * onPause, nothing is scheduled and the flag stays false.
     */
    boolean refreshScheduled = false;
    void scheduleRefresh() {
        if (refreshScheduled || handler == null) {
            return;
        }
        refreshScheduled = true;
        // reschedule refresh status
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshScheduled = false;
                recentAdapter.notifyDataSetChanged();
            }
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_recent);

        // initViews later overwrites user with the current profile's user, before it checks the
        // service.
        user = pendingUser;

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeScreen();
            }
        });

        ImageView btnAdd = findViewById(R.id.imgDone);
        btnAdd.setImageResource(R.drawable.chat_add);
        btnAdd.setVisibility(View.VISIBLE);

        // Creating a group needs a signed-in chat service; otherwise the chat_not_init text is
        // shown as a toast.
        findViewById(R.id.imgDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!FirebaseChatService.isSignedIn()) {
                    ToastHelper.showSuccessToast(ActivityRecents.this, getString(R.string.chat_not_init));
                }
                else {
                    CreateGroupFragment fragment = CreateGroupFragment.newInstance(null);
                    pushFragment(fragment, true);
                }
            }
        });

        setTitle(R.string.chat_title_recent);

        // The first status refresh runs 10 seconds after creation. onResume keeps this handler
        // because it is not null, so its 2-second first delay applies only after a pause.
        handler = new Handler();
        handler.postDelayed(refreshTask, 10000);

        View contentView = findViewById(R.id.chart_recent_view_content);
        initViews(contentView);

        // post delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    loadPendingUsers();
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }, 150);

        // Registered last. closeScreen or onDestroy unregisters; onDestroy checks isRegistered, so
        // it skips the call when closeScreen already unregistered.
        EventBus.getDefault().register(this);
    }

    /**
     * On either of the two event numbers it handles, setItems rereads the recents and rebuilds the
     * filtered, sorted rows before the redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ValueHolder holder) {
        if (holder.number == 95 || holder.number == 97) {
            recentAdapter.setItems(conversations.getConversations());
            recentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Detaches the service listener, stops its retry loop and ends the refresh loop. Setting
     * handler to null also makes scheduleRefresh do nothing until onResume.
     */
    @Override
    public void onPause() {
        FirebaseChatService.getInstance().removeConversationListener(chatListener);
        FirebaseChatService.getInstance().stopRetry();
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
            handler = null;
        }
        super.onPause();
    }

    /**
     * Reattaches the listener, restarts retry, and redraws if the views were bound. When a pause
     * or closeScreen cleared the handler, it restarts the refresh loop with a 2-second first
     * delay.
     */
    @Override
    public void onResume() {
        super.onResume();
        FirebaseChatService.getInstance().addConversationListener(chatListener);
        FirebaseChatService.getInstance().startRetry();
        if (recentAdapter != null) {
            recentAdapter.notifyDataSetChanged();
        }

        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(refreshTask, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
