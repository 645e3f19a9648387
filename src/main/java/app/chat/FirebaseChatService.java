/*
 * Keeps one Firebase Realtime Database chat session for the current profile: signing in with an
 * account derived from the profile (creating that account when sign-in reports an invalid user),
 * then connecting, publishing presence and listening to the user's conversation list and
 * pending-recent markers. Snapshots from those listeners update the shared RecentsList, which is
 * saved and then pushed to the registered OnConversationsChangedListener observers. The static
 * instance comes from init and is cleared by release, and callbacks check getInstance so they stop
 * after release. Most methods dereference rootRef, so they need connect to have run first. Other
 * methods write group members, kick flags, first messages and deletions under the
 * user_conversation and chat_groups nodes.
 */
package app.chat;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.chat.ActivityChatConversation;
import com.tortefen.mykara.chat.views.ViewChatScreen;

import app.callbacks.StatusCallback;
import app.json.SafeJsonObject;
import app.json.Translator;
import app.model2.ApiPaths;
import app.model2.BaseModel;
import app.model2.Club;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.ToastHelper;
import app.util2.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * A realtime chat service based on Firebase
 */

public class FirebaseChatService {

    /**
     * Shared service used through the static helpers; init replaces it, release nulls it, and
     * async callbacks bail out when it is null.
     */
    static FirebaseChatService instance;
    /**
     * Local conversation list, built in the constructor for the current user's id; every listener
     * path below updates and saves it.
     */
    RecentsList chatRecents;
    com.google.firebase.database.FirebaseDatabase database;
    com.google.firebase.database.DatabaseReference rootRef;
    /**
     * Observers called by notifyObservers after each change to chatRecents; disconnect empties it.
     */
    Vector<OnConversationsChangedListener> conversationObservers;
    Activity activity;
    /**
     * Set at the end of connect and cleared by disconnect; connect returns immediately while it is
     * true, so a second connect builds nothing.
     */
    boolean signedIn;
    /**
     * Derived in signInFirebase and kept so that signUpFirebase can create and then sign in with
     * the same credentials.
     */
    String email;
    String password;
    UserProfile currentUser;
    /**
     * The references below are built in connect: userRef is users/<id> under the root node,
     * stateRef its state child, pendingRef its pending_recents child, and conversationRef
     * user_conversation/<id>.
     */
    com.google.firebase.database.DatabaseReference userRef;
    com.google.firebase.database.DatabaseReference pendingRef;
    com.google.firebase.database.DatabaseReference conversationRef;
    com.google.firebase.database.DatabaseReference stateRef;
    /**
     * The last listener passed to signInFirebase; this is the one sign-in and sign-up results are
     * reported to, unlike signInListeners, which only the add and remove methods touch.
     */
    OnSignInListener signInListener;
    Vector<OnSignInListener> signInListeners = new Vector<>();
    /**
     * Created lazily by startRetry and dropped by stopRetry and signOut; onConnectionChanged
     * schedules a retry only while it exists.
     */
    Handler handler;
    /**
     * When true, markOnline skips the write, so stopRetry also cancels a retry that is already
     * running.
     */
    boolean paused = false;
    /**
     * Watches this user's own state node; each value goes to onConnectionChanged.
     */
    com.google.firebase.database.ValueEventListener connectionListener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            onConnectionChanged(dataSnapshot);
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {

        }
    };
    /**
     * Writes true to the state node; a failure, such as stateRef being null after signOut, is
     * swallowed so a late retry does no harm.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                markOnline();
            } catch (Throwable r) {
                // ignored
            }
        }
    };
    /**
     * Set at the start of signInFirebase and cleared only when the first sign-in task completes,
     * so it stays true if signInFirebase takes the already-signed-in branch.
     */
    boolean signingIn = false;
    /**
     * Attached to pendingRef ordered by value and limited to the last child; only added children
     * are handled, each one through onPendingRecentAdded.
     */
    com.google.firebase.database.ChildEventListener conversationListener = new com.google.firebase.database.ChildEventListener() {
        @Override
        public void onChildChanged(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onChildAdded(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildKey) {
            onPendingRecentAdded(dataSnapshot);
        }

        @Override
        public void onChildMoved(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(com.google.firebase.database.DataSnapshot dataSnapshot) {

        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {

        }
    };
    /**
     * Attached to the last 200 conversation entries; added and changed entries both go through
     * onConversationChanged, and moves and removals are ignored.
     */
    com.google.firebase.database.ChildEventListener recentListener = new com.google.firebase.database.ChildEventListener() {
        @Override
        public void onChildChanged(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {
            onConversationChanged(dataSnapshot);
        }

        @Override
        public void onChildAdded(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {
            onConversationChanged(dataSnapshot);
        }

        @Override
        public void onChildMoved(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onChildRemoved(com.google.firebase.database.DataSnapshot dataSnapshot) {
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
        }
    };
    /**
     * Set true only by onSignedIn; sign-up failures report this value, so they report false unless
     * an earlier sign-in succeeded.
     */
    boolean loggedIn;
    /**
     * Together with currentUserId and stateListener, describes the one peer whose presence
     * listenUserState watches continuously.
     */
    com.google.firebase.database.DatabaseReference stateQueryRef;
    long currentUserId;

    OnUserStateListener stateListener;
    /**
     * Forwards the watched peer's Boolean state; a missing node gives no callback, and a cast
     * failure, a null value or a null stateListener throws into the empty catch.
     */
    com.google.firebase.database.ValueEventListener stateValueListener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                try {
                    Boolean state = (Boolean) dataSnapshot.getValue();
                    stateListener.onStateChanged(currentUserId, state);
                } catch (Throwable r) {
                }
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

        }
    };

    /**
     * Reads the current profile; if that throws, chatRecents and conversationObservers stay null
     * and the error is swallowed.
     */
    public FirebaseChatService(Activity activity) {
        try {
            this.activity = activity;
            loggedIn = false;
            currentUser = AppConfig.getCurrentProfile().user;
            chatRecents = new RecentsList(currentUser.getId());
            conversationObservers = new Vector<>();
        } catch (Throwable r) {
            // ignored
        }
    }

    /**
     * Replaces any earlier instance without disconnecting it; callers use release first to detach
     * the old listeners.
     */
    public static void init(Activity activity) {
        instance = new FirebaseChatService(activity);
    }

    public static boolean isSignedIn() {
        if (instance != null) return instance.signedIn;
        return false;
    }

    /**
     * Needs init to have run, since getInstance is dereferenced directly.
     */
    public static void signIn(Activity activity, OnSignInListener listener) {
        getInstance().signInFirebase(activity, listener);
    }

    /**
     * With create set to false, getOrCreate may return null; in that case a fresh record is built
     * from the profile and kept in recents only when the conversation screen reports that it
     * opened.
     */
    public static void openConversation(UserProfile user, final Activity activity) {
        if (user == null) return;
        HistoryRecord conversation = getInstance().getChatRecents().getOrCreate(user.getId(), 0, false);
        if (conversation == null) {

            conversation = new HistoryRecord();
            conversation.peerId = user.getId();
            conversation.setSelected(false);
            conversation.avatar = user.getAvatar();
            conversation.title = user.displayName;
            conversation.title = user.username;
            final HistoryRecord finalConversation = conversation;
            if (ActivityChatConversation.openConversation(conversation, activity)) {
                getInstance().getChatRecents().addConversation(finalConversation, true);
                getInstance().getChatRecents().save();
            }


        } else {
            ActivityChatConversation.openConversation(conversation, activity);
        }
    }

    /**
     * Detaches listeners and signs out before dropping the instance, so later callbacks see a null
     * instance and return early.
     */
    public static void release() {
        if (instance != null) {
            instance.disconnect();
        }
        instance = null;
    }

    public static FirebaseChatService getInstance() {
        return instance;
    }

    /**
     * The fallback 1024 matches the max_character default that connect registers with Remote
     * Config.
     */
    public int getMaxCharacter() {
        return getRemoteConfigInt("max_character", 1024);
    }

    public String getCurrentUserIdString() {
        return "" + currentUser.getId();
    }

    public int getCurrentUserId() {
        return (int) currentUser.getId();
    }

    /**
     * Uses the Remote Config value unless its source is static, meaning neither a default nor a
     * fetched value exists; for max_character before connect, that gives the passed 1024, after
     * connect the registered default, and after a fetch is activated the remote value; any
     * exception also gives the fallback.
     */
    public int getRemoteConfigInt(String key, int value) {
        try {
            com.google.firebase.remoteconfig.FirebaseRemoteConfigValue configValue = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getValue(key);
            if (configValue.getSource() != com.google.firebase.remoteconfig.FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
                return Long.valueOf(configValue.asLong()).intValue();
            }
        } catch (Throwable ignored) {

        }
        return value;
    }

    public void loadAvatar(final HistoryRecord record, final ViewChatScreen.NameCallback listener) {
        // Peer ids are cast to int before formatting, as in every users/<id>/... path built in
        // this class.
        String avatarPath = String.format("%s/%d/%s", "users", (int) record.peerId, "avatar");
        rootRef.child(avatarPath).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        String avatar = (String) dataSnapshot.getValue();
                        // Calls the listener only when the stored avatar differs from the
                        // record's, and updates the record first; a null or non-String value
                        // throws into the empty catch.
                        if (!avatar.equals(record.avatar)) {
                            record.avatar = avatar;
                            listener.onName(avatar);
                        }
                    } catch (Throwable r) {

                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });

    }

    /**
     * Starts two independent async lookups: a profile refresh that fills the conversation's avatar
     * and title, and a one-shot presence read; they can complete in either order.
     */
    void loadUser(final long userId) {
        UserProfile user = new UserProfile();
        user.setId(userId);
        ServerApi2.refreshUserInfo(activity, user, new ServerApi2.NavCallback() {
            @Override
            public void onItemList(BaseModel model, String error) {
                if (error == null) {
                    try {
                        // Called with true, so a record is created when none exists and the result
                        // is used without a null check.
                        HistoryRecord conversation = chatRecents.getOrCreate(userId, 0, true);
                        conversation.peerId = userId;
                        conversation.avatar = user.getAvatar();
                        conversation.title = user.displayName;
                        conversation.title = user.username;
                        chatRecents.save();
                    } catch (Throwable r) {
                        // ignored
                    }
                }

            }
        });
        checkUserState(userId, new OnUserStateListener() {
            @Override
            public void onStateChanged(long userId, boolean state) {
                // The presence result only marks an existing record and never creates one.
                HistoryRecord conversation = chatRecents.getOrCreate(userId, 0, false);
                if (conversation != null) {
                    conversation.setSelected(state);
                }
            }
        });
    }

    /**
     * Has three modes: disabled detaches and clears the watch; enabled while connected moves the
     * single watch to userId; enabled while not connected starts sign-in with the stored listener
     * and returns null, so the caller must call again after sign-in to get a reference.
     */
    public com.google.firebase.database.DatabaseReference listenUserState(Activity activity, boolean enabled, long userId, OnUserStateListener listener) {
        if (!enabled) {
            if (stateQueryRef != null) {
                stateQueryRef.removeEventListener(stateValueListener);
            }
            stateQueryRef = null;
            currentUserId = 0;
            stateListener = null;
        } else if (rootRef != null && signedIn) {
            // Asking twice for the same peer returns the existing reference without adding a
            // second listener.
            if (currentUserId == userId && stateQueryRef != null) {
                return stateQueryRef;
            }
            // The shared stateValueListener is removed from the old node before it is moved, so
            // only one peer is ever reported to stateListener.
            if (stateQueryRef != null) {
                stateQueryRef.removeEventListener(stateValueListener);
            }
            stateListener = listener;
            currentUserId = userId;
            String name = String.format("%s/%d/%s", "users", (int) userId, "state");
            stateQueryRef = rootRef.child(name);
            stateQueryRef.addValueEventListener(stateValueListener);
            return stateQueryRef;
        } else {
            this.signInFirebase(activity, signInListener);
        }
        return null;
    }

    public boolean isSigningIn() {
        return signingIn;
    }

    /**
     * Does a single read of the peer's state node; no callback happens when the node is missing,
     * the read is cancelled or the value is not a Boolean.
     */
    public void checkUserState(final long userId, final OnUserStateListener listener) {
        String name = String.format("%s/%d/%s", "users", (int) userId, "state");
        rootRef.child(name).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        Boolean state = (Boolean) dataSnapshot.getValue();
                        listener.onStateChanged(userId, state);
                    } catch (Throwable r) {
                        // ignored
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
    }

    /**
     * Despite loading nothing, writes is_kicked true into user_conversation/<userId>/<partnerKey>;
     * updateChildren merges, so the entry's other fields stay, and the callback receives 1 on
     * success or 0 with the error message.
     */
    public void loadKickedStatus(long userId, String partnerKey, final StatusCallback callback) {
        String myKey = userId + "";
        com.google.firebase.database.DatabaseReference conversationRef = getInstance().rootRef.child("user_conversation");
        SafeJsonObject object = new SafeJsonObject();
        object.putBoolean(true, "is_kicked");
        conversationRef.child(myKey).child(partnerKey).updateChildren(object.toMap(), new com.google.firebase.database.DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(com.google.firebase.database.DatabaseError error, com.google.firebase.database.DatabaseReference ref) {
                if (error == null) {
                    callback.onStatus(1, null);
                } else {
                    callback.onStatus(0, error.getMessage());
                }
            }
        });
    }

    /**
     * Refreshes the club's member list from chat_groups/<groupId>/members, but only when
     * club.isJoinable() is true after loadMembers; otherwise only a log line is written and the
     * callback is never called.
     */
    public void loadAllGroupUsers(String groupId, final Club club, final StatusCallback callback) {
        try {
            AppHelper.logError("load all users preparing");
            club.loadMembers();
            if (club.isJoinable()) {
                AppHelper.logError("load all users starting");
                String path = String.format("%s/%s/%s", "chat_groups", groupId, "members");
                rootRef.child(path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            try {
                                // Each child is keyed by user id and holds that member's fields; a
                                // value that is not a map throws into the catch, which reports
                                // status 0.
                                HashMap arrayList = (HashMap) dataSnapshot.getValue();

                                Set keys = arrayList.keySet();
                                for (Object ok : keys) {
                                    String key = (String) ok;
                                    long id = AppHelper.parseLongSafe(key);
                                    // Keys that do not parse to a positive id are skipped, for
                                    // example a stray non-numeric key.
                                    if (id > 0) {
                                        // Existing members are updated in place; unknown ids get a
                                        // new profile, and updateMember receives both.
                                        UserProfile user = club.findMember(id, false);
                                        if (user == null) {
                                            user = new UserProfile();
                                            user.setId(id);
                                        }
                                        SafeJsonObject object = SafeJsonObject.fromObjectMap((HashMap) arrayList.get(key));
                                        user.setAvatar(object.readText("avatar"));
                                        user.setUsername(object.readText("username"));
                                        user.setId(id);
                                        AppHelper.logError("load all users: " + user.toString());
                                        club.updateMember(user);
                                    }
                                }
                                club.saveMembers();
                                AppHelper.logError("load all users DONE");
                                callback.onStatus(ApiPaths.stateActive, null);
                            } catch (Throwable th) {
                                th.printStackTrace();
                                AppHelper.logError("load all users: " + th.getMessage());
                                callback.onStatus(0, th.getMessage());
                            }
                        } else {
                            // A missing members node reports status 0 with no message.
                            callback.onStatus(0, null);
                        }
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                        AppHelper.logError("load all users: " + databaseError.getMessage());
                        callback.onStatus(0, databaseError.getMessage());
                    }
                });
            } else {
                AppHelper.logError("load all users: loaded recently, no need to reload again");
            }
        } catch (Throwable r) {
            r.printStackTrace();
        }
    }

    /**
     * Builds one entry and writes it under user_conversation/<memberId>/<partnerId> for every club
     * member; updateChildren merges, so fields such as is_kicked set elsewhere survive.
     */
    public void saveConversation(String partnerId, ChatNotifier notifier) {
        SafeJsonObject item = new SafeJsonObject();
        item.putBoolean(true, "enable_user_chat");
        item.putBoolean(true, "need_reload_infos");
        item.putDouble(notifier.dataCache.readDouble("created_date"), "created_date");
        item.putDouble(notifier.dataCache.readDouble("updated_date"), "updated_date");
        item.putStringOrRemove(partnerId, "participant_id");
        // Type 1 is what onConversationChanged treats as a group, where it strips a group_ prefix
        // from participant_id.
        item.putInt(1, "conversation_type");
        if (notifier.pinnedMessage != null) {
            item.putStringOrRemove((notifier.pinnedMessage).getMessageId(), "pin_message");
        }
        if (notifier.conversation.lastMessage != null) {
            item.putSafe(notifier.conversation.lastMessage.toMap(), "last_message");
        }
        Club club = notifier.getGroup();
        com.google.firebase.database.DatabaseReference ref1 = getConversationRef().child("user_conversation");
        for (UserProfile u : club.getMembers()) {
            ref1.child("" + u.getId()).child(partnerId).updateChildren(item.toMap());
        }
    }

    /**
     * Turns one user_conversation entry into a recents update; an entry needs both participant_id
     * and a parseable last_message to touch a record, but pending markers are still cleared and
     * observers still notified either way.
     */
    void onConversationChanged(com.google.firebase.database.DataSnapshot dataSnapshot) {
        if (!dataSnapshot.exists()) return;
        try {
            HashMap data = (HashMap) dataSnapshot.getValue();
            String type = dataSnapshot.getKey();
            int i = type.indexOf("group");
            SafeJsonObject object = SafeJsonObject.fromObjectMap(data);
            int conversationType = object.readInt("conversation_type");
            String participantId = object.readText("participant_id");
            boolean enableChat = object.readFlag("enable_user_chat");
            double createdDate = object.readDouble("created_date");
            double updatedDate = object.readDouble("updated_date");
            boolean offNotification = object.readFlag("off_notification");
            // A conversation with notifications turned off is stored as not visible.
            boolean selected = !offNotification;
            ChatMessage lastMessage = ChatObject.mapToMessage("", object.readObject("last_message"));
            if (participantId != null && lastMessage != null) {
                HistoryRecord conversation = chatRecents.findOrCreate(participantId, false);
                if (conversation == null) {
                    conversation = new HistoryRecord();
                    AppHelper.logError("firebase new chat conversation: " + conversation.getConversationKey());
                    // Group ids drop their prefix: group_42 gives peer 42, while a direct
                    // participant 17 gives peer 17.
                    if (conversationType == 1) {
                        long id = AppHelper.parseLongSafe(participantId.replace("group_", ""));
                        conversation.peerId = id;
                    } else {
                        long id = AppHelper.parseLongSafe(participantId);
                        conversation.peerId = id;
                    }
                    // A new record starts flagged and read, with its kind taken from
                    // conversation_type, and the unread flag is worked out below.
                    conversation.flagged = true;
                    conversation.unread = false;
                    conversation.kind = (byte) conversationType;
                    chatRecents.addConversation(conversation, true);
                    // Only one-to-one conversations fetch the peer's profile; groups keep just the
                    // id.
                    if (conversation.kind == 0) {
                        loadUser(conversation.peerId);
                    }


                }
                // These two flags are refreshed on every update, even when the message below is
                // rejected.
                conversation.chatEnabled = enableChat;
                conversation.visible = selected;
                AppHelper.logError("firebase new update on conversation: " + conversation.getConversationKey());
                // Only messages with a positive time and a type below 99 count; with a stored time
                // of 100, an incoming 150 replaces it and sets unread if the sender is someone
                // else, while an incoming 90 is ignored.
                if (lastMessage.getTime() > 0 && lastMessage.getType() < 99) {
                    if (conversation.lastMessage != null) {
                        if (conversation.lastMessage.getTime() < lastMessage.getTime()) {
                            conversation.unread = !lastMessage.isMine();
                            conversation.updatedTime = updatedDate;
                            // An updated_date of 0 falls back to created_date, so the list can
                            // still be sorted by time.
                            if (conversation.updatedTime == 0) {
                                conversation.updatedTime = createdDate;
                            }
                            conversation.lastMessage = lastMessage;
                            chatRecents.save();
                        }
                    } else {
                        conversation.unread = !lastMessage.isMine();
                        conversation.updatedTime = updatedDate;
                        if (updatedDate == 0) {
                            conversation.updatedTime = createdDate;
                        }
                        conversation.lastMessage = lastMessage;
                        chatRecents.save();
                    }
                }
            }
            // The whole pending_recents node is cleared after any conversation update, since this
            // listener already reflects those conversations.
            pendingRef.setValue(null);
            notifyObservers(null, chatRecents);
        } catch (Throwable w) {
            w.printStackTrace();
        }
    }

    /**
     * Schedules one markOnline a second later; after that, only a false state seen by
     * onConnectionChanged schedules more.
     */
    public void startRetry() {
        paused = false;
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(retryRunnable, 1000);
    }

    /**
     * Cancels queued retries and drops the handler, so onConnectionChanged stops scheduling until
     * startRetry runs again.
     */
    public void stopRetry() {
        paused = true;
        if (handler != null) {
            handler.removeCallbacks(retryRunnable);
            handler = null;
        }
    }

    /**
     * The order matters: references are built before the listeners that use them, presence is
     * published after the disconnect hook is registered, and signedIn is set last.
     */
    public void connect(Activity activity) {
        if (signedIn) return;
        database = com.google.firebase.database.FirebaseDatabase.getInstance();
        database.goOnline();
        rootRef = database.getReference().child("MyKara");
        String path = String.format("%s/%d", "users", currentUser.getId());
        userRef = rootRef.child(path);
        stateRef = userRef.child("state");
        // The server applies this write when the connection drops; connectionListener then sees
        // false and onConnectionChanged schedules markOnline.
        stateRef.onDisconnect().setValue(false);//set user's state at offline by default
        stateRef.addValueEventListener(connectionListener);
        pendingRef = userRef.child("pending_recents");


        path = String.format("%s/%d", "user_conversation", AppConfig.getCurrentProfile().user.getId());
        AppHelper.logError("myConversationList: " + path);
        conversationRef = rootRef.child(path);

        // Defaults are Long values so that asLong in getRemoteConfigInt reads them directly.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("max_history_day", 3l);
        hashMap.put("max_history_count", 20l);
        hashMap.put("max_character", 1024l);

        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(hashMap);
        // Fetched values are activated only when the fetch succeeds; until then the defaults above
        // apply.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activate();
                }
            }
        });

        String path2 = String.format("%s/%d", "offline", currentUser.getId());
        rootRef.child(path2);

        // Publishes the profile's name, avatar, device token and online state in one merge into
        // users/<id>.
        SafeJsonObject item = new SafeJsonObject();
        item.putSafe(currentUser.username, "username");
        item.putSafe(currentUser.getAvatar(), "avatar");
        item.putSafe(true, "state");
        item.putSafe(AppConfig.getDeviceTokenManager(activity).name, "device_token");


        userRef.updateChildren(item.toMap(), new com.google.firebase.database.DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(com.google.firebase.database.DatabaseError error, com.google.firebase.database.DatabaseReference ref) {
                AppHelper.logError("VTDatabaseService preparation DONE");
            }
        });

        // Pending markers are handled before the conversation list, and observers are notified at
        // once with the recents already stored locally.
        listenPendingRecents();
        listenRecentsChanges();
        notifyObservers(null, chatRecents);
        signedIn = rootRef != null;
    }

    /**
     * Uses the same lock as addSignInListener.
     */
    public void removeSignInListener(OnSignInListener listener) {
        synchronized (signInListeners) {
            signInListeners.remove(listener);
        }
    }

    public void removeConversationListener(OnConversationsChangedListener t) {
        conversationObservers.remove(t);
    }

    /**
     * Removes the conversation locally, deletes its stored history and the server entry under this
     * user's user_conversation node, then notifies observers; any failure is only printed.
     */
    public void deleteConversation(HistoryRecord item) {
        try {

            chatRecents.remove(item.getConversationKey());
            ConversationHistory.deleteHistory(item.getConversationKey());

            String myKey = getInstance().getCurrentUserIdString();
            getInstance().rootRef.child("user_conversation").child(myKey).child(item.getPeerKey()).setValue(null);
            notifyObservers(null, chatRecents);
        } catch (Throwable th) {
            th.printStackTrace();
        }

    }

    /**
     * get conversations holder
     *
     * @return the root reference of the app's database
     */
    public com.google.firebase.database.DatabaseReference getConversationRef() {
        // Callers add user_conversation or other children themselves.
        return rootRef;
    }

    /**
     * add group members
     *
     * @param groupCacheName the group's name
     * @param members        the members
     */
    public void addGroupMembers(String groupCacheName, ArrayList<UserProfile> members) {
        // Writes each member under chat_groups/<group>/members/<id>; setValue replaces the member
        // node, and the single item object is rewritten before each write.
        String path = String.format("%s/%s/%s", "chat_groups", groupCacheName, "members");
        com.google.firebase.database.DatabaseReference groupRef = rootRef.child(path);
        SafeJsonObject item = new SafeJsonObject();

        for (UserProfile member : members) {
            final String key = String.format("%d", member.getId());
            final com.google.firebase.database.DatabaseReference memberRef = groupRef.child(key);
            // A missing avatar is stored as an empty string.
            item.putStringOrRemove(AppHelper.isEmptyOrNull(member.getAvatar()) ? "" : member.getAvatar(), "avatar");
            item.putStringOrRemove(key, "user_id");
            item.putStringOrRemove(member.username, "username");
            memberRef.setValue(item.toMap());
            // Arguments are the member id and the group name, so this resets is_kicked for that
            // member's entry of this group.
            clearKicked(key, groupCacheName);
        }
    }

    /**
     * Writes the same member nodes as addGroupMembers for the notifier's group, then fans the
     * conversation entry out to every member through saveConversation.
     */
    public void createGroup(String cacheName, ChatNotifier notifier) {
        ArrayList<UserProfile> members = notifier.getGroup().getMembers();
        String path = String.format("%s/%s/%s", "chat_groups", cacheName, "members");
        com.google.firebase.database.DatabaseReference groupRef = rootRef.child(path);
        SafeJsonObject item = new SafeJsonObject();

        for (UserProfile member : members) {
            final String key = String.format("%d", member.getId());
            final com.google.firebase.database.DatabaseReference memberRef = groupRef.child(key);
            item.putStringOrRemove(AppHelper.isEmptyOrNull(member.getAvatar()) ? "" : member.getAvatar(), "avatar");
            item.putStringOrRemove(key, "user_id");
            item.putStringOrRemove(member.username, "username");
            memberRef.setValue(item.toMap());
            clearKicked(key, cacheName);
        }
        saveConversation(cacheName, notifier);


    }

    /**
     * Reads user_conversation/<toId>/<key> once, but the snapshot is not inspected: the entry is
     * always replaced, with created, updated and message times set to the same server time taken
     * before the read.
     */
    void sendFirstMessage(long toId, String key, String message, int type) {
        double now = NtpClock.currentServerTime();
        com.google.firebase.database.DatabaseReference convRef = getConversationRef().child("user_conversation");
        convRef.child("" + toId).child(key).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                try {
                    SafeJsonObject item = new SafeJsonObject();
                    item.putBoolean(true, "enable_user_chat");
                    item.putDouble(now, "created_date");
                    item.putDouble(now, "updated_date");
                    item.putStringOrRemove(key, "participant_id");
                    item.putInt(1, "conversation_type");
                    SafeJsonObject lastMessage = new SafeJsonObject();
                    lastMessage.putSafe(AppConfig.getCurrentProfile().user.getId(), "sender_id");
                    lastMessage.putSafe(message, "txt_data");
                    lastMessage.putInt(type, "type");
                    lastMessage.putDouble(now, "time");
                    item.putSafe(lastMessage.toMap(), "last_message");
                    // setValue replaces the whole entry, so fields such as is_kicked or
                    // pin_message are not kept.
                    convRef.child("" + toId).child(key).setValue(item.toMap());
                } catch (Throwable th) {
                    th.printStackTrace();
                }

            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
    }

    /**
     * disconnect firebase
     */
    void disconnect() {
        try {
            signedIn = false;
            if (conversationObservers != null) {
                conversationObservers.removeAllElements();
            }
            if (pendingRef != null) {
                pendingRef.orderByValue().limitToLast(1).removeEventListener(conversationListener);
            }
            if (conversationRef != null) {
                conversationRef.orderByValue().limitToLast(200).removeEventListener(recentListener);
            }
            if (stateRef != null) {
                stateRef.removeEventListener(connectionListener);
            }
            // Runs before going offline so the state false update is queued while the database is
            // still online.
            signOut(activity);
            com.google.firebase.database.FirebaseDatabase.getInstance().goOffline();
        } catch (Throwable r) {
            r.printStackTrace();
        }


    }

    /**
     * Reports success to the stored listener before connecting, so the listener runs before
     * rootRef exists.
     */
    void onSignedIn(Activity activity) {
        loggedIn = true;
        if (getInstance() == null) return;
        if (getInstance().signInListener != null) {
            getInstance().signInListener.onSignInResult(loggedIn);
        }
        connect(activity);
    }

    void onConnectionChanged(com.google.firebase.database.DataSnapshot dataSnapshot) {
        try {
            // the user's state went offline: mark it online again shortly
            if (dataSnapshot.exists() && !(Boolean) dataSnapshot.getValue()) {
                // Retries only while the handler exists, that is after startRetry and before
                // stopRetry or signOut.
                if (handler != null) {
                    handler.postDelayed(retryRunnable, 2000);
                }
            }
        } catch (Throwable r) {
            r.printStackTrace();
        }
    }

    /**
     * Each pending_recents child is keyed by the sender's id and holds a timestamp; it marks that
     * conversation unread, loads its latest messages and then deletes the marker.
     */
    void onPendingRecentAdded(com.google.firebase.database.DataSnapshot dataSnapshot) {
        if (!dataSnapshot.exists()) return;
        String name = dataSnapshot.getKey();
        int id = AppHelper.parseIntSafe(name);
        if (id > 0) {

            HistoryRecord parent = chatRecents.getOrCreate(id, 0, false);
            if (parent == null) {
                parent = new HistoryRecord();
                parent.peerId = id;
                parent.kind = 0;
                parent.flagged = true;
                parent.unread = false;
                chatRecents.addConversation(parent, true);
                loadUser(id);
            }
            // Pinned or already unread conversations keep their current time and unread state.
            if ((!parent.unread) && (!parent.pinned)) {
                parent.unread = true;
                parent.updatedTime = NtpClock.getDouble(dataSnapshot, null);
                chatRecents.save();

            }
            listenMessages(parent.getConversationKey());
            notifyObservers(parent, chatRecents);
        }
        // The marker is removed even when its key is not a positive id, so a bad key is not seen
        // again.
        pendingRef.child(name).setValue(null);
    }

    /**
     * Failures, such as a null stateRef after signOut, are swallowed.
     */
    void markOnline() {
        try {
            if (!paused) {
                stateRef.setValue(true);
            }
        } catch (Throwable r) {
            // ignored
        }


    }

    void listenRecentsChanges() {
        // Both listeners are needed: the child listener tracks added and changed entries, while
        // the one-shot read passes the whole list once to onConversationChanged.
        conversationRef.orderByValue().limitToLast(200).addChildEventListener(recentListener);
        conversationRef.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                onConversationChanged(dataSnapshot);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
    }

    void listenPendingRecents() {
        // Handles the backlog of markers in one read, then clears them all and notifies once; a
        // non-numeric key throws, skipping the remaining keys and the clearing.
        pendingRef.orderByValue().addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) return;
                try {
                    HashMap map = (HashMap) dataSnapshot.getValue();
                    for (String key : (Set<String>) map.keySet()) {
                        long parentId = Long.parseLong(key);

                        HistoryRecord parent = chatRecents.getOrCreate(parentId, 0, false);
                        if (parent == null) {
                            parent = new HistoryRecord();
                            parent.peerId = parentId;
                            parent.flagged = true;
                            parent.unread = false;
                            parent.kind = 0;
                            chatRecents.addConversation(parent, true);
                            loadUser(parentId);
                        }
                        // Unlike onPendingRecentAdded, pinned conversations are marked unread here
                        // too.
                        if (!parent.unread) {
                            Object timestamp = map.get(key);
                            parent.unread = true;
                            parent.updatedTime = NtpClock.toDouble(timestamp);
                            chatRecents.save();
                        }

                        listenMessages(parent.getConversationKey());
                    }

                    pendingRef.setValue(null);
                    notifyObservers(null, chatRecents);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
        // Child-added events also fire for the existing last child, so the newest marker can reach
        // onPendingRecentAdded as well as the backlog read; both remove it.
        pendingRef.orderByValue().limitToLast(1).addChildEventListener(conversationListener);
    }

    /**
     * Null listeners and duplicates are ignored.
     */
    public void addSignInListener(OnSignInListener t) {
        synchronized (signInListeners) {
            if (t != null) {
                if (!signInListeners.contains(t)) {
                    signInListeners.add(t);
                }
            }
        }
    }

    /**
     * Duplicates are ignored and, unlike the sign-in listeners, no lock is used.
     */
    public void addConversationListener(OnConversationsChangedListener t) {
        if (!conversationObservers.contains(t)) {
            conversationObservers.add(t);
        }
    }

    /**
     * Sends the same translated notice to the admin first and then to each member; each call
     * replaces that user's entry, so an admin who is also in members is written twice.
     */
    public void createGroupChat(Club club, ArrayList<UserProfile> members) {
        //first, send message to admin
        String message = Translator.getInstance().translateWithDirection("vừa tạo nhóm Chat", true);
        sendFirstMessage(club.getAdmin().getId(), club.getCacheName(), message, 0);

        message = Translator.getInstance().translateWithDirection("vừa tạo nhóm Chat", true);
        for (UserProfile user : members) {
            sendFirstMessage(user.getId(), club.getCacheName(), message, 0);
        }
    }

    /**
     * Reads state for a UserProfile or HistoryRecord; any other object gives id 0 and reads
     * users/0/state.
     */
    public void loadUserState(final Object object, final ServerApi2.StatusCallback callback) {
        long id = 0;
        if (object instanceof UserProfile) {
            id = ((UserProfile) object).getId();
        } else if (object instanceof HistoryRecord) {
            id = ((HistoryRecord) object).peerId;
        }

        String name = String.format("%s/%d/%s", "users", (int) id, "state");
        rootRef.child(name).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        Boolean state = (Boolean) dataSnapshot.getValue();
                        // The result lands on the object itself (selected for a record,
                        // chatEnabled for a profile), and the callback gets 0 only when the node
                        // exists.
                        if (object instanceof HistoryRecord) {
                            ((HistoryRecord) object).setSelected(state);
                        } else if (object instanceof UserProfile) {
                            ((UserProfile) object).chatEnabled = state;
                        }
                        if (callback != null) {
                            callback.onResult(0, null);
                        }
                    } catch (Throwable r) {
                        // ignored
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
    }

    /**
     * Does nothing before sign-in; afterwards the callback runs once for each user whose state
     * node exists, in completion order.
     */
    public void loadUserStates(Vector users, ServerApi2.StatusCallback callback) {
        if (!isSignedIn()) return;
        for (Object o : users) {
            loadUserState(o, callback);
        }
    }

    /**
     * Writes is_kicked false into user_conversation/<myKey>/<partnerKey> by merge, leaving other
     * fields; the result is ignored.
     */
    public void clearKicked(String myKey, String partnerKey) {
        com.google.firebase.database.DatabaseReference conversationRef = getInstance().rootRef.child("user_conversation");
        SafeJsonObject object = new SafeJsonObject();
        object.putBoolean(false, "is_kicked");
        conversationRef.child(myKey).child(partnerKey).updateChildren(object.toMap(), new com.google.firebase.database.DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(com.google.firebase.database.DatabaseError error, com.google.firebase.database.DatabaseReference ref) {

            }
        });
    }

    /**
     * Removes only last_message from this user's entry for the partner; the entry itself stays.
     */
    public void clearLastMessage(String partnerKey) {
        try {
            String myKey = getInstance().getCurrentUserIdString();
            getInstance().rootRef.child("user_conversation").child(myKey).child(partnerKey).child("last_message").setValue(null);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * The server entry is found by conversationKey, while local history and recents use
     * partnerKey; observers are not notified.
     */
    public void deleteConversationById(String conversationKey, String partnerKey) {
        try {
            conversationRef.child(conversationKey).removeValue();

            ConversationHistory.deleteHistory(partnerKey);

            chatRecents.remove(partnerKey);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Local-only removal; observers get null for both arguments.
     */
    public void deleteRecent(HistoryRecord item) {
        chatRecents.remove(item.getConversationKey());
        ConversationHistory.deleteHistory(item.getConversationKey());
        Log.d("chatdebug", "deleteRecentByPeer: chatResents size = " + chatRecents.conversations.size());
        notifyObservers(null, null);
    }


    /**
     * sign in firebase
     *
     * @param activity activity
     * @param listener listener
     */
    public void signInFirebase(final Activity activity, OnSignInListener listener) {
        // The listener is stored before the signed-in check, so later sign-in failures from
        // listenUserState report to it.
        signInListener = listener;
        signingIn = true;
        // Already signed in: success is reported at once with no network call.
        if (signedIn) {
            if (listener != null) {
                listener.onSignInResult(true);
            }
        } else {
            AppHelper.logError("firebase signin preparing");
            String prefix = "e";
            // The prefix comes from type2: f for LEVEL_TWO, g for LEVEL_THREE, e otherwise; an
            // email without an @, such as abc, becomes e_abc and then gets a fixed mail domain
            // added.
            prefix = currentUser.type2 == UserProfile.LEVEL_TWO ? "f" : prefix;
            prefix = currentUser.type2 == UserProfile.LEVEL_THREE ? "g" : prefix;


            email = String.format("%s_%s", prefix, currentUser.email.toLowerCase());
            if (email.indexOf("@") == -1) {
                email += "@facebook.com";
            }
            AppHelper.logError("firebase signin with email: " + email);
            // The password is the MD5 of the account email with its @ replaced by a fixed string,
            // so the same profile always gives the same credentials.
            password = AppHelper.md5(email.replace("@", "PASSWORD_SALT_PLACEHOLDER"));

            try {
                FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        signingIn = false;
                        // Results are dropped once the service or the main screen is gone, so
                        // nothing is reported.
                        if (getInstance() == null) {
                            AppHelper.logError("firebase signin but firebase-instance was released");
                            return;
                        }
                        if (MainActivity.getInstance() == null) {
                            AppHelper.logError("firebase signin but MainActivity was released");
                            return;
                        }

                        if (task.isSuccessful()) {
                            AppHelper.logError("firebase signin successfully");
                            onSignedIn(activity);
                        } else {
                            Throwable e = task.getException();
                            // An invalid-user error means the account does not exist yet, so it is
                            // created with the same credentials; other failures report false.
                            if (e != null && e instanceof com.google.firebase.auth.FirebaseAuthInvalidUserException) {
                                AppHelper.logError("firebase signin with exception " + e.getMessage());
                                signUpFirebase(email, password);
                            } else {
                                AppHelper.logError("firebase signin failed");
                                if (getInstance().signInListener != null) {
                                    getInstance().signInListener.onSignInResult(false);
                                }
                            }
                        }
                    }
                });
            } catch (Throwable r) {
                AppHelper.logError("firebase signin with exception: " + r.getMessage());
                r.printStackTrace();
            }
        }
    }

    /**
     * Stops the peer watch and presence retries, marks the user offline by merge, and drops the
     * root, user and state references; pendingRef and conversationRef are kept.
     */
    public void signOut(Activity activity) {
        listenUserState(activity, false, 0, null);
        if (handler != null) {
            handler.removeCallbacks(retryRunnable);
            handler = null;
        }
        if (userRef != null) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("state", false);
            userRef.updateChildren(hashMap);
            userRef = null;
        }
        stateRef = null;
        userRef = null;
        rootRef = null;
    }

    /**
     * Creates the account, then signs in with it; a failure at either step reports loggedIn to the
     * stored listener and shows the error text.
     */
    void signUpFirebase(final String email, final String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();

        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (getInstance() == null) {
                    return;
                }
                if (task.isSuccessful()) {
                    FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                            .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {


                                    if (getInstance() == null) {
                                        return;
                                    }


                                    if (task.isSuccessful()) {
                                        onSignedIn(activity);
                                    } else {
                                        if (getInstance().signInListener != null) {
                                            getInstance().signInListener.onSignInResult(loggedIn);
                                        }
                                        Throwable e = task.getException();
                                        if (e != null) {
                                            AppHelper.logError(e.getMessage());
                                            ToastHelper.showSuccessToast(activity, e.getMessage());
                                        } else {
                                            ToastHelper.showSuccessToast(activity, "Firebase sign in failed.");
                                        }
                                    }

                                }
                            });

                } else {
                    if (getInstance().signInListener != null) {
                        getInstance().signInListener.onSignInResult(loggedIn);
                    }
                    Throwable e = task.getException();
                    if (e != null) {
                        AppHelper.logError(e.getMessage());
                        ToastHelper.showSuccessToast(activity, e.getMessage());
                    } else {
                        ToastHelper.showSuccessToast(activity, "Firebase sign up failed.");
                    }
                }
            }
        });
    }

    /**
     * Observers run on the calling thread in the order they were added.
     */
    void notifyObservers(HistoryRecord item, RecentsList recents) {
        for (OnConversationsChangedListener observer : conversationObservers) {
            observer.onConversationsChanged(item, recents);
        }
    }

    public RecentsList getChatRecents() {
        return chatRecents;
    }

    /**
     * Reads the last four messages of messages/<conversationKey> by key; each one with a type
     * below 99 replaces its record's lastMessage, so the newest key wins, and the list is saved
     * and observers notified once per accepted message.
     */
    void listenMessages(String conversationKey) {
        String path = String.format("%s/%s", "messages", conversationKey);
        rootRef.child(path).orderByKey().limitToLast(4).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    AppHelper.logError("Message: " + dataSnapshot.toString());
                    try {
                        Iterator<com.google.firebase.database.DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                        String path = dataSnapshot.getKey();
                        while (iterator.hasNext()) {
                            ChatMessage message = ChatObject.snapshotToMessage(path, iterator.next());
                            if (message != null && message.getType() < 99) {
                                String key = message.getPartnerKey();
                                HistoryRecord record = chatRecents.findOrCreate(key, false);
                                if (record != null) {
                                    record.lastMessage = message;
                                    getChatRecents().save();
                                    notifyObservers(record, chatRecents);
                                }
                            }
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
    }

    /**
     * Receives a peer's online state from checkUserState, listenUserState and loadUser.
     */
    public interface OnUserStateListener {
        void onStateChanged(long userId, boolean state);
    }

    public interface OnSignInListener {

        void onSignInResult(boolean success);
    }

    /**
     * item is the changed record, or null when the whole list changed.
     */
    public interface OnConversationsChangedListener {
        void onConversationsChanged(HistoryRecord item, RecentsList recents);
    }
}
