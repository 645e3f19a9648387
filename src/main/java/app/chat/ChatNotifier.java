/*
 * Drives one group chat conversation against a Firebase Realtime Database. It resolves the club
 * for the conversation peer, follows the current user's user_conversation entry for pin, kick and
 * delete flags, and watches each other active member's state node. Writes fan out to each active
 * member: pins, conversation updates, offline notification records and deletion flags. init
 * attaches the member listeners, loads recent history and resends queued messages. stopListening
 * and stopHistoryListener detach those listeners and null the handler, so callbacks that arrive
 * late do nothing. Changes reach the UI through notifyListeners and through EventBus ValueHolder
 * posts that carry numeric codes.
 */
package app.chat;

import android.os.Handler;

import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.event.ValueHolder;
import app.json.SafeJsonObject;
import app.model2.Club;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.TimeFormatter;
import app.util2.AppHelper;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.greenrobot.eventbus.EventBus;

public class ChatNotifier extends ChatObject {

    /**
     * Set to true in the constructor and returned by isGroup.
     */
    public boolean active2;
    Club group;
    /**
     * Holds every reference that onUserStateChanged is attached to, so both stop methods can
     * detach it; those methods set this field to null.
     */
    Vector<com.google.firebase.database.DatabaseReference> memberListeners;
    com.google.firebase.database.DatabaseReference messageRef;
    com.google.firebase.database.Query dbRef;
    RecentsList settings;
    boolean isStarted;
    /**
     * Set locally by saveMessage and asynchronously by loadPinnedMessage; isPinned and
     * onConversationData compare against its message id.
     */
    ChatMessage pinnedMessage;

    com.google.firebase.database.DatabaseReference conversationRef;


    /**
     * Created in init on the calling thread's looper and set to null by both stop methods;
     * onUserStateChanged checks it to drop callbacks that arrive after a stop.
     */
    Handler handler;

    int loadAttempts = 0;

    public ChatNotifier(HistoryRecord conversation) {
        this.conversation = conversation;
        group = AppConfig.getCurrentProfile().findGroupById(conversation.peerId);
        // A club that is missing from the profile gets an inactive placeholder with the
        // conversation peerId as id. Listeners start only if hasGroup accepts it.
        if (null == group) {
            group = new Club();
            group.setId(conversation.peerId);
            group.isActive = false;
        }

        // conversation must already be assigned here, because the path is built from
        // getConversationId, e.g. "messages/<conversationId>".
        String messagePath = getMessagesPath();
        messageRef = FirebaseChatService.getInstance().rootRef.child(messagePath);
        memberListeners = new Vector<>();
        settings = FirebaseChatService.getInstance().getChatRecents();
        active2 = true;
        this.conversations = new Vector<>();
        // Listeners are attached only when hasGroup accepts the club, so for a rejected club
        // conversationRef stays unset.
        if (hasGroup()) {
            startHistoryListener();
            listenToConversation();
        }
    }


    /**
     * A single read that reports 1 only when the user's entry exists and its is_kicked flag is
     * set; a missing entry or a cancelled read reports 0. The callback runs asynchronously.
     */
    public static void checkKicked(String value, final StatusCallback callback) {
        FirebaseChatService.getInstance().rootRef
                .child("user_conversation")
                .child(FirebaseChatService.getInstance().getCurrentUserIdString())
                .child(value)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if(snapshot.exists()) {
                            SafeJsonObject data = SafeJsonObject.fromObjectMap(
                                    (HashMap) snapshot.getValue());
                            int res = (data.readFlag("is_kicked") ? 1 : 0);
                            callback.onStatus(res, null);
                        }
                        else {
                            callback.onStatus(0, null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        callback.onStatus(0, null);
                    }
                });
    }

    @Override
    public void saveMessage(ChatMessage message, boolean removePin) {
        // pin message for all users in this group

        pinnedMessage = (removePin ? null : message);

        // Every active member gets the pin write, the current user included, each under its
        // decimal id key, e.g. id 42 becomes "42".
        for (UserProfile user : group.getActiveMembers()) {
            String userId = String.format("%d", user.getId());
            pinMessage(userId, group.getCacheName(), message, removePin);
        }
    }

    @Override
    protected void onMessageReceived(final ChatMessage message) {
        // Builds one payload describing the message and sender. Then, for each active member who
        // is not the current user and whose chatEnabled is false, it reads users/<id> and writes
        // an offline/<id> record.
        UserProfile sender = AppConfig.getCurrentProfile().user;

        SafeJsonObject request = new SafeJsonObject();
        String body = describeMessage(false, message);

        request.putStringOrRemove(body, "txt_data");
        request.putDouble(NtpClock.currentServerTime(), "time");
        request.putStringOrRemove(sender.username, "username");
        request.putLong(sender.getId(), "sender_id");
        request.putInt(message.getConversationType(), "conversation_type");
        request.putStringOrRemove(getGroupId(), "group_id");
        request.putStringOrRemove(group.getName(), "group_name");

        for (UserProfile profile : group.getActiveMembers()) {

            final String userId = String.format("%d", profile.getId());
            if(profile.isSelf()) { continue; }
            final SafeJsonObject json = request;
            // chatEnabled comes from onUserStateChanged, so members whose state node reports true
            // get no offline record.
            if(profile.chatEnabled) { continue; }
            String statePath = String.format("%s/%s", "users", userId);
            FirebaseChatService.getInstance().getConversationRef().child(statePath).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // A member with no state child or no device token gets nothing written.
                    if(!snapshot.hasChild("state")) {
                        return;
                    }

                    String token = (String) snapshot.child("device_token").getValue();
                    if(AppHelper.isEmptyOrNull(token)) {
                        return;
                    }

                    // Every callback writes into the same payload object, setting its own token
                    // and app_type just before its update.
                    json.putStringOrRemove(token, "device_token");
                    json.putInt(NtpClock.getInt(snapshot, "app_type"), "app_type");

                    String statePath = String.format("%s/%s", "offline", userId);
                    FirebaseChatService.getInstance().getConversationRef().child(statePath)
                            .updateChildren(json.toMap());
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
    }

    @Override
    public void init() {
        // handler is created before startListening, because onUserStateChanged returns early while
        // handler is null.
        super.init();
        isStarted = true;
        handler = new Handler();
        startListening();
        // Stays true while the chat is open; stopHistoryListener resets it to false.
        conversation.pinned = true;
        loadHistory();
        sendPendingMessages();
    }

    @Override
    public void saveToBothUsers(final ChatMessage message) {
        // updateUserConversation is called for every active member with the conversation peer key.
        // The last argument is true only for the member whose id equals the current user id.
        long currentUserId = FirebaseChatService.getInstance().getCurrentUserId();

        for (UserProfile user : group.getActiveMembers()) {

            final String otherUserId = String.format("%d", user.getId());
            String peerKey = conversation.getPeerKey();

            updateUserConversation(otherUserId, peerKey, message, (currentUserId == user.getId()));
        }
    }

    /**
     * Attaches onUserStateChanged to users/<id>/state for each active member except the current
     * user, and keeps each reference for later removal.
     */
    void listenToMemberStates() {
        for (UserProfile user : group.getActiveMembers()) {
            if (user.isSelf()) { continue; }
            String statePath = String.format("%s/%d/%s", "users", user.getId(), "state");
            com.google.firebase.database.DatabaseReference userRef = FirebaseChatService.getInstance().getConversationRef().child(statePath);
            userRef.addValueEventListener(onUserStateChanged);
            memberListeners.add(userRef);
        }
    }

    /**
     * Only messages whose type and status are both 0 are passed to sendMessage again.
     */
    void sendPendingMessages() {
        // send all pending messages to the remote db.
        for (ChatMessage msg : messages.messages) {
            if (msg.getType() != 0) { continue; }
            if (msg.status != 0) { continue; }
            sendMessage(msg);
        }
    }

    public Club getGroup() {
        return group;
    }

    public ChatMessage getPinnedMessage() {
        return pinnedMessage;
    }

    /**
     * Compares message ids with compareTo; with nothing pinned the result is always false.
     */
    public boolean isPinned(ChatMessage message) {
        if(null == pinnedMessage) {
            return false;
        }

        return (pinnedMessage.getMessageId().compareTo(message.getMessageId()) == 0);
    }

    public boolean hasGroup() {
        // The placeholder club built in the constructor passes only if its isValid accepts it.
        return (null != group && group.isValid());
    }

    public void listenToConversation() {
        conversationRef = FirebaseChatService.getInstance().rootRef.child(
                "user_conversation")
                .child(FirebaseChatService.getInstance().getCurrentUserIdString())
                .child(getGroupId());
        // The single read loads the pin at once, and the persistent listener below follows later
        // changes. Both route to onConversationData, whose id check skips a reload when the pin
        // already matches.
        conversationRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // load pin message for this user
                onConversationData(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        conversationRef.addValueEventListener(onConversationChanged);
    }

    void loadHistory() {
        // Marks the conversation read, then asks loadRecent to fill the history and refresh
        // listeners. Any throwable is printed, not rethrown.
        loadAttempts = 0;

        try {
            conversation.unread = false;

            loadRecent(new ResultCallback() {
                @Override
                public void onResult(Object r, int status, Object c) {
                    // refresh chat messages
                    notifyListeners(null);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void loadPinnedMessage(String messageKey) {
        // An empty or null key clears the pin and posts 107 synchronously, with no database read.
        if(AppHelper.isEmptyOrNull(messageKey)) {
            pinnedMessage = null;
            // 107: group details changed
            EventBus.getDefault().post(new ValueHolder(
                    107,
                    group));
            return;
        }

        // Reads the key under messageRef. An existing child becomes the pin and a missing one
        // clears it; either way 107 is posted afterwards.
        getDatabaseRef().child(messageKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    if(snapshot.exists()) {
                        ChatMessage message = snapshotToMessage(getConversationId(), snapshot);
                        pinnedMessage = message;
                    }
                    else {
                        pinnedMessage = null;
                    }

                    EventBus.getDefault().post(new ValueHolder(107, group));
                }
                catch (Throwable e) {
                    e.getMessage();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    ValueEventListener onUserStateChanged = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if(handler == null) {
                return;
            }

            if (snapshot.exists()) {
                // store the member's state
                try {
                    Boolean chatEnabled = (Boolean) snapshot.getValue();
                    // The user id comes from the state node's parent key, e.g. users/42/state
                    // gives "42", which parses to 42.
                    long userId = AppHelper.parseLongSafe(snapshot.getRef().getParent().getKey());
                    UserProfile user = group.findMemberById(userId);
                    if (user != null) {
                        user.chatEnabled = chatEnabled;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Runs on the handler's thread. It checks messages because stopHistoryListener sets it
            // to null while a post may still be pending.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null == messages) {
                        return;
                    }
                    onHistoryLoaded();
                    // refresh messages
                    notifyListeners(null);
                }
            }, 50L);
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    /**
     * Receives a copy of each conversation snapshot in onConversationData.
     */
    public SafeJsonObject dataCache = new SafeJsonObject();

    ValueEventListener onConversationChanged = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            onConversationData(snapshot);
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    /**
     * An empty pin_message key always reloads, and loadPinnedMessage then clears the pin and posts
     * 107. A non-empty key reloads when nothing is pinned or the
     * pinned id differs. For example, with "m5" pinned, "m5" skips the read and "m7" reloads.
     */
    void onConversationData(DataSnapshot snapshot) {
        try {
            SafeJsonObject root = SafeJsonObject.fromObjectMap((HashMap) snapshot.getValue());

            // The cache is filled before any flag is read, so it holds the snapshot even if a
            // later step throws.
            dataCache.copyFrom(root);

            String messageKey = root.readText("pin_message");
            boolean changed = true;
            if( !AppHelper.isEmptyOrNull(messageKey) ) {
                if(null != pinnedMessage) {
                    changed = pinnedMessage.getMessageId().compareTo(messageKey) != 0;
                }
            }
            else if( null != pinnedMessage) {
                changed = true;
            }

            if(changed) {
                loadPinnedMessage(messageKey);
            }

            // Each flag posts its own event, kicked first; one snapshot can post both 109 and 110.
            boolean isDeleted = root.readFlag("is_deleted");
            boolean isKicked = root.readFlag("is_kicked");

            if(isKicked) {
                // 109: removed from the group
                EventBus.getDefault().post(new ValueHolder(109, null));
            }

            if(isDeleted) {
                // 110: group deleted
                EventBus.getDefault().post(new ValueHolder(110, null));
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        AppHelper.logError("abc" + snapshot.toString());
    }

    public String getGroupId() {
        // Falls back to the conversation peerId when there is no club.
        if (null == group) { return ChatObject.conversationKey(conversation.peerId, 1); }
        return ChatObject.conversationKey(group.getId(), 1);
    }

    public String getMessagesPath() {
        return String.format("%s/%s", "messages", getConversationId());
    }

    void startListening() {
        listenToMemberStates();
    }

    /**
     * Writes off_notification for the current user's entry of this group. Failures are printed and
     * not rethrown.
     */
    public void setOffNotification(boolean off) {
        try {
            SafeJsonObject notification = new SafeJsonObject();
            notification.putBoolean(off, "off_notification");
            FirebaseChatService.getInstance().getConversationRef().child(
                    "user_conversation")
                    .child(FirebaseChatService.getInstance().getCurrentUserIdString())
                    .child(getGroupId())
                    .updateChildren(notification.toMap());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the trailing rows of the history. It removes the newest 206 row and a 205 row at
     * the end. If no 205 row carries today's formatted day text, it appends one. For example, with
     * today's text T and no 205 row reading T, a new 205 row with text T is added and the list is
     * re-sorted.
     */
    @Override
    public void onHistoryLoaded() {
        // remove the most recent marker row (type 206)
        for(int i = messages.messages.size() - 1; i >= 0; i --) {
            ChatMessage message = messages.messages.elementAt(i);
            if(message.getType() == 206) {
                messages.messages.remove(message);
                break;
            }
        }

        // remove a date row that is at the end
        if(messages.messages.size() > 0) {
            ChatMessage lastMessage = messages.messages.lastElement();
            if(null != lastMessage && lastMessage.getType() == 205) {
                messages.messages.remove(lastMessage);
            }
        }

        // create a date row if there isn't one for today
        String currentDateText = TimeFormatter.formatDayDate(System.currentTimeMillis());
        boolean shouldInsert = true;

        for(int i = messages.messages.size() - 1; i >= 0; i --) {
            ChatMessage message = messages.messages.elementAt(i);
            if(message.getType() == 205 && message.getText().equals(currentDateText)) {
                shouldInsert = false;
                break;
            }
        }

        if(shouldInsert) {
            if(messages.messages.size() > 0) {
                ChatMessage lastMessage = messages.messages.lastElement();
                if (lastMessage.getType() == 205) {
                    messages.messages.removeElement(lastMessage);
                }
            }

            ChatMessage message = new ChatMessage();
            message.setType(205);
            message.setText(currentDateText);
            // The new date row takes the last message key as its id and the current server time,
            // so sortByTime places it after the existing messages.
            message.setMessageId(messages.lastMessageKey());
            message.setTime(NtpClock.currentServerTime());

            if(AppHelper.isEmptyOrNull(message.conversationKey = getConversationId())) {
                message.conversationKey = getConversationId();
            }

            messages.addMessage(message, false);
            messages.sortByTime();
        }

        // Listeners are notified even when no row changed.
        notifyListeners(null);
    }

    @Override
    public void updateLastSeen() {
        // should not do anything
    }


    @Override
    public void refresh(final StatusCallback callback) {
        // Reads the off_notification flag once. "true" or "1" sets active to false, and anything
        // else sets it to true, including a missing value, which String.valueOf turns into "null".
        // The callback gets 1 only after a successful read; a cancelled read never calls it.
        FirebaseChatService.getInstance().rootRef
                .child("user_conversation")
                .child(FirebaseChatService.getInstance().getCurrentUserIdString())
                .child(getGroupId())
                .child("off_notification").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    String text = String.valueOf(snapshot.getValue());
                    if(text.compareTo("true") == 0 || text.compareTo("1") == 0) {
                        active = false;
                    }
                    else {
                        active = true;
                    }

                    if(null != callback) {
                        callback.onStatus(1, null);
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    public void stopListening() {
        // handler is cleared before the try block, so pending state callbacks return early even if
        // a later step throws.
        handler = null;
        // Everything is inside one try. If conversationRef was never set because hasGroup failed,
        // the throw is swallowed and super.stopListening still runs.
        try {
            conversations.removeAllElements();
            conversations = null;
            conversationRef.removeEventListener(onConversationChanged);
            for (com.google.firebase.database.DatabaseReference ref : memberListeners) {
                ref.removeEventListener(onUserStateChanged);
            }
            memberListeners = null;
            messageRef = null;
            dbRef = null;
            settings = null;
        } catch (Throwable ignored) { }
        super.stopListening();
    }

    @Override
    public com.google.firebase.database.DatabaseReference getDatabaseRef() {
        return messageRef;
    }



    @Override
    public void clearHistory() {
        // Marks every other active member's entry for this group with is_deleted and the group
        // name. It then removes the current user's own entry before the base class clears local
        // history.
        ArrayList<UserProfile> members = getGroup().getActiveMembers();
        SafeJsonObject json = new SafeJsonObject();
        json.putBoolean(true, "is_deleted");
        json.putStringOrRemove(getGroup().getName(), "group_name");

        // The current user is skipped here; their own entry is removed below with setValue(null).
        for(UserProfile user : members) {
            if(user.isSelf()) {
                continue;
            }

            String userId = "" + user.getId();
            FirebaseChatService.getInstance().rootRef
                    .child("user_conversation")
                    .child(userId)
                    .child(getGroupId())
                    .updateChildren(json.toMap());
        }

        com.google.firebase.database.DatabaseReference ref = FirebaseChatService.getInstance().rootRef
                .child("user_conversation")
                .child(FirebaseChatService.getInstance().getCurrentUserIdString())
                .child(getGroupId());
        ref.setValue(null);
        super.clearHistory();
    }

    @Override
    public ConversationHistory currentMessages() {
        return messages;
    }

    @Override
    public HistoryRecord getConversation() {
        return conversation;
    }

    @Override
    public boolean isGroup() {
        // Reports active2, which the constructor sets to true.
        return active2;
    }

    @Override
    public void stopHistoryListener() {
        // messages is set to null first, so a delayed runnable from onUserStateChanged exits
        // without touching the history.
        messages = null;
        handler = null;
        // Guarded because stopListening may already have set memberListeners to null.
        if(memberListeners != null) {
            for (com.google.firebase.database.DatabaseReference ref : memberListeners) {
                ref.removeEventListener(onUserStateChanged);
            }
            memberListeners = null;
        }

        // Reverses the pinned flag that init set to true.
        conversation.pinned = false;

        super.stopHistoryListener();
    }
}
