/*
 * Hosts the app's main screen: five footer buttons switch fixed fragments in a FragmentSwitcher,
 * and detail screens are pushed as extra tabs after those five. Push and deep-link commands arrive
 * as SafeJsonObject data and reach processCommand, either queued as banners through
 * showNextNotification or held in pendingCommand until onResume; the numeric type picks a handler
 * that usually loads data through ServerApi2 and then opens a screen. A handler loop ticks every
 * minute while the activity is not paused, refreshing the event and notification badges. The
 * activity also connects chat sign-in and the unread bubble, ads, billing, the first-run reward
 * dialogs and the special-message screen.
 */
package com.tortefen.mykara.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.facebook.AccessToken;
import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.exchange.diamond.ExchangeDiamondActivity;
import com.tortefen.mykara.assets.dorvotor.DorvoTorActivity;
import com.tortefen.mykara.assets.user.UserAssetActivity;
import com.tortefen.mykara.chat.ActivityChatConversation;
import com.tortefen.mykara.chat.ActivityRecents;
import com.tortefen.mykara.cmh.history.CMHHistoryActivity;
import com.tortefen.mykara.eventroom.EventRoomActivity;
import com.tortefen.mykara.eventroom_newstyle.ActivityEventWeb;
import com.tortefen.mykara.gcm.MyFirebaseMessagingService;
import com.tortefen.mykara.gift.ShowCardActivity;
import com.tortefen.mykara.login.LogInActivity;
import com.tortefen.mykara.more.HelpInteractionActivity;
import com.tortefen.mykara.notifications.ActivityEventDetail;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.sendspecialmess.CreateSpecialMessageActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.selrovex.RecordSuggestFragment;

import app.util.AppPreferences;
import app.util.LogUtils;
import app.util.NetworkUtils;
import app.util.ThemeHelper;
import app.util.ToastHelper;

import app.avatar2.EditAccountFragment;
import app.avatar2.EditAccountFragment.UpdateAccountListener;
import app.avatar2.ProfileFragment;
import app.event3.EventDetailFragment;
import app.event2.EventFragment;
import app.event3.NotifyFragment;
import app.qualeno.QualeNoFragment;
import app.qualeno.FeedFragment;
import app.json.RoomEntryManager;
import app.json.SafeJsonObject;
import app.model2.Activity2;
import app.model2.ActivityStore;
import app.model2.BannerManager;
import app.model2.BaseModel;
import app.model2.ChatMessage;
import app.model2.Club;
import app.model2.FameManager;
import app.model2.Event;
import app.model2.Record;
import app.model2.Postcard;
import app.model2.ResponseCode;
import app.model2.Room;
import app.model2.RewardConfig;
import app.model2.ServerApi;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.Song;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;
import images.ImageSetup;
import app.system.AppUtils;
import app.storage.MediaCache;
import app.volume.VideoProcessor;
import com.dd.plist.NSNumber;
import app.event.ValueHolder;
import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.ads.AdLoadedEvent;
import app.ads.FeedAdManager;
import app.ads.InterstitialAdManager;
import banner.FloatingButtons;
import app.banner.OpenDataBanner;
import app.banner2.LaunchBannerController;
import login.FacebookHelper;
import login.LoginCallback;
import app.chat.FirebaseChatService;
import app.chat.HistoryRecord;
import app.chat.RecentsList;
import audio.DisplayUtils;
import audio.LatencyManager;
import ui.singtype.SingTypeFragment;
import app.billing.BillingManager;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class MainActivity extends BaseActivity implements View.OnClickListener, UpdateAccountListener {

    private String logTag = "======" + MainActivity.class.getSimpleName();
    /**
     * Set in onCreate once the config check passes and cleared by logout, so getInstance returns
     * null before setup and after logout; ConversationStarter and several callbacks below reach
     * the activity through it.
     */
    static MainActivity instance;

    /**
     * Called after an account edit; showPreviousTab removes the edit tab first, and the fragment
     * that is current afterward must be a ProfileFragment, otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public void updateAccount(String name, String email, String gender, String dob, String phone, boolean loadAvatar) {
        showPreviousTab();

        ((ProfileFragment) fragmentSwitcher.getCurrentFragment()).updateProfile(name, email, gender, dob, phone, loadAvatar);
    }

    static {
        // Runs once when the class is initialized, before any instance exists: it loads the native
        // library named liveEffect and creates the shared notification queue that
        // queueNotification and showNextNotification use.
        System.loadLibrary("liveEffect");

        pendingNotifications = new Vector<>();
        pendingCommand = null;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Reward data from ValueHolder event 27; it stays set until showFirstRunDialog reads it, so
     * onResume can try again if the dialog could not be shown yet.
     */
    private SafeJsonObject pendingFirstRunData;
    /**
     * Both dialogs are kept in fields because each show method dismisses its previous instance
     * before creating a new one.
     */
    private AlertDialog firstRunDialog, lixiDialog;
    private FacebookHelper facebookHelper;
    private BillingManager billingManager;
    private LinearLayout footerBar;
    private ImageView feedIcon;
    private ImageView topRecordIcon;
    private ImageView recordIcon;
    private ImageView profileIcon;
    private ImageView moreIcon;
    private TextView notifyText;
    private TextView notifyCountText;
    private TextView profileBubble;
    private FrameLayout notifyFrame;
    public FragmentSwitcher fragmentSwitcher;
    /**
     * Positions 0 to 4 hold the fixed tabs from setupFragments, in footer order; positions from
     * fullTabCount upward are extra detail tabs.
     */
    private FragmentTabsAdapter pagerAdapter;
    /**
     * Created near the end of onCreate; queued notifications and admin messages are both displayed
     * through this banner.
     */
    OpenDataBanner notificationBanner;
    /**
     * The tab-1 fragment, kept so a tap on the top-record button can reset its inner tab with
     * selectDefaultTab.
     */
    QualeNoFragment eventSubscriber;

    public LinearLayout getFooterBar() {
        return footerBar;
    }

    public FragmentTabsAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public FragmentSwitcher getFragmentSwitcher() {
        return fragmentSwitcher;
    }

    /**
     * Removes the view that setOverlay stored in the overlay's tag, clears the tag and hides the
     * overlay; it returns true when the overlay was visible, which lets onBackPressed stop there.
     */
    boolean hideOverlay() {
        FrameLayout overlay = findViewById(R.id.overlay);
        if (overlay.getVisibility() == View.VISIBLE) {
            View view = (View) overlay.getTag();
            overlay.removeView(view);
            overlay.setTag(null);
            overlay.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Reports a login whenever the Facebook SDK holds a current access token; the token is not
     * checked any further.
     */
    public boolean isFacebookLoggedIn() {
        AccessToken tk = AccessToken.getCurrentAccessToken();
        if (tk != null) {
            return true;
        }

        return false;
    }

    /**
     * true shows notifyText and hides the count badge, false hides both; the count badge itself is
     * made visible only by refreshNotificationBadge.
     */
    void setNotifyVisible(boolean show) {
        if (show) {
            notifyText.setVisibility(View.VISIBLE);
            notifyCountText.setVisibility(View.GONE);
        } else {
            notifyText.setVisibility(View.GONE);
            notifyCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Recreates the activity with the given theme id through ThemeHelper; onActivityResult calls
     * it for request 101.
     */
    public void applyTheme(int themeId) {
        ThemeHelper.recreateWithTheme(this, themeId);
    }

    /**
     * Builds a HistoryRecord from the command, with ID as peer, N as title and T as kind (0 when
     * missing), switches to the profile tab and opens the chat. With chat signed in it opens at
     * once or after a group request; otherwise a FirebaseWaiter thread waits for sign-in and opens
     * it later.
     */
    public void openChat(SafeJsonObject commandData) {
        long id = 0;
        String idText = commandData.readString("ID");

        // An ID starting with 'g' has the group_ prefix removed before parsing, e.g. group_42
        // gives 42; other IDs are read as a number, and an empty ID leaves the peer id at 0.
        if (idText.length() > 0) {
            if (idText.charAt(0) == 'g') {
                idText = idText.replace("group_", "");
                id = AppHelper.parseLongSafe(idText);
            } else {
                id = commandData.readLong("ID");
            }
        }

        String name = commandData.readString("N");

        final HistoryRecord conversation = new HistoryRecord();
        conversation.peerId = id;
        conversation.title = name;
        // T is narrowed to a byte, so values above 127 wrap, e.g. 200 becomes -56.
        conversation.kind = (byte) (commandData.hasValue("T") ? commandData.readInt("T") : 0);

        // Acts like a tap on the profile button, which also removes extra tabs, before
        // selectTab(4) updates the footer again.
        onClick(profileIcon);

        selectTab(4);

        if (FirebaseChatService.isSignedIn()) {
            // start conversation
            if (AppConfig.getCurrentProfile().findGroupById(conversation.peerId) == null) {
                Club club = new Club();
                club.setId(id);
                ServerApi2.sendChatGroupRequest(this, club, new ServerApi2.ResponseCallback() {
                    @Override
                    public void onSuccess(int code, Object data) {
                        try {
                            if (AppConfig.getCurrentProfile().findGroupById(conversation.peerId) != null) {
                                AppHelper.logError("firebase is signed in OK, starting the conversation");

                                if (ActivityChatConversation.openConversation(conversation, MainActivity.this)) {
                                    FirebaseChatService.getInstance().getChatRecents().addConversation(conversation, true);
                                    FirebaseChatService.getInstance().getChatRecents().save();
                                }
                            } else {
                                // The group is still unknown after the request, so it is reported
                                // as deleted and the chat stays closed.
                                showAlertDialog(MainActivity.this, getString(R.string.warning), getString(R.string.gc_deleted), R.string.back, 0);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        // A failed group request only shows the server message; nothing is opened.
                        ToastHelper.showErrorToast(MainActivity.this, message);
                    }
                });
            } else {
                AppHelper.logError("firebase is signed in OK, starting the conversation");

                if (ActivityChatConversation.openConversation(conversation, this)) {
                    FirebaseChatService.getInstance().getChatRecents().addConversation(conversation, true);
                    FirebaseChatService.getInstance().getChatRecents().save();
                }
            }
        } else {
            AppHelper.logError("firebase's signing is in progress, waiting...");
            // The wait started here ends when ConversationStarter or ConversationCallback calls
            // dismissProgressDialog.
            releaseProgressDialog();
            // A separate thread is needed because FirebaseWaiter sleeps between checks; it posts
            // back to the UI thread itself.
            Thread thr = new Thread(new FirebaseWaiter(this, conversation));

            thr.start();
        }
    }


    /**
     * Marks one footer button as selected and the others unselected, stores the index in
     * selectedTab and persists it as selected_tab in the default shared preferences. Tabs 0 to 4
     * are feed, top record, record, notify and profile; the more button is never selected, and any
     * other number just re-enables the buttons and saves the old selectedTab.
     */
    public void selectTab(int tab) {
        feedIcon.setEnabled(true);
        topRecordIcon.setEnabled(true);
        recordIcon.setEnabled(true);
        profileIcon.setEnabled(true);
        notifyFrame.setEnabled(true);
        moreIcon.setEnabled(true);

        // the selected tab's button is disabled only while no extra tab is open
        if (tab == 0) {
            if (pagerAdapter.getCount() == fullTabCount) {
                feedIcon.setEnabled(false);
            }
            feedIcon.setSelected(true);
            topRecordIcon.setSelected(false);
            recordIcon.setSelected(false);
            profileIcon.setSelected(false);
            notifyFrame.setSelected(false);
            moreIcon.setSelected(false);
            selectedTab = 0;
        } else if (tab == 1) {
            if (pagerAdapter.getCount() == fullTabCount) {
                topRecordIcon.setEnabled(false);
            }
            feedIcon.setSelected(false);
            topRecordIcon.setSelected(true);
            recordIcon.setSelected(false);
            profileIcon.setSelected(false);
            notifyFrame.setSelected(false);
            moreIcon.setSelected(false);
            selectedTab = 1;
        } else if (tab == 2) {
            if (pagerAdapter.getCount() == fullTabCount) {
                recordIcon.setEnabled(false);
            }
            feedIcon.setSelected(false);
            topRecordIcon.setSelected(false);
            recordIcon.setSelected(true);
            profileIcon.setSelected(false);
            notifyFrame.setSelected(false);
            moreIcon.setSelected(false);
            selectedTab = 2;
        } else if (tab == 3) {
            if (pagerAdapter.getCount() == fullTabCount) {
                notifyFrame.setEnabled(false);
            }
            feedIcon.setSelected(false);
            topRecordIcon.setSelected(false);
            recordIcon.setSelected(false);
            profileIcon.setSelected(false);
            notifyFrame.setSelected(true);
            moreIcon.setSelected(false);
            selectedTab = 3;
        } else if (tab == 4) {
            if (pagerAdapter.getCount() == fullTabCount) {
                profileIcon.setEnabled(false);
            }
            feedIcon.setSelected(false);
            topRecordIcon.setSelected(false);
            recordIcon.setSelected(false);
            profileIcon.setSelected(true);
            notifyFrame.setSelected(false);
            moreIcon.setSelected(false);
            selectedTab = 4;
        }

        // apply writes the preference asynchronously, so selectTab does not wait for the disk.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("selected_tab", selectedTab);
        editor.apply();
    }

    /**
     * Fetches the event list and shows the notify marker when the list is not empty and its size
     * differs from the count saved in preferences, e.g. a saved "3" and four events shows it. It
     * then posts loadEventRunnable again to keep the one-minute loop going; the early returns for
     * missing config or a logged-out profile skip that post, ending the loop until the next
     * onResume posts a tick.
     */
    public void refreshEventCount() {
        if (AppConfig.mainConfig == null) {
            return;
        }

        if (!AppConfig.getCurrentProfile().loggedIn) {
            return;
        }

        ServerApi2.getEvents(MainActivity.this, new ServerApi2.EventListCallback() {
            @Override
            public void onEvents(Vector<Event> events, int mode, String errorMessage) {
                if (events == null) {
                    return;
                }
                // Counts are compared as text, so the saved value has to be the plain decimal
                // count for an unchanged list to match.
                String currentCount = events.size() + "";
                Log.e(logTag, "count: " + currentCount);

                String savedCount = AppPreferences.getEventCount(MainActivity.this);
                Log.e(logTag, "count events: " + savedCount);
                if (events.size() > 0) {
                    if (!currentCount.equals(savedCount)) {
                        notifyText.setVisibility(View.VISIBLE);
                        notifyCountText.setVisibility(View.GONE);
                    }
                }
                // Member info is refreshed after every non-null event result, whether the marker
                // changed or not.
                AppConfig.getCurrentProfile().refreshMemberInfo();
            }
        });

        handler.postDelayed(loadEventRunnable, refreshIntervalMs);
    }

    /**
     * Skipped when there is no profile or no user; otherwise it looks for notifications newer than
     * the profile's lastSyncTime.
     */
    public void refreshNotifications() {
        if (AppConfig.getCurrentProfile() == null) {
            return;
        }
        if (AppConfig.getCurrentProfile().user == null) {
            return;
        }
        loadNotifications(AppConfig.getCurrentProfile().lastSyncTime);
    }

    /**
     * One tick of the refresh loop. While paused it does nothing and posts nothing, so the loop
     * stops until onResume posts a new tick.
     */
    Runnable loadEventRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, "runableLoadEvent");

            if (!paused) {
                refreshEventCount();
                refreshNotifications();
            }
        }
    };

    /**
     * Static queue of banner notifications, oldest first; queueNotification appends and
     * showNextNotification removes from the front.
     */
    static Vector<SafeJsonObject> pendingNotifications;
    /**
     * A command stored before the activity resumes; onResume takes it, clears the field and runs
     * it 1.2 seconds later instead of showing the queue.
     */
    public static SafeJsonObject pendingCommand = null;

    /**
     * Main-thread handler for the refresh loop and delayed tasks; logout sets it to null, after
     * which connectFacebookListeners returns at once.
     */
    private Handler handler = new Handler();
    public boolean isPaused = true;

    public void onPageSelected(int position) {
    }

    /**
     * Text from ValueHolder event 30, shown as a success toast by handlePendingUrl once the
     * activity is not paused.
     */
    private String pendingUrl;

    /**
     * Loads the event by id and passes the callback's event to ActivityEventDetail.start with
     * false as its flag.
     */
    void openEventDetail(long eventId) {
        Event event = new Event();
        event.setId(eventId);
        ServerApi2.loadEventDetail(this, event, new ServerApi2.EventCallback3() {
            @Override
            public void onEvent(Event event, int mode, String errorMessage) {
                ActivityEventDetail.start(event, false, MainActivity.this);
            }
        });
    }

    /**
     * A stored noti_new of 1 shows the marker without any network call. Otherwise, when online, it
     * asks for the count of notifications after fromId; the count callback stores it in
     * notificationCount, and refreshNotificationBadge then adds new duets before updating the
     * badge.
     */
    public void loadNotifications(long fromId) {
        if (AppConfig.getCurrentProfile().readNumber("noti_new") != null && AppConfig.getCurrentProfile().readNumber("noti_new").intValue() == 1) {

            setNotifyVisible(true);
        } else {
            if (!NetworkUtils.isOnline(this)) {
                return;
            }

            ServerApi2.UserCallback callback = new ServerApi2.UserCallback() {
                @Override
                public void onCount(SessionManager sessionManager, long lastId, int count, String errors) {

                    Log.d(logTag, "NewNotification i = " + count);
                    notificationCount = count;
                    refreshNotificationBadge();
                }

                @Override
                public void onSuccess(SessionManager sessionManager, long lastId, ArrayList<Activity2> activities, boolean restored, String errors) {
                    refreshNotificationBadge();
                }
            };

            ServerApi2.fetchNotificationCount(this, AppConfig.getCurrentProfile(), fromId, callback);
        }
    }

    /**
     * Switches to the notify tab, which also clears noti_new through onClick, then for a logged-in
     * user loads the event named by the id and type query parameters. Types 3 and 1 open an event
     * room, new-style events open the web screen with mode 2 for a new tab or 1 otherwise, and the
     * rest push an EventDetailFragment as an extra tab.
     */
    void handleDeepLink(Uri data, final boolean newTab) {
        onClick(notifyFrame);
        setNotifyVisible(false);
        AppConfig.getCurrentProfile().putSafe(new NSNumber(0), "noti_new");

        String deepLinkId = data.getQueryParameter("id");
        String deepLinkType = data.getQueryParameter("type");
        // A missing or non-numeric id or type makes the parse throw; the catch prints it and
        // finishes the activity.
        try {

            if (AppConfig.getCurrentProfile().loggedIn) {
                Event event = new Event();
                event.setId(Long.parseLong(deepLinkId));

                event.type = Integer.parseInt(deepLinkType);
                ServerApi2.loadEventDetail(this, event, new ServerApi2.EventCallback3() {
                    @Override
                    public void onEvent(Event event, int mode, String errorMessage) {
                        if (errorMessage == null) {
                            // These locals shadow the fields and are read from the current static
                            // instance when the callback runs.
                            FragmentTabsAdapter pagerAdapter = MainActivity.getInstance().getPagerAdapter();
                            FragmentSwitcher fragmentSwitcher = MainActivity.getInstance().getFragmentSwitcher();

                            if (event != null) {
                                if (event.type == 3 || event.type == 1) {
                                    EventRoomActivity.Companion.openEvent(MainActivity.this, event, false);
                                } else {
                                    if (event.isNewStyle()) {
                                        ActivityEventWeb.launchWithData(event, newTab ? 2 : 1, MainActivity.this);
                                    } else {
                                        pagerAdapter.addTab(EventDetailFragment.newInstance(event, newTab, MainActivity.this));
                                        // The new tab is last, so count minus one selects it; with
                                        // the five fixed tabs it lands at index 5.
                                        fragmentSwitcher.setCurrentItem(pagerAdapter.getCount() - 1);
                                    }
                                }
                            }
                        } else {
                            ToastHelper.showErrorToast(MainActivity.this, errorMessage);
                        }
                    }
                });
            }

        } catch (Throwable e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * For a logged-in user, requests the postcard named by CardID and opens ShowCardActivity with
     * it, or shows the error as a toast.
     */
    void openCard(SafeJsonObject commandData) {
        String P_ID = commandData.readString("Sender");
        String P_Name = commandData.readString("S_Name");
        String Card_ID = commandData.readString("CardID");

        long cardId = 0;

        // A missing or malformed CardID is swallowed and leaves cardId at 0, and that value is
        // still sent in the request.
        try {
            cardId = Long.parseLong(Card_ID);
        } catch (Throwable ex) {
            // do nothing
        }

        if (AppConfig.getCurrentProfile().loggedIn) {
            ServerApi2.InfoCallback callback = new ServerApi2.InfoCallback() {
                @Override
                public void onNotes(Postcard card, String errors) {
                    if (errors == null) {
                        ShowCardActivity.launch(MainActivity.this, card);
                    } else {
                        ToastHelper.showErrorToast(MainActivity.this, errors);
                    }
                }
            };

            ServerApi2.requestPostCard(this, AppConfig.getCurrentProfile(), cardId, callback);
        }
    }

    /**
     * Opens the help screen only when the url parameter is non-empty and a name parameter is
     * present; otherwise nothing happens.
     */
    void openHelpLink(Uri data) {
        String url = data.getQueryParameter("url");
        String title = data.getQueryParameter("name");

        if (url != null && url.length() > 0) {
            if (title != null) {
                HelpInteractionActivity.launch(this, null, title, url);
            }
        }
    }

    /**
     * Shows a banner titled with the name parameter, or the admin_message string when it is
     * missing, and stores the Uri in the command under uri. The banner's result callback opens the
     * help link whatever result code it gets.
     */
    void showAdminMessage(final Uri data) {
        String name = data.getQueryParameter("name");
        String title = name;

        if (name == null) {
            title = getResources().getString(R.string.admin_message);
        }

        SafeJsonObject command = new SafeJsonObject();
        command.putSafe(data, "uri");

        notificationBanner.showWithContent(command, getString(R.string.notification), title, null, new ResultCallback() {
            @Override
            public void onResult(Object source, int errorCode, Object result) {
                openHelpLink(data);
            }
        });
    }

    /**
     * The server record is copied into a duet copy (type6 2) marked as master that points back at
     * the source id, url, effect and record. The push text becomes its message (dm).
     */
    private void openMicroCheck(SafeJsonObject command) {
        String message = command.readString("Message");
        Record record = new Record();
        // The record sent to requestRecord is parsed from the whole command, so the command has to
        // carry the fields that parseFrom reads.
        record.parseFrom(SafeJsonObject.wrapJson(command));

        // Nothing is requested for a logged-out profile.
        if (AppConfig.getCurrentProfile().loggedIn) {
            ServerApi2.ItemCallback callback = new ServerApi2.ItemCallback() {
                @Override
                public void onItem(Record item, String errorMessage) {
                    if (errorMessage == null) {
                        Record lite = item.clone();
                        lite.isMaster = true;
                        lite.setId(item.getId());
                        lite.masterId = item.getId();
                        lite.masterUrl = item.url;
                        lite.masterEffect = item.editEffect;
                        lite.dm = message;
                        lite.type6 = 2;
                        lite.masterRecord = item;

                        CheckMicroActivity.launchPrepare(lite, MainActivity.this);
                    } else {
                        ToastHelper.showErrorToast(MainActivity.this, errorMessage);
                    }
                }
            };

            ServerApi2.requestRecord(this, record, callback);
        }
    }

    /**
     * Opens the profile of the user whose id is in ID; the profile object passed on carries just
     * that id.
     */
    private void openProfileFromCommand(SafeJsonObject commandData) {
        String message = commandData.readString("Message");
        long userId = commandData.readLong("ID");
        UserProfile profile = new UserProfile();
        profile.setId(userId);

        ActivityFragmentCarrier.openUserProfile(this, profile);
    }


    private void openCmhHistory(final SafeJsonObject commandData, final String message) {
        final Intent intent = new Intent(this, CMHHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Treats ID as a room id, loads the room's detail and joins the room on success; errors are
     * dropped without a message.
     */
    private void openNotificationDetail(SafeJsonObject commandData) {
        long roomId = commandData.readLong("ID");
        final Room room = new Room();

        room.setId(roomId);

        ServerApi.loadRoomDetail(MainActivity.this, room, new ServerApi.ObjectCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                RoomEntryManager.getInstance().joinRoom(room, MainActivity.this, null);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    int pendingTicks = 0;

    /**
     * Switches to the profile tab and schedules the recents screen one second later; the login
     * check runs when that task fires, not when it is scheduled.
     */
    private void openRecents(SafeJsonObject commandData) {
        onClick(profileIcon);
        selectTab(4);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.getCurrentProfile().loggedIn) {
                    ActivityRecents.start(AppConfig.getCurrentProfile().user, MainActivity.this);
                }
            }
        }, 1000);
    }


    /**
     * Reads R_ID as the record id, loads the record and opens the player with a slide-up
     * transition; on an error the screen stays as it is.
     */
    private void openPlayer(SafeJsonObject commandData) {
        String title = commandData.readString("Message");
        final Record record = new Record();
        long recordId = commandData.readNumber("R_ID").longValue();

        record.setId(recordId);

        ServerApi2.ItemCallback callback = new ServerApi2.ItemCallback() {
            @Override
            public void onItem(Record item, String errorMessage) {
                if (errorMessage == null) {
                    PlayerActivity.startWithRecord(MainActivity.this, item, null);
                    MainActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                }
            }
        };

        ServerApi2.requestRecord(this, record, callback);
    }

    /**
     * Type 0 treats ID as a song id, loads the song and opens SingTypeFragment in a carrier
     * screen. Type 1 treats it as a record id and prepares the same master duet copy that
     * openMicroCheck builds, with Message as its text. Other types do nothing.
     */
    private void handleEventCommand(SafeJsonObject commandData) {
        final String message = commandData.readString("Message");

        int type = commandData.readNumber("Type").intValue();
        final long songId = commandData.readNumber("ID").longValue();

        if (type == 0) {
            final Song song = new Song();
            song.setId(songId);

            ServerApi2.ItemListCallback3 callback = new ServerApi2.ItemListCallback3() {
                @Override
                public void onItemList(BaseModel result, String message) {
                    if (message == null) {
                        SingTypeFragment fragment = SingTypeFragment.newInstance(result, new Bundle());
                        ActivityFragmentCarrier.openFragment(MainActivity.this, fragment);
                        MainActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }
                }
            };

            ServerApi2.loadSong(this, song, callback);
        } else if (type == 1) {
            final Record record = new Record();
            record.setId(songId);

            ServerApi2.ItemCallback callback = new ServerApi2.ItemCallback() {
                @Override
                public void onItem(Record item, String errorMessage) {
                    // Uses the current static instance as context when it exists, falling back to
                    // this object when it is null.
                    MainActivity activity = MainActivity.this;
                    if (MainActivity.getInstance() != null) {
                        activity = MainActivity.getInstance();
                    }
                    if (errorMessage == null) {
                        // Here the login check happens inside the callback, after the record has
                        // been loaded, while openMicroCheck checks before requesting.
                        if (AppConfig.getCurrentProfile().loggedIn) {
                            Record lite = item.clone();
                            lite.isMaster = true;
                            lite.setId(item.getId());
                            lite.masterId = item.getId();
                            lite.masterUrl = item.url;
                            lite.masterEffect = item.editEffect;
                            lite.dm = message;
                            lite.type6 = 2;
                            lite.masterRecord = item;

                            CheckMicroActivity.launchPrepare(lite, activity);
                        }
                    } else {
                        ToastHelper.showErrorToast(activity, errorMessage);
                    }
                }
            };

            ServerApi2.requestRecord(this, record, callback);
        }
    }

    private SafeJsonObject lastCommand = null;

    /**
     * Routes a command by its numeric type field; data holds the optional payload and Message the
     * title. Each case returns its own true or false, null data and unknown types return false,
     * and the callers in this class ignore the result.
     */
    boolean processCommand(SafeJsonObject data) {
        Log.d(logTag, "processWaitingCommand: ");
        if (data != null) {
            NSNumber commandId = data.readNumber("type");
            Object extraData = data.readValue("data");
            String title = data.readString("Message");

            switch (commandId.intValue()) {
                case 16: {
                    openRecents(data);
                    return true;
                }

                case 15: {
                    openChat(data);
                    return true;
                }

                case 17: {
                    setNotifyVisible(true);

                    return true;
                }

                // Cases 4 and 2 expect data to be a Uri; 4 passes newTab as true and 2 as false to
                // handleDeepLink.
                case 4:
                    handleDeepLink((Uri) extraData, true);
                    return true;
                case 1:
                    openCard(data);
                    return true;
                case 2:
                    handleDeepLink((Uri) extraData, false);
                    return true;
                // Cases 3 and 5 persist noti_new as 1 and noti_flag as the case number, so
                // onResume and loadNotifications show the marker again later.
                case 3:
                    AppConfig.getCurrentProfile().putSafe(new NSNumber(1), "noti_new");
                    AppConfig.getCurrentProfile().putSafe(new NSNumber(3), "noti_flag");
                    AppConfig.saveCurrentProfile(AppConfig.getCurrentProfile());
                    setNotifyVisible(true);
                    return true;
                case 5:
                    AppConfig.getCurrentProfile().putSafe(new NSNumber(1), "noti_new");
                    AppConfig.getCurrentProfile().putSafe(new NSNumber(5), "noti_flag");
                    AppConfig.saveCurrentProfile(AppConfig.getCurrentProfile());
                    setNotifyVisible(true);
                    return true;
                case 6:
                    openMicroCheck(data);
                    return true;
                case 10: {
                    // The id can arrive as a String, NSNumber or Number. Any other kind breaks
                    // out and returns false. An id of 0 or below is rejected.
                    int id;
                    if (extraData instanceof String) {
                        id = AppHelper.parseIntSafe((String) extraData);
                    } else if (extraData instanceof NSNumber) {
                        id = ((NSNumber) extraData).intValue();
                    } else if (extraData instanceof Number) {
                        id = ((Number) extraData).intValue();
                    } else {
                        break;
                    }
                    if (id > 0) {
                        Record record = Record.fromId(id);
                        playSong(record);
                        return true;
                    }
                    return false;
                }
                // Stores the payload's text as noti_url with flag 11; a later tap on the notify
                // tab reads that flag and opens the url through openHelpLink, which also needs a
                // name parameter to show anything.
                case 11: {
                    AppConfig.getCurrentProfile().putSafe(new NSNumber(1), "noti_new");
                    AppConfig.getCurrentProfile().putSafe(new NSNumber(11), "noti_flag");
                    String value = extraData.toString();
                    AppConfig.getCurrentProfile().putSafe(value, "noti_url");
                    AppConfig.saveCurrentProfile(AppConfig.getCurrentProfile());
                    setNotifyVisible(true);
                    return false;
                }

                case 12:
                    // The payload must be a Uri; any other object makes this cast throw.
                    showAdminMessage((Uri) extraData);
                    return false;
                case 19:
                    openCmhHistory(data, title);
                    return false;
                case 22:
                    openChat(data);
                    return true;
                case 13:
                    openPlayer(data);
                    return true;
                case 14:
                    handleEventCommand(data);
                    return true;
                case 20:
                    openProfileFromCommand(data);
                    return true;
                case 21:
                    openNotificationDetail(data);
                    return true;
                case 23:
                    // ID is read with readInt from the nested data object, so the event id is
                    // limited to the int range before widening to long.
                    SafeJsonObject eventObject = data.readObject("data");
                    long eventId = eventObject.readInt("ID");
                    openEventDetail(eventId);
                    return false;

                // Type 51 shows the notify marker. Type 50 flags a pending special message and
                // checks at once only when the activity has resumed at least twice and is not
                // paused; otherwise onResume picks up the flag.
                case 18: {
                    lastCommand = SafeJsonObject.wrapJson(data);
                    int notiType = data.readInt("Type");
                    if (notiType == 51) {
                        setNotifyVisible(true);
                    } else {
                        if (notiType == 50) {
                            hasPendingSpecialMessage = true;

                            if (resumeCount >= 2 && !paused) {
                                checkSpecialMessages();
                            }
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Leaving the suggestion fragment through a footer view other than the record button first
     * lets it handle back. The tab buttons remove extra tabs, select the tab and move both adapter
     * and switcher to the same index, so the tab number equals the fixed fragment position; the
     * more button has no case here.
     */
    @Override
    public void onClick(View view) {
        Fragment currentFragment = getFragmentSwitcher().getCurrentFragment();
        if (currentFragment instanceof RecordSuggestFragment) {
            if (view.getId() != R.id.imgRecord) {
                ((RecordSuggestFragment) currentFragment).handleBack();
            }
        }

        switch (view.getId()) {
            case R.id.flNotify:

                tabSource = 1;
                removeExtraTabs();
                selectTab(3);

                notifyText.setVisibility(View.GONE);
                notifyCountText.setVisibility(View.GONE);
                pagerAdapter.setCurrent(3);
                fragmentSwitcher.setCurrentItem(3);

                // The stored url is opened before the flags are reset below, so a type-11 link is
                // followed once per notification.
                NSNumber temp = AppConfig.getCurrentProfile().readNumber("noti_new");

                if (temp != null && temp.intValue() == 1 && AppConfig.getCurrentProfile().readNumber("noti_flag").intValue() == 11) {
                    openHelpLink(Uri.parse(AppConfig.getCurrentProfile().readStringValue("noti_url")));
                }

                // Both counters restart at zero for the next badge refresh; countedDuetIds keeps
                // its ids, so duets counted earlier are not counted again.
                notificationCount = 0;
                newDuetCount = 0;

                AppConfig.getCurrentProfile().putSafe(new NSNumber(0), "noti_new");
                AppConfig.getCurrentProfile().putSafe(new NSNumber(0), "noti_flag");
                AppConfig.getCurrentProfile().putSafe("", "noti_url");
                AppConfig.saveCurrentProfile(AppConfig.getCurrentProfile());
                break;

            case R.id.imgFeed:
                tabSource = 0;
                removeExtraTabs();
                selectTab(0);
                pagerAdapter.setCurrent(0);
                fragmentSwitcher.setCurrentItem(0);

                break;

            case R.id.imgProfile: {
                tabSource = 0;
                removeExtraTabs();
                selectTab(4);
                pagerAdapter.setCurrent(4);
                fragmentSwitcher.setCurrentItem(4);
                break;
            }

            case R.id.imgRecord: {
                tabSource = 0;
                removeExtraTabs();
                selectTab(2);
                pagerAdapter.setCurrent(2);
                fragmentSwitcher.setCurrentItem(2);
                break;
            }

            case R.id.imgTopRecord: {
                tabSource = 0;
                removeExtraTabs();
                selectTab(1);
                pagerAdapter.setCurrent(1);
                fragmentSwitcher.setCurrentItem(1);

                eventSubscriber.selectDefaultTab();
                break;
            }
        }
    }

    int tabSource = 0;

    /**
     * Switches the window between resizing for the soft keyboard and leaving the layout as it is.
     */
    public void setAdjustResize(boolean adjustResize) {
        if (adjustResize) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Number of fixed footer tabs built in setupFragments; an adapter count above it means detail
     * tabs are stacked on top.
     */
    private final int fullTabCount = 5;
    /**
     * Added to notificationCount for the badge and reset to 0 when the notify tab is opened.
     */
    private int newDuetCount;
    // The duet ids already counted into newDuetCount.
    private final Vector<Integer> countedDuetIds = new Vector<Integer>();

    /**
     * Removes tabs from the end down to index 5, so the fixed tabs keep their positions; with
     * eight tabs it removes 7, 6 and 5 in that order.
     */
    private void removeExtraTabs() {
        for (int i = pagerAdapter.getCount() - 1; i >= fullTabCount; i--) {
            pagerAdapter.removeTab(i);
        }
    }

    /**
     * Resolves Facebook friend ids into app profiles, sets quota to 1 and followedByMe from the
     * profile's joinedUserIds on each one, and stores the list as the profile's selectedItems. An
     * error or an empty result leaves selectedItems unchanged.
     */
    private void loadFacebookFriends(Vector<String> friendIds, int level) {
        ServerApi2.GiftsCallback callback = new ServerApi2.GiftsCallback() {
            @Override
            public void onGifts(Vector<UserProfile> profiles, Vector<String> items, int errorCode, String errorMessage) {
                if (errorMessage == null) {
                    if (profiles.size() > 0) {
                        Log.wtf("finishedGetAccounts", profiles.size() + "");
                        for (int i = 0; i < profiles.size(); i++) {
                            UserProfile user = profiles.get(i);
                            user.quota = 1;

                            user.followedByMe = AppConfig.getCurrentProfile().joinedUserIds.contains(user.getId());
                        }
                        ArrayList<UserProfile> objects = new ArrayList<>();
                        objects.addAll(profiles);
                        AppConfig.getCurrentProfile().selectedItems = objects;
                    } else {
                        Log.wtf("finishedGetAccounts", "No app fb Friend");
                    }
                }
            }
        };

        ServerApi2.getUsersByIdentifiers(this, friendIds, level, callback);
    }

    /**
     * 60 × 1000 ms, the spacing between ticks of the refresh loop.
     */
    private final int refreshIntervalMs = 60 * 1000;
    int selectedTab = 0;

    /**
     * True while a banner from the queue is on screen; showNextNotification waits for it to clear,
     * so banners appear one at a time.
     */
    boolean notificationShowing = false;
    private int notificationCount = 0;


    /**
     * File in the mykara directory from which loadSeenDuetIds reads the seen duet ids.
     */
    String duetFileName = "newduet.dat";

    /**
     * After a failed chat sign-in, tries sign-in and listener setup again three seconds later with
     * mainInstance; a successful sign-in needs nothing here.
     */
    FirebaseChatService.OnSignInListener loginStateListener = new FirebaseChatService.OnSignInListener() {
        @Override
        public void onSignInResult(boolean signedIn) {
            if (!signedIn) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectFacebookListeners(mainInstance);
                    }
                }, 3000);
            }
        }
    };

    /**
     * Shows the unread conversation count on the profile button: 0 hides the bubble, 1 to 10 show
     * the number, and above 10 shows 10+, e.g. 12 unread shows 10+. A null list leaves the bubble
     * unchanged.
     */
    FirebaseChatService.OnConversationsChangedListener fbStateListener = new FirebaseChatService.OnConversationsChangedListener() {
        @Override
        public void onConversationsChanged(final HistoryRecord chat, final RecentsList list) {
            if (list != null) {
                int count = list.unreadCount();
                String value = "" + count;
                if (count > 10) {
                    value = "10+";
                }

                profileBubble.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                profileBubble.setText(value);
            }
        }
    };

    /**
     * When a Facebook token exists, loads the friend ids and hands them to loadFacebookFriends at
     * LEVEL_TWO; load errors are ignored.
     */
    private void initFacebook() {
        if (facebookHelper == null) {
            facebookHelper = new FacebookHelper(this);
        }

        if (isFacebookLoggedIn()) {
            facebookHelper = new FacebookHelper(this);
            facebookHelper.loadFriends(new LoginCallback() {
                @Override
                public void onFriendsLoaded(List<String> friendIds) {
                    Vector<String> tempStrings = new Vector<>();
                    for (int i = 0; i < friendIds.size(); i++) {
                        tempStrings.add(friendIds.get(i));
                    }
                    Log.wtf("mSimpleFacebook", "mSimpleFacebook");
                    // detect IDs and get profiles from server
                    loadFacebookFriends(tempStrings, UserProfile.LEVEL_TWO);
                }

                @Override
                public void onError(String error) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Receives purchase updates from the billing listener and logs the first product id of each.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            String sku = (String) purchase.getProducts().get(0);
            Log.d(logTag, "handlePurchase: " + sku);

            switch (sku) {
            }
        }
    }

    /**
     * Adds the five fixed tabs in footer order (feed, top record, suggestions, notifications,
     * profile), registers the first three with EventBus, then selects selectedTab in adapter,
     * switcher and footer. bindViews has to run first, because selectTab touches the footer
     * buttons.
     */
    private void setupFragments() {
        FeedFragment feedFragment = new FeedFragment();
        EventBus.getDefault().register(feedFragment);
        pagerAdapter.addTab(feedFragment);

        QualeNoFragment eventFragment = new QualeNoFragment();
        if (!EventBus.getDefault().isRegistered(eventFragment)) {
            EventBus.getDefault().register(eventFragment);
        }
        pagerAdapter.addTab(eventFragment);
        eventSubscriber = eventFragment;

        RecordSuggestFragment suggestionsFragment = new RecordSuggestFragment();
        if (!EventBus.getDefault().isRegistered(suggestionsFragment)) {
            EventBus.getDefault().register(suggestionsFragment);
        }
        pagerAdapter.addTab(suggestionsFragment);

        pagerAdapter.addTab(new NotifyFragment());

        // The profile tab is built for the current user, so a profile with a user must exist
        // before onCreate reaches this point.
        ProfileFragment ph = ProfileFragment.newInstance(AppConfig.getCurrentProfile().user);
        pagerAdapter.addTab(ph);

        pagerAdapter.setCurrent(selectedTab);
        fragmentSwitcher.setCurrentItem(selectedTab);
        selectTab(selectedTab);
    }

    /**
     * Looks up the footer views and makes this activity the click listener of six of them: more,
     * feed, top record, record, profile and the notify frame. The text badges and the profile
     * bubble get no listener.
     */
    private void bindViews() {
        moreIcon = findViewById(R.id.imgMore);
        moreIcon.setOnClickListener(this);

        feedIcon = findViewById(R.id.imgFeed);
        feedIcon.setOnClickListener(this);

        topRecordIcon = findViewById(R.id.imgTopRecord);
        topRecordIcon.setOnClickListener(this);

        recordIcon = findViewById(R.id.imgRecord);
        recordIcon.setOnClickListener(this);

        profileIcon = findViewById(R.id.imgProfile);
        profileIcon.setOnClickListener(this);

        notifyText = findViewById(R.id.tvNotify);
        notifyCountText = findViewById(R.id.tvNumNoti);
        profileBubble = findViewById(R.id.tvProfileBubble);

        notifyFrame = findViewById(R.id.flNotify);
        notifyFrame.setOnClickListener(this);

        footerBar = findViewById(R.id.lnFooterBar);
    }

    /**
     * Views appearing in the switcher slide in from 50 px to the right over 50 ms with no delay;
     * the end listener resets translationX to 0, which also runs after a cancelled slide, so no
     * view stays offset.
     */
    private void setupLayoutTransition() {
        LayoutTransition transition = new LayoutTransition();
        // The animator is built without a target; LayoutTransition sets one for each appearing
        // view, and the end listener reads it back.
        Animator appearingAnim = ObjectAnimator.ofFloat(null, "translationX", 50f, 0f);
        appearingAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                View target = (View) ((ObjectAnimator) animation).getTarget();
                target.setTranslationX(0f);
            }
        });
        transition.setAnimator(LayoutTransition.APPEARING, appearingAnim);
        transition.setDuration(LayoutTransition.APPEARING, 50);
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        fragmentSwitcher.setLayoutTransition(transition);
    }

    /**
     * Fetches activities from id 0, adds unseen duets to newDuetCount, then shows the badge for
     * notificationCount plus newDuetCount: nothing at 0, the notify marker at 1, and from 2 the
     * number, or 10+ above 10. For example, 3 notifications and 9 new duets show 10+.
     */
    private void refreshNotificationBadge() {
        if (!NetworkUtils.isOnline(this)) {
            return;
        }

        ServerApi2.ActivityListCallback callback = new ServerApi2.ActivityListCallback() {
            @Override
            public void onSuccess(SessionManager sessionManager, long lastId, ArrayList<Activity2> activities, boolean restored, String errors) {
                if (errors == null && activities != null && activities.size() > 0) {
                    collectNewDuets(activities);
                }

                Log.d(logTag, "NewDuet i = " + newDuetCount);
                int count = notificationCount + newDuetCount;

                if (count == 0) {
                    // nothing new to show
                } else if (count == 1) {
                    notifyText.setVisibility(View.VISIBLE);
                    notifyCountText.setVisibility(View.GONE);
                } else {
                    // Once the single marker is visible, a higher count does not replace it with a
                    // number.
                    if (notifyText.getVisibility() != View.VISIBLE) {
                        notifyText.setVisibility(View.GONE);
                        notifyCountText.setVisibility(View.VISIBLE);

                        if (count > 10) {
                            notifyCountText.setText("10+");
                        } else {
                            notifyCountText.setText(count + "");
                        }
                    }
                }
            }
        };

        ServerApi2.fetchActivities(this, AppConfig.getCurrentProfile(), 0L, callback);
    }

    /**
     * Without mainConfig the activity just calls the base onCreate and stays empty. Otherwise it
     * sets the static instances, starts media, audio and chat, then builds the UI in order:
     * content view, switcher with adapter, layout transition, views, fragments, ads, EventBus,
     * chat sign-in, billing, floating buttons and banners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.captureStackTrace();

        if (AppConfig.mainConfig == null) {
            super.onCreate(savedInstanceState);
            return;
        }
        // Both static references point here before any view exists, so code called during the
        // setup below can already reach the activity.
        instance = this;
        mainInstance = this;
        AppConfig.getSessionConfig().putLong(System.currentTimeMillis(), "time_start_app");

        LatencyManager.getInstance(this);

        MediaCache.trimDirectory(app.config.AppConfig.cacheDir);
        ImageSetup.init(this);
        ActivityStore.init(this);

        BridgeToSuperpowered.initSuperpowered(AppConfig.dataDir);
        firstResume = true;

        // volumeHigh is the screen width minus get16by9HeightPixels, and volumeLow the screen
        // height minus get90dpInPixels and another 100 dp.
        AppConfig.volumeHigh = DisplayUtils.getScreenWidth() - PlayerActivity.get16by9HeightPixels(this);
        AppConfig.volumeLow = DisplayUtils.getScreenHeight() - PlayerActivity.get90dpInPixels(this) - AppUtils.dpToPx(100.0F, this);

        FirebaseChatService.init(this);

        // Replaces the main-thread policy with one built from an empty builder plus permitted disk
        // writes, so nothing is detected.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitDiskWrites()
                .build());

        super.onCreate(savedInstanceState);
        // A restored instance finishes and starts a fresh MainActivity with CLEAR_TOP, but this
        // call still goes on with the setup below.
        if (savedInstanceState != null) {
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        app.config.AppConfig.initPaths(this);

        // If a login started less than 2.5 seconds ago, the activity closes before any UI is
        // built; logout sets both LogInActivity fields.
        if (LogInActivity.isLoginInProgress) {
            long now = System.currentTimeMillis();
            long duration = now - LogInActivity.lastLoginTime;
            if (duration < 2500) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_main);

        fragmentSwitcher = ((FragmentSwitcher) findViewById(R.id.fragment_content));
        pagerAdapter = new FragmentTabsAdapter(getSupportFragmentManager());
        fragmentSwitcher.setAdapter(pagerAdapter);

        setupLayoutTransition();
        refreshUserInfo();

        AppConfig.isFetching = true;
        ServerApi2.connectionErrorMessage = getString(R.string.server_error_common);
        ServerApi.networkErrorMessage = getString(R.string.server_error_common);

        AppHelper.logError("Hash:" + AppUtils.getKeyHash(this, "com.tortefen.mykara"));

        // The starting tab is set to 2, the record tab, and setupFragments selects it.
        selectedTab = 2;

        // init views
        bindViews();

        // init fragments
        setupFragments();

        initAds();

        // The registration check keeps a second subscription from being added for this object.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        connectFacebookListeners(this);
        MyFirebaseMessagingService.getTimeZoneOffsetHours();
        initBilling();

        initSocial();

        // Floating buttons forward their data to refreshNotificationPanel and start hidden.
        FloatingButtons bngButtons = FloatingButtons.attach(0, (FrameLayout) findViewById(R.id.floatingButtonHolder000), this, new FloatingButtons.ButtonListener() {
            @Override
            public void onButtonClick(SafeJsonObject data) {
                MainActivity.getInstance().refreshNotificationPanel(data);
            }
        });

        bngButtons.setShown(false);

        FrameLayout holder = findViewById(R.id.frameNotification);
        notificationBanner = new OpenDataBanner(holder, 0, this);

        AppHelper.logError("userinfo=" + AppConfig.getCurrentProfile().user.toSummaryJson().toJsonText());

        BannerManager bannerManager = BannerManager.getInstance();
        bannerManager.loadBanners(this);
    }

    /**
     * Floating buttons, feed ads and the EventBus registration are released in one try, so a
     * failure in one skips the rest without a message; billing is destroyed on its own afterward.
     */
    @Override
    protected void onDestroy() {
        LogUtils.captureStackTrace();

        try {
            FloatingButtons.release();
            FeedAdManager.release();
            EventBus.getDefault().unregister(this);
        } catch (Throwable e) {
            // do nothing
        }

        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Handles EventBus values on the main thread: 27 shows the first-run rewards, 30 toasts a url,
     * 61 checks special messages now or marks them for later while paused, and 119 puts the launch
     * banner in the overlay until its callback hides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ValueHolder value) {
        if (value.number == 27) {
            if (value.value instanceof SafeJsonObject) {
                pendingFirstRunData = (SafeJsonObject) value.value;
                showFirstRunDialog();
            }
        } else if (value.number == 30) {
            if (value.value instanceof String) {
                pendingUrl = (String) value.value;
                handlePendingUrl();
            }
        } else if (value.number == 61) {
            if (paused) {
                hasPendingSpecialMessage = true;
            } else {
                checkSpecialMessages();
            }
        } else if (value.number == 119) {
            // open the launch banner
            LaunchBannerController bn = new LaunchBannerController(this, new StatusCallback() {
                @Override
                public void onStatus(int errorMode, String message) {
                    hideOverlay();
                }
            });

            setOverlay(bn.getRootView());
        }
    }


    /**
     * Forwards permission results to the current fragment; before setContentView the switcher is
     * null and nothing is forwarded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (fragmentSwitcher == null || pagerAdapter == null)
            return;

        Fragment currentFragment = fragmentSwitcher.getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Makes the first onResume start the refresh loop after 1 ms instead of a minute.
     */
    private boolean firstResume = true;
    /**
     * Set when a special message cannot be shown yet; checkSpecialMessages clears it first thing.
     */
    private boolean hasPendingSpecialMessage = false;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Counts onResume calls; onResume and case 18 act on a pending special message only once it
     * has reached 2.
     */
    private int resumeCount = 0;

    /**
     * Clears paused, counts the resume and posts a loop tick, after 1 ms on the first resume and
     * after refreshIntervalMs later on. It then restores the notify marker, runs a pending command
     * or the banner queue, refreshes the unread bubble and retries dialogs, toasts and special
     * messages held back while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        OpenDataBanner.noop(notificationBanner);

        LogUtils.captureStackTrace();
        paused = false;
        resumeCount++;
        handler.postDelayed(loadEventRunnable, firstResume ? 1 : refreshIntervalMs);
        firstResume = false;

        if (AppConfig.getCurrentProfile().readNumber("noti_new") != null && AppConfig.getCurrentProfile().readNumber("noti_new").intValue() == 1) {
            setNotifyVisible(true);
        }

        // A pending command takes priority over the notification queue; it runs 1.2 s later, and
        // the queue is not shown on this resume.
        if (pendingCommand != null) {
            final SafeJsonObject data = pendingCommand;
            pendingCommand = null;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processCommand(data);
                }
            }, 1200);
        } else {
            showNextNotification();
        }

        // Refreshes the unread bubble at once from the current recents; errors are ignored.
        if (FirebaseChatService.isSignedIn()) {
            try {
                fbStateListener.onConversationsChanged(null, FirebaseChatService.getInstance().getChatRecents());
            } catch (Throwable e) {
                // do nothing
            }
        }

        // Retries a first-run dialog that arrived earlier, unless the reward dialog is currently
        // showing.
        if (pendingFirstRunData != null) {
            if (!lixiDialog.isShowing()) {
                showFirstRunDialog();
            }
        }

        // Runs after paused was cleared above, so a url received while paused is toasted now.
        handlePendingUrl();

        if (resumeCount >= 2 && hasPendingSpecialMessage) {
            checkSpecialMessages();
        }
    }

    private void handlePendingUrl() {
        if (paused) {
            return;
        }

        if (!TextUtils.isEmpty(pendingUrl)) {
            ToastHelper.showSuccessToast(this, pendingUrl);
            pendingUrl = null;
        }
    }

    /**
     * An activity counts as a new duet only if it is absent from the seen list, larger than the
     * last seen id and not already collected. Example: seen [5, 9] and results 7, 10, 10, 12 add
     * two, for 10 and 12. Ids counted by an earlier pass are seen too, so a later pass does not
     * count them again.
     */
    private void collectNewDuets(ArrayList<Activity2> result) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        Vector<Integer> seenIds = new Vector<Integer>();

        // find out which IDs we have not seen before
        loadSeenDuetIds(seenIds);

        // lastSeenId is the last id read from the file, taken before countedDuetIds are appended
        // to the seen list.
        long lastSeenId = seenIds.size() > 0 ? (long) seenIds.lastElement() : 0;
        seenIds.addAll(countedDuetIds);

        // filter out seen IDs
        for (int i = 0; i < result.size(); i++) {
            Activity2 activity = result.get(i);
            long activityId = activity.getId();
            boolean found = false;

            for (int j = 0; j < seenIds.size(); j++) {
                long id = seenIds.get(j);

                if (activityId == id) {
                    found = true;
                    break;
                }
            }

            if (!found && activityId > lastSeenId) {
                found = false;

                for (int j = 0; j < ids.size(); j++) {
                    if (ids.get(j) == activityId) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // Ids are narrowed to int when stored, so ids above Integer.MAX_VALUE wrap.
                    ids.add((int) activityId);
                    seenIds.add((int) activityId);
                }
            }
        }

        // update with new IDs
        if (ids.size() > 0) {
            newDuetCount += ids.size();
            countedDuetIds.addAll(ids);
        }
    }

    /**
     * Starts the profile session, loads fames, reloads an invalid logged-in user and loads
     * Facebook friends; one second later it sets up the feed and interstitial ad managers from
     * config, and a loaded feed ad posts AdLoadedEvent on EventBus.
     */
    private void initAds() {
        AppConfig.getCurrentProfile().startSession(this, null, new SessionManager.Callback() {
            @Override
            public void onComplete() {
                Log.wtf("BACKGROUND", "RUN");
            }
        });

        FameManager.getInstance().loadFames(this, null);

        if (AppConfig.getCurrentProfile().loggedIn && !AppConfig.getCurrentProfile().user.isValid()) {
            // reload profile
            ServerApi2.requestProfile(this, new ServerApi2.ObjectCallback() {
                @Override
                public void onObject(Object object, String errors) {
                    // do nothing
                }
            });
        }

        initFacebook();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String placementId = AppConfig.getConfigString("fb_placement_id", "YOUR_FB_PLACEMENT_ID");
                int cacheNums = AppConfig.getConfigValue("fb_cache_nums").intValue();
                FeedAdManager.AdCallback callback = new FeedAdManager.AdCallback() {
                    @Override
                    public void onAdLoaded() {
                        EventBus.getDefault().post(new AdLoadedEvent());
                    }
                };
                FeedAdManager.getInstance().init(placementId, cacheNums, callback);
                FeedAdManager.getInstance().preloadAds(MainActivity.this);

                String interPlacementId = AppConfig.getConfigString("fb_placement_inter_id", "YOUR_FB_INTER_PLACEMENT_ID");
                InterstitialAdManager.getInstance().init(MainActivity.this, interPlacementId);
            }
        }, 1000);
    }

    /**
     * Fills output for collectNewDuets, which treats the last element added as the highest id
     * already seen; a null reader leaves output empty.
     */
    void loadSeenDuetIds(Vector<Integer> output) {
        DataReader reader = FileUtils.readFileBytes(app.config.AppConfig.mykaraDir, duetFileName);
        if (reader != null) {
            if (reader.getCount() == 4) {
                int idCount = reader.getCount();

                for (int i = 0; i < idCount; i++) {
                    output.add(reader.getCount());
                }
            }
        }
    }


    /**
     * Clears the pending flag, then, when AppConfig.loadCount is positive, fetches that message
     * first: a ChatMessage result is kept as pendingMessage before the list loads, an error loads
     * the list without it, and a success with other data stops there. A count of 0 or less goes
     * straight to the list.
     */
    private void checkSpecialMessages() {
        hasPendingSpecialMessage = false;

        int messageId = AppConfig.loadCount;
        if (messageId > 0) {
            ServerApi2.ResponseCallback callback = new ServerApi2.ResponseCallback() {
                @Override
                public void onSuccess(int code, Object data) {
                    if (data != null) {
                        if (data instanceof ChatMessage) {
                            pendingMessage = (ChatMessage) data;
                            loadSpecialMessages();
                        }
                    }
                }

                @Override
                public void onError(int code, String message) {
                    loadSpecialMessages();
                }
            };
            ServerApi2.fetchSpecialMessage(this, messageId, callback);
        } else {
            loadSpecialMessages();
        }
    }

    /**
     * Message fetched by id in checkSpecialMessages; loadSpecialMessages puts it first in the list
     * and then clears it.
     */
    private ChatMessage pendingMessage = null;

    /**
     * Builds the list with pendingMessage first, then the fetched ChatMessages, skipping one with
     * pendingMessage's id so it is not listed twice; e.g. pending 7 and results 5, 7, 9 give 7, 5,
     * 9. The screen opens with type 2 only when the list is not empty and the user's
     * showSpecialMessage is set; errors do nothing.
     */
    private void loadSpecialMessages() {
        ServerApi2.ListCallback callback = new ServerApi2.ListCallback() {
            @Override
            public void onSuccess(int mode, boolean hasMore, ArrayList result) {
                ArrayList items = new ArrayList<>();

                if (pendingMessage != null) {
                    items.add(pendingMessage);
                }

                if (result.size() > 0) {
                    for (Object object : result) {
                        if (object instanceof ChatMessage) {
                            if (pendingMessage != null) {
                                if (pendingMessage.getId() != ((ChatMessage) object).getId()) {
                                    items.add((ChatMessage) object);
                                }
                            } else {
                                items.add((ChatMessage) object);
                            }
                        }
                    }
                }

                // pendingMessage is cleared before the screen opens, so the next check starts
                // without it.
                pendingMessage = null;

                if (items.size() > 0) {
                    if (AppConfig.getCurrentProfile().user.showSpecialMessage) {

                        CreateSpecialMessageActivity.Companion.setEffectList(items);

                        Intent intent = new Intent(MainActivity.this, CreateSpecialMessageActivity.class);
                        intent.putExtra("type", 2);

                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onError(int mode, String errorMessage) {

            }
        };

        ServerApi2.fetchPendingSpecialMessages(this, callback);
    }

    /**
     * Asks the server to refresh the current user and ignores the reply; skipped when there is no
     * user.
     */
    private void refreshUserInfo() {
        if (AppConfig.getCurrentProfile().user == null) {
            return;
        }

        ServerApi2.ItemListCallback3 callback = new ServerApi2.ItemListCallback3() {
            @Override
            public void onItemList(BaseModel result, String message) {
                //do nothing
            }
        };
        ServerApi2.refreshUserInfo(this, AppConfig.getCurrentProfile().user, callback);
    }

    /**
     * Opens the player for a record. A record known only by its id is loaded from the server
     * first.
     */
    public void playSong(final Record record) {
        if (record == null) {
            return;
        }
        // A url or masterUrl means the record can play directly without a server load.
        if (record.url != null || record.masterUrl != null) {
            PlayerActivity.startWithRecord(this, record, null);
            return;
        }
        releaseProgressDialog();
        ServerApi2.requestRecord(this, record, new ServerApi2.ItemCallback() {
            @Override
            public void onItem(Record loaded, String error) {
                // The progress dialog is dismissed first; an error is shown as a toast, and a null
                // record without an error opens nothing.
                dismissProgressDialog();
                if (error == null && loaded != null) {
                    PlayerActivity.startWithRecord(MainActivity.this, loaded, null);
                } else if (error != null) {
                    ToastHelper.showSuccessToast(MainActivity.this, error);
                }
            }
        });
    }

    /**
     * Tears down banners, floating buttons, the player view, video processing, the refresh loop,
     * the Facebook profile cache, app state and chat, marks a login as in progress and finishes.
     * With handler null, connectFacebookListeners returns early; an exception stops the teardown
     * where it happens and is ignored.
     */
    void logout() {
        try {
            // disconnect from everything

            OpenDataBanner.noop(null);
            FloatingButtons.hideAll();
            PlayerActivity.releaseCurrentView();

            current = null;
            mainInstance = null;
            VideoProcessor.release();

            if (handler != null) {
                handler.removeCallbacks(loadEventRunnable);
            }

            handler = null;
            FacebookHelper.clearProfileCache();

            // These two fields make a MainActivity created within the next 2.5 s finish at once in
            // onCreate.
            LogInActivity.lastLoginTime = System.currentTimeMillis();
            LogInActivity.isLoginInProgress = true;
            ActivityFragmentCarrier.listener = null;
            AppConfig.resetState();

            FirebaseChatService.release();
            instance = null;
            finish();
        } catch (Throwable ex) {
            // errors while shutting down are ignored
        }
    }

    /**
     * If the data carries a Lixi reward, that dialog is shown first and the key removed; its close
     * button calls this method again for the points dialog, while opening the reward leaves the
     * data for onResume. The points path copies SM_New into hasPendingSpecialMessage and clears
     * the data, so it is built once.
     */
    private void showFirstRunDialog() {
        if (firstRunDialog != null) {
            firstRunDialog.dismiss();
        }
        if (pendingFirstRunData == null) {
            return;
        }

        if (pendingFirstRunData.hasValue("Lixi")) {
            try {
                // The Lixi value must be a RewardConfig; a JSONException leaves the key in place
                // and falls through to the points dialog.
                showLixiDialog((RewardConfig) pendingFirstRunData.get("Lixi"));
                pendingFirstRunData.remove("Lixi");
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(logTag, pendingFirstRunData.toString());

        int expoints = pendingFirstRunData.readInt("Exps");
        int orgs = pendingFirstRunData.readInt("Beans");
        int diamonds = pendingFirstRunData.readInt("Diamonds");
        int bonusSang = pendingFirstRunData.readInt("Bonus_Sang");
        double sangRate = pendingFirstRunData.readDouble("factor_beans");
        double vipRollUp = pendingFirstRunData.readDouble("Bonus_Vip_Rollup");
        double vipRollUpPercent = pendingFirstRunData.readDouble("Bonus_Vip_Percent");
        hasPendingSpecialMessage = pendingFirstRunData.readFlag("SM_New");

        pendingFirstRunData = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ReportDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_first_run_app, null);

        dialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (firstRunDialog != null) {
                    firstRunDialog.dismiss();
                }

                if (hasPendingSpecialMessage) {
                    checkSpecialMessages();
                }
            }
        });

        if (diamonds > 0) {
            TextView diamondNumber = dialogView.findViewById(R.id.tv_diamond_number);
            diamondNumber.setText(String.format("+ %d", diamonds));
        } else {
            // hide the diamond row
            dialogView.findViewById(R.id.frameDiamondNumber).setVisibility(View.GONE);
        }

        TextView bonusNumber = dialogView.findViewById(R.id.tv_bean_number);
        bonusNumber.setText(String.format("+ %d", orgs));

        TextView expNumber = dialogView.findViewById(R.id.tv_exp);
        expNumber.setText(String.format("+ %d %s", expoints, getString(R.string.expoint)));

        int bonusSender = AppConfig.mainConfig.readNumber("CodeSenderDiamonds").intValue();
        int bonusReceiver = AppConfig.mainConfig.readNumber("CodeReceiverDiamond").intValue();

        TextView vipTextView = dialogView.findViewById(R.id.tv_roll_up_vip);
        int level = AppConfig.getCurrentProfile().user.getDiamondsDonatedLevel();

        // Levels below 3 show the plain roll_up_vip0 text; from 3 the text includes the level and
        // the VIP percent cut to an int, e.g. 12.7 gives 12.
        if (level < 3) {
            vipTextView.setText(R.string.roll_up_vip0);
        } else {
            vipTextView.setText(String.format(getString(R.string.roll_up_vip3), level, (int) vipRollUpPercent));
        }

        // The dialog cannot be cancelled, so the close button is the way out, and that button also
        // runs the special-message check when SM_New was set.
        builder.setCancelable(false);
        builder.setView(dialogView);

        firstRunDialog = builder.create();
        firstRunDialog.show();
    }

    /**
     * Shows the reward's name with its amount and its description. Open routes by type: 0 to the
     * diamond exchange, 4 to DorvoTorActivity with the config set as the donation, and other types
     * to the asset screen on tab 2. Close goes back to showFirstRunDialog for the rest of the
     * data.
     */
    private void showLixiDialog(RewardConfig config) {
        if (lixiDialog != null) {
            lixiDialog.dismiss();
        }
        final Vector<RewardConfig> adds = new Vector<RewardConfig>();
        adds.add(config);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ReportDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_lixi_run_app, null);

        TextView lixiText = dialogView.findViewById(R.id.tv_lixi_title);
        lixiText.setText(String.format("%s x %d", config.name, config.amount));

        lixiText = dialogView.findViewById(R.id.tv_lixi_des);
        lixiText.setText(config.getDescription());

        dialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lixiDialog != null) {
                    lixiDialog.dismiss();
                }
                showFirstRunDialog();
            }
        });

        dialogView.findViewById(R.id.btn_open_lixi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lixiDialog != null) {
                    lixiDialog.dismiss();
                }
                if (config.type == 0) {
                    ExchangeDiamondActivity.start(MainActivity.this, config);
                } else if (config.type == 4) {
                    DorvoTorActivity.Companion.setDonation(config);
                    Intent intent = new Intent(MainActivity.this, DorvoTorActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, UserAssetActivity.class);
                    intent.putExtra("default_tab", 2);
                    startActivity(intent);
                }
            }
        });

        ImageView imageView = dialogView.findViewById(R.id.img_lixi);
        config.loadIcon(imageView);
        builder.setCancelable(false);
        builder.setView(dialogView);

        lixiDialog = builder.create();
        lixiDialog.show();
    }

    /**
     * Only purchase updates are acted on; the connection and error callbacks are empty.
     */
    private void initBilling() {
        BillingManager.BillingListener mListener = new BillingManager.BillingListener() {
            @Override
            public void onConnected() {

            }

            @Override
            public void onServiceError(String errorMessage, int errorCode) {

            }

            @Override
            public void onPurchaseFailed(com.android.billingclient.api.BillingResult result) {

            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                handlePurchases(purchases);
            }
        };

        billingManager = new BillingManager(this, mListener);
    }

    void initSocial() {
        GenderDialogHelper.showGenderDialog(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Back is consumed in turn by the overlay, the last entry in backPressHandlers, then the tabs.
     * With just the fixed tabs, the suggestion fragment may take it, and otherwise a rate dialog
     * or an exit confirmation leads to logout; with extra tabs, the detail fragment may go back
     * inside itself, or its tab is removed.
     */
    @Override
    public void onBackPressed() {
        if (hideOverlay()) {
            return;
        }

        if (backPressHandlers.size() > 0) {
            boolean consumed = backPressHandlers.get(backPressHandlers.size() - 1).consumeBack();
            if (consumed) {
                return;
            }
        }

        if (pagerAdapter.getCount() == fullTabCount) {
            Fragment currentFragment = getFragmentSwitcher().getCurrentFragment();
            if (currentFragment instanceof RecordSuggestFragment) {
                if (((RecordSuggestFragment) currentFragment).handleBack()) {
                    //do nothing
                    return;
                }
            }

            if (RateDialogHelper.showRateDialogIfNeeded(this, new RateDialogHelper.RateResultListener() {
                @Override
                public void onResult(int result) {
                    // Any rate result except RESULT_SKIPPED logs out, as does OK in the exit
                    // dialog.
                    if (result != RateDialogHelper.RESULT_SKIPPED) {
                        logout();
                    }
                }
            })) {
                return;
            }

            // Show dialog, then click OK will exit app
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.exit_app_title));
            builder.setMessage(getResources().getString(R.string.exit_app_message));
            builder.setPositiveButton(getResources().getString(R.string.exit_app_button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    logout();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } else {
            Fragment currentFragment = pagerAdapter.getItem(fragmentSwitcher.getCurrentItem());
            // EventFragment handles back itself and its tab stays; EditAccountFragment loses its
            // tab only when goBack returns false.
            if (currentFragment instanceof EventFragment) {
                ((EventFragment) currentFragment).goBack();
            } else if (currentFragment instanceof EditAccountFragment) {
                if (!((EditAccountFragment) currentFragment).goBack()) {
                    showPreviousTab();
                }
            } else {
                showPreviousTab();
            }
        }
    }

    /**
     * Removes the current tab, then selects the newest remaining extra tab or, when only the fixed
     * tabs are left, the adapter's first index; e.g. with seven tabs and index 6 removed, index 5
     * is selected. Failures are printed and the tabs stay as the failure left them.
     */
    public void showPreviousTab() {
        try {
            pagerAdapter.removeTab(fragmentSwitcher.getCurrentItem());
            int idSelect = pagerAdapter.getCount() > fullTabCount ? pagerAdapter.getCount() - 1 : pagerAdapter.getFirstIndex();
            fragmentSwitcher.setCurrentItem(idSelect);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Three seconds later, if chat is still not signed in, releases and restarts the chat service
     * and signs in again through the current instance.
     */
    public void scheduleFbReconnect() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!FirebaseChatService.isSignedIn()) {
                    // reconnect again!
                    FirebaseChatService.release();
                    FirebaseChatService.init(MainActivity.this);
                    MainActivity.getInstance().connectFacebookListeners(mainInstance);
                }
            }
        }, 3000);
    }

    /**
     * Signs in to chat with loginStateListener and registers fbStateListener for conversation
     * changes when a profile, a user and the chat service exist; after logout it does nothing, and
     * failures are printed.
     */
    public void connectFacebookListeners(Activity parentActivity) {
        if (handler == null) {
            return;
        }
        try {
            if (AppConfig.getCurrentProfile() != null) {
                if (AppConfig.getCurrentProfile().user != null) {
                    if (FirebaseChatService.getInstance() != null) {
                        FirebaseChatService.signIn(parentActivity, loginStateListener);
                        FirebaseChatService.getInstance().addConversationListener(fbStateListener);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the shared queue and tries to show the next banner a second later; while a banner
     * is showing or the activity is paused, the item waits until a banner closes or onResume runs.
     */
    public void queueNotification(SafeJsonObject data) {
        synchronized (pendingNotifications) {
            pendingNotifications.add(data);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showNextNotification();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Takes the oldest queued item and shows it as a banner. The title comes from title, the text
     * from Message when present or else message, and an empty title or imageurl becomes null. A
     * tap, result 0, runs processCommand on the item; any other result moves on to the next one.
     */
    void showNextNotification() {
        if (!paused && !notificationShowing && pendingNotifications.size() != 0) {
            final SafeJsonObject data = pendingNotifications.get(0);
            synchronized (pendingNotifications) {
                pendingNotifications.removeElement(data);
            }
            notificationShowing = true;

            String title = data.readString("title");
            if (AppHelper.isEmptyOrNull(title)) {
                title = null;
            }
            String message = data.readString("message");
            if (data.hasValue("Message")) {
                message = data.readString("Message");
            }
            String imageUrl = data.readText("imageurl");
            if (AppHelper.isEmptyOrNull(imageUrl)) {
                imageUrl = null;
            }

            notificationBanner.showWithContent(data, title, message, imageUrl, new ResultCallback() {
                @Override
                public void onResult(Object source, int errorCode, Object result) {
                    notificationShowing = false;
                    // a tap on the notification runs its command, otherwise the next one is shown
                    if (errorCode == 0) {
                        processCommand(data);
                    } else {
                        showNextNotification();
                    }
                }
            });
        }
    }

    /**
     * Data flagged new_position is dropped unless that option is enabled in config; otherwise it
     * is shown in the notification banner.
     */
    public void refreshNotificationPanel(SafeJsonObject data) {
        if (data.hasValue("new_position") && !AppConfig.isNewPositionEnabled()) {
            return;
        }
        if (notificationBanner != null) {
            notificationBanner.show(data, null);
        }
    }

    /**
     * Stores the view in the overlay's tag for hideOverlay and shows it; null removes the
     * overlay's children and hides it.
     */
    void setOverlay(View view) {
        FrameLayout overlay = findViewById(R.id.overlay);
        overlay.setTag(view);
        if (view == null) {
            overlay.removeAllViews();
            overlay.setVisibility(View.GONE);
        } else {
            overlay.addView(view);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    public void onSettingsChanged() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The current fragment receives every result first. Then, for RESULT_OK, request 101 applies
     * the returned theme id, 0 when missing, and request 2910 toasts a non-empty message_ok.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment f = fragmentSwitcher.getCurrentFragment();
        f.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                applyTheme(data.getIntExtra("theme", 0));
            } else if (requestCode == 2910) {
                String message = data.getStringExtra("message_ok");
                if (!TextUtils.isEmpty(message)) {
                    ToastHelper.showSuccessToast(this, message);
                }
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * Submits with song id 2000 and 0 points. A SUCCESS response toasts and posts ValueHolder 28
     * on EventBus, another code toasts data, which has to be the error text, and onError toasts
     * its message; each path dismisses the progress dialog first.
     */
    public void submitSpecialMessage() {
        releaseProgressDialog();

        int songId = 2000;
        float points = 0.0f;

        ServerApi2.ResponseCallback callback = new ServerApi2.ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                dismissProgressDialog();
                if (code == ResponseCode.SUCCESS) {
                    String message = getString(R.string.success);

                    ToastHelper.showSuccessToast(MainActivity.getInstance(), message);
                    EventBus.getDefault().post(new ValueHolder(28, null));
                } else {
                    ToastHelper.showErrorToast(MainActivity.getInstance(), (String) data);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                dismissProgressDialog();
                ToastHelper.showErrorToast(MainActivity.getInstance(), message);
            }
        };

        ServerApi2.submitSubscription(this, true, songId, points, callback);
    }
}
