/*
 * Keeps one room's news board in step between Firebase Realtime Database and a local
 * MelmeVanCache. Construction loads the cache and then tries to attach a child listener. Remote
 * adds, changes and removes are parsed into NewsMessage objects, applied to the cache and
 * announced on EventBus with a ValueHolder of code 112. loadMessages pulls the newest hundred
 * once, and sendMessage writes with the server time as priority. loadInfo and updateInfo read and
 * write the sibling "Infor" node, and loadInfo posts code 111 with the cached room info.
 */
package app.melmevan;

import java.util.ArrayList;
import java.util.HashMap;

import app.chat.FirebaseChatService;
import app.chat.NtpClock;
import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.event.ValueHolder;
import app.json.SafeJsonObject;
import app.model2.Room;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util2.AppHelper;

import org.greenrobot.eventbus.EventBus;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * One board per room: a local MelmeVanCache plus a live subscription under "melmevan/<room
 * id>/News". Write methods return without calling back while the board is not attached.
 */
public class MelmeVan {
    /**
     * Its id forms the board key and is stamped into each sent message as Room_ID.
     */
    Room room;
    String boardKey;
    MelmeVanCache cache;
    /**
     * Stays null until attachListener finds a conversation reference. Each write method and
     * loadMessages test it and return early when it is null.
     */
    com.google.firebase.database.DatabaseReference reference;

    /**
     * onChildChanged feeds updateMessage, onChildAdded feeds addMessage and onChildRemoved feeds
     * removeMessage; onChildMoved and onCancelled ignore
     * their events. A snapshot whose value is not a map throws on the cast, and the catch drops
     * only that one event.
     */
    ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildChanged(com.google.firebase.database.DataSnapshot dataSnapshot, String previousKey) {
        	if (dataSnapshot.exists()) {
                try {
                    HashMap hashMap = (HashMap) dataSnapshot.getValue();
                    SafeJsonObject msg = SafeJsonObject.fromObjectMap(hashMap);
                    updateMessage(msg);
                    notifyChanged();
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            }
        }

        @Override
        public void onChildAdded(com.google.firebase.database.DataSnapshot dataSnapshot, String previousKey) {
        	if (dataSnapshot.exists()) {
                try {
                    HashMap hashMap = (HashMap) dataSnapshot.getValue();
                    SafeJsonObject msg = SafeJsonObject.fromObjectMap(hashMap);
                    addMessage(msg);
                    notifyChanged();
                } catch (Throwable error) {
                    error.printStackTrace();
                }
        	}
        }

        @Override
        public void onChildMoved(com.google.firebase.database.DataSnapshot dataSnapshot, String previousKey) {

        }

        @Override
        public void onChildRemoved(com.google.firebase.database.DataSnapshot dataSnapshot) {
        	// No notifyChanged here because removeMessage posts it itself.
        	if (dataSnapshot.exists()) {
                try {
                    HashMap hashMap = (HashMap) dataSnapshot.getValue();
                    SafeJsonObject msg = SafeJsonObject.fromObjectMap(hashMap);
                    removeMessage(msg);
                } catch (Throwable error) {
                    error.printStackTrace();
                }
        	}
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    public MelmeVan(Room room) {
        this.room = room;
        // The cache, with any board stored on disk, exists before attachListener, so incoming
        // events have a list to land in.
        cache = new MelmeVanCache(room);
        // Must be set before attachListener, which builds its path from it; room id 42 gives "42"
        // and the path "melmevan/42/News".
        this.boardKey = String.valueOf(room.getId());
        // If no conversation reference exists yet, the board stays unattached; attachListener is
        // public and can be called again later.
        attachListener();
    }

    /**
     * The cache parses the object again into its own NewsMessage. It skips messages without an id
     * or a sender id above zero, and reloads an existing id in place instead of adding a
     * duplicate.
     */
    void addMessage(SafeJsonObject msg) {
        NewsMessage message = new NewsMessage();
        message.load(msg);
        cache.addMessage(message);
    }

    /**
     * Only ids already in the cache are updated; a change for an unknown id is dropped.
     */
    void updateMessage(SafeJsonObject msg) {
        NewsMessage message = new NewsMessage();
        message.load(msg);
        cache.updateMessage(message);
    }

    void removeMessage(SafeJsonObject msg) {
        NewsMessage message = new NewsMessage();
        message.load(msg);
        cache.removeMessage(message);
        notifyChanged();
    }

    /**
     * reference is left set, so isAttached still returns true and a later attachListener call
     * returns early without re-adding the listener.
     */
    public void stopListening() {
    	if (reference != null) {
    		reference.removeEventListener(childListener);
    	}
    }

    /**
     * Removes the node keyed by the message id; the callback gets status 1 on success and 0 on
     * error. The local list shrinks later, when onChildRemoved fires.
     */
    public void deleteMessage(NewsMessage message, final StatusCallback callback) {
    	if (reference == null) {
    		return;
    	}
        reference.child(message.getMessageId()).removeValue(new com.google.firebase.database.DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError firebaseError, com.google.firebase.database.DatabaseReference bfirebase) {
				if (firebaseError == null) {
					callback.onStatus(1, null);
				} else {
					callback.onStatus(0, null);
				}
			}});
    }

    /**
     * Returns the cache's own list object, so later events change what the caller holds.
     */
    public ArrayList<NewsMessage> getMessages() {
        return cache.getMessages();
    }

    public void attachListener() {
        // Guards against registering the same listener twice.
        if (isAttached()) {
            return;
        }
        if (FirebaseChatService.getInstance().getConversationRef() != null) {
            String refKey = String.format("%s/%s/News", "melmevan", boardKey);
            reference = FirebaseChatService.getInstance().getConversationRef().child(refKey);
            reference.addChildEventListener(childListener);
        }
    }

    public boolean isAttached() {
        return (reference != null);
    }

    /**
     * Reports status 1 on the no-connection, cancelled and data paths alike, so the status means
     * loading ended, not that info was found.
     */
    void loadInfo(final StatusCallback callback) {
        String refKey = String.format("%s/%s/Infor", "melmevan", boardKey);
        if (FirebaseChatService.getInstance().getConversationRef() == null) {
            callback.onStatus(1, null);
            return;
        }
        FirebaseChatService.getInstance().getConversationRef().child(refKey).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onCancelled(DatabaseError databaseError) {
				callback.onStatus(1, null);
			}

			@Override
			public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
				if (snapshot.exists()) {
                    HashMap hashMap = (HashMap) snapshot.getValue();
                    SafeJsonObject msg = SafeJsonObject.fromObjectMap(hashMap);
                    // updateRoomInfo merges the fields and writes the whole cache to disk before
                    // the event is posted.
                    cache.updateRoomInfo(msg);
                    EventBus.getDefault().post(new ValueHolder(111, cache.getRoomInfo()));
				}
				callback.onStatus(1, null);
			}});
    }

    /**
     * One-off read of the last 100 children by priority. Because sendMessage uses Time as
     * priority, these are the newest hundred by time. Entries also delivered by the child listener
     * are merged by id in the cache.
     */
    public void loadMessages() {
    	if (reference == null) {
    		return;
    	}
    	reference.orderByPriority().limitToLast(100).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onCancelled(DatabaseError databaseError) {
			}

			@Override
			public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
                    AppHelper.logError("Messages: " + dataSnapshot.toString());
                    try {
                        dataSnapshot.getChildrenCount();
                        for (com.google.firebase.database.DataSnapshot child : dataSnapshot.getChildren()) {
                            // Each child is parsed in its own try, so one malformed entry does not
                            // stop the rest; a single change event follows the loop.
                            try {
                                HashMap messageHashMap = (HashMap) child.getValue();
                                SafeJsonObject msg = SafeJsonObject.fromObjectMap(messageHashMap);
                                addMessage(msg);
                            } catch (Throwable error) {
                                error.printStackTrace();
                            }
                        }
                        notifyChanged();
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
				}
			}});
    }

    /**
     * Writes only the Message field, with no callback; the cache picks up the edit through
     * onChildChanged.
     */
    public void editMessage(NewsMessage message, String contents) {
    	if (reference == null) {
    		return;
    	}
        reference.child(message.getMessageId()).child("Message").setValue(contents);
    }

    void notifyChanged() {
        // Code 112 carries no payload; it only signals that the board changed.
        ValueHolder holder = new ValueHolder(112, null);
        EventBus.getDefault().post(holder);
    }

    public SafeJsonObject getRoomInfo() {
        return cache.getRoomInfo();
    }

    public void sendMessage(String text, int messageType, final ResultCallback callback) {
    	if (reference == null) {
    		return;
    	}
        // push() creates a fresh key locally, which is also stored as MessageID so the record
        // carries its own id.
        com.google.firebase.database.DatabaseReference dref = reference.push();
        SafeJsonObject message = new SafeJsonObject();
        message.putStringOrRemove(text, "Message");
        message.putInt(messageType, "MessageType");
        message.putDouble(NtpClock.currentServerTime(), "Time");
        message.putLong(room.getId(), "Room_ID");
        message.putStringOrRemove(dref.getKey(), "MessageID");
        SafeJsonObject user = new SafeJsonObject();
        // A snapshot of the current user's profile is embedded under "User"; NewsMessage.load
        // parses it back into the sender.
        UserProfile profile = AppConfig.getCurrentProfile().user;
        user.putLong(profile.getId(), "ID");
        user.putStringOrRemove(profile.username, "Username");
        user.putStringOrRemove(profile.getAvatar(), "Avatar");
        user.putInt(profile.avatarVersion, "Avatar_Version");
        user.putInt(profile.getGender(), "Gender");
        user.putInt(profile.getFameId(), "Fame_ID");
        user.putLong(profile.effectIdAvatar, "Effect_ID_Avatar");
        user.putInt(profile.getDiamondsDonated(), "Diamonds_Donated");
        user.putInt(profile.exps, "Exps");
        user.putBoolean(profile.isSubscriptionActive(), "Is_Subscripted");
        user.putInt(profile.getSubscriptedType(), "Subscripted_Type");
        user.putLong(profile.getSubscriptExpire(), "Subscripted_Expire");

        message.putSafe(user.toMap(), "User");
        // The message time doubles as its priority for ordering
        dref.setValue(message.toMap(), message.readDouble("Time"), new com.google.firebase.database.DatabaseReference.CompletionListener() {

			@Override
			public void onComplete(DatabaseError databaseError, com.google.firebase.database.DatabaseReference ref) {
				if (databaseError == null) {
					// Result code 0 with the sent object on success, 1 with an error text on
					// failure.
					callback.onResult(null, 0, message);
				} else {
					callback.onResult(null, 1, "cannot send message");
				}
			}});
    }

    /**
     * updateChildren merges the given keys into "Infor" and leaves the others. There is no
     * callback, and the local room info is not touched until loadInfo runs.
     */
    public void updateInfo(SafeJsonObject info) {
        String refKey = String.format("%s/%s/Infor", "melmevan", boardKey);
        if (FirebaseChatService.getInstance().getConversationRef() == null) {
            return;
        }
        FirebaseChatService.getInstance().getConversationRef().child(refKey).updateChildren(info.toMap());
    }
}
