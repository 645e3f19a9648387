/*
 * Drives one chat conversation with one peer, backed by Firebase Realtime Database. The
 * constructor builds references to messages/<conversationId>, users/<peerId>/state and the shared
 * read-receipt node, then starts the read-receipt and history listeners. init() creates the
 * Handler before watchState() attaches the state listener, because that listener posts to it;
 * init() then loads history and resends unsent text messages. Each state change updates the
 * conversation's selected flag and, 50 ms later, rebuilds the trailing marker and date rows in
 * onHistoryLoaded. stopHistoryListener and stopListening detach the listeners and drop the
 * references.
 */
package app.chat;

import android.os.Handler;

import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.json.SafeJsonObject;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.TimeFormatter;
import app.util2.AppHelper;

import java.util.Vector;

public class ChatConversation extends ChatObject {
	com.google.firebase.database.DatabaseReference stateRef;
	com.google.firebase.database.DatabaseReference messagesRef;
	com.google.firebase.database.Query databaseRef;
	public boolean ready;
	public double lastReadTime;
	boolean attached;
	RecentsList chatCache;
	Handler handler;
	int loadAttempts;

	/**
	 * Builds an order-independent key from two ids by putting the smaller first, so ("42", "7")
	 * and ("7", "42") both give "7_42". Both ids go through parseIntSafe first, so the ordering is
	 * numeric rather than textual.
	 */
	public static String conversationKey(String userId1, String userId2) {
		int uid1 = AppHelper.parseIntSafe(userId1);
		int uid2 = AppHelper.parseIntSafe(userId2);
		return String.format("%d_%d", Math.min(uid1, uid2), Math.max(uid1, uid2));
	}

	/**
	 * Follows users/<peerId>/state. An existing value becomes the conversation's selected flag and
	 * sets ready, while a missing node clears ready. In both cases onHistoryLoaded and a listener
	 * notification run 50 ms later on the Handler created in init().
	 */
	com.google.firebase.database.ValueEventListener stateListener = new com.google.firebase.database.ValueEventListener() {
		@Override
		public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
			if (snapshot.exists()) {
				try {
					// A non-Boolean value throws ClassCastException here, which is caught, and
					// ready is still set to true afterwards.
					final Boolean active = (Boolean) snapshot.getValue();
					conversation.setSelected(active);
					if (!conversation.isSelected())
						attached = true;
				} catch (Throwable e) {
					e.printStackTrace();
				}
				ready = true;
			} else {
				ready = false;
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onHistoryLoaded();
					notifyListeners(null);
				}
			}, 50);
		}

		@Override
		public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
		}
	};

	public ChatConversation(HistoryRecord conversation) {
		// Must be assigned first, because the path helpers below read conversation.peerId.
		this.conversation = conversation;
		final String pathString = getMessagesPath();
		{
			// Both refs hang off rootRef, at messages/<conversationId> and users/<peerId>/state.
			messagesRef = FirebaseChatService.getInstance().rootRef.child(pathString);
			final String pathString2 = String.format("%s/%s", getUserPath(), "state");
			stateRef = FirebaseChatService.getInstance().rootRef.child(pathString2);
		}
		chatCache = FirebaseChatService.getInstance().getChatRecents();
		ready = true;
		conversations = new Vector<Listener>();
		{
			// Read receipts live under user_read_conversation/<conversationId> on the conversation
			// ref, and valueListener keeps following that node until stopListening removes it.
			final String pathString3 = String.format("%s/%s", "user_read_conversation", getConversationId());
			listenedRef = FirebaseChatService.getInstance().getConversationRef().child(pathString3);
			listenedRef.addValueEventListener(valueListener);
		}
		startHistoryListener();
	}

	@Override
	protected void onRecordLoaded(SafeJsonObject jsonObject) {
		// The entry is keyed by the conversation's peerId as text. If it is absent,
		// lastReadTime keeps its previous value, which starts at 0.
		final SafeJsonObject readJson = jsonObject.readObject("" + conversation.peerId);
		if (readJson != null) {
			lastReadTime = readJson.readDouble("time");
		}
	}

	@Override
	protected void onMessageReceived(final ChatMessage chatMessage) {
		// Nothing is written while the conversation is selected.
		if (getConversation().isSelected())
			return;
		String pathString = String.format("%s/%d", "users", getConversation().peerId);
		// Reads the peer's users/<peerId> node once, and only a non-empty device_token leads to a
		// write.
		FirebaseChatService.getInstance().getConversationRef().child(pathString).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
			@Override
			public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
				try {
					if (snapshot.exists()) {
						String devicetoken = (String) snapshot.child("device_token").getValue();
						if (!AppHelper.isEmptyOrNull(devicetoken)) {
							final UserProfile currentUser = AppConfig.getCurrentProfile().user;
							{
								String pathString = getOfflinePath();
								com.google.firebase.database.DatabaseReference recipientRef = FirebaseChatService.getInstance()
										.getConversationRef().child(pathString);
								SafeJsonObject map = new SafeJsonObject();
								map.putStringOrRemove(devicetoken, "device_token");
								// getInt yields 0 when app_type is missing or not numeric.
								map.putInt(NtpClock.getInt(snapshot, "app_type"), "app_type");
								map.putStringOrRemove(ChatObject.describeMessage(false, chatMessage), "txt_data");
								map.putDouble(NtpClock.currentServerTime(), "time");
								map.putStringOrRemove(currentUser.username, "username");
								map.putLong(currentUser.getId(), "sender_id");
								map.putInt(chatMessage.getConversationType(), "conversation_type");
								// updateChildren merges these keys into offline/<peerId>, so
								// fields not in this map stay as they are.
								recipientRef.updateChildren(map.toMap());
							}
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
			}
		});
	}

	@Override
	public void updateLastSeen() {
		try {
			super.updateLastSeen();
			SafeJsonObject map = new SafeJsonObject();
			final UserProfile currentUser = AppConfig.getCurrentProfile().user;
			{
				map.putStringOrRemove(currentUser.username, "username");
				map.putStringOrRemove(currentUser.getAvatar(), "avatar");
				map.putInt(1, "user_read_conversation");
				map.putStringOrRemove("" + currentUser.getId(), "sender_id");
				map.putDouble(NtpClock.currentServerTime(), "time");
				// setValue replaces the current user's whole entry under the read-receipt node
				// with this map, stamped with NtpClock server time.
				listenedRef.child("" + currentUser.getId()).setValue(map.toMap());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void init() {
		super.init();
		attached = true;
		// The Handler must exist before watchState() attaches stateListener, which posts to it.
		handler = new Handler();
		watchState();
		conversation.pinned = true;
		loadHistory();
		sendPending();
	}

	void sendPending() {
		// Resends each stored message of type 0 whose in-memory status field is 0.
		for (ChatMessage message : messages.messages) {
			// unsent text messages
			if (message.getType() == 0 && message.status == 0) {
				sendMessage(message);
			}
		}
	}

	/**
	 * Resets loadAttempts and the unread flag before loadRecent runs. Listeners are notified
	 * whenever loadRecent reports back, whatever status it passes.
	 */
	void loadHistory() {
		loadAttempts = 0;
		try {
			conversation.unread = false;
			loadRecent(new ResultCallback() {
				@Override
				public void onResult(Object value, int status, Object data) {
					notifyListeners(null);
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public String getUserKey() {

		return conversation.getPeerKey();
	}

	public String getMessagesPath() {
		return String.format("%s/%s", "messages", getConversationId());
	}

	String getUserPath() {

		return String.format("%s/%d", "users", conversation.peerId);
	}

	String getOfflinePath() {
		return String.format("%s/%d", "offline", conversation.peerId);
	}

	void watchState() {
		stateRef.addValueEventListener(stateListener);
	}

	/**
	 * updateChildren sets only off_notification under user_conversation/<currentUserId>/<userKey>,
	 * so sibling fields are left alone.
	 */
	public void setOffNotification(boolean isOn) {
		try {
			SafeJsonObject map = new SafeJsonObject();
			map.putBoolean(isOn, "off_notification");
			FirebaseChatService.getInstance().getConversationRef().child("user_conversation")
					.child(FirebaseChatService.getInstance().getCurrentUserIdString()).child(getUserKey())
					.updateChildren(map.toMap());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onHistoryLoaded() {
		int size = messages.messages.size();
		// Scans from the end and removes only the latest 206 row, so a reload replaces the
		// previous marker instead of adding another.
		for (int i = size - 1; i >= 0; i -= 1) {
			ChatMessage message = messages.messages.elementAt(i);
			if (message.getType() == 206) {
				messages.messages.remove(message);
				break;
			}
		}
		if (messages.messages.size() > 0) {
			final ChatMessage message = messages.messages.lastElement();
			if (message != null && message.getType() == 205) {
				messages.messages.remove(message);
			}
		}
		// No marker is added for the support user. The marker's status is 3 when the conversation
		// is selected and 4 otherwise, and its message id copies the last message key.
		if (conversation.peerId != AppConfig.getSupportUserId()) {
			final ChatMessage markerRow = new ChatMessage();
			markerRow.setType(206);
			markerRow.status = conversation.isSelected() ? 3 : 4;
			markerRow.setText(conversation.title);
			markerRow.setMessageId(messages.lastMessageKey());
			markerRow.conversationKey = getConversationId();
			messages.addMessage(markerRow, false);
		}
		boolean itemExist = false;
		final String ngay = TimeFormatter.formatDayDate(System.currentTimeMillis());
		// Searches the whole list for a 205 row with today's text. Only when none exists is a new
		// date row appended, stamped with server time, and the history is saved only in that
		// branch.
		for (int i = messages.messages.size() - 1; i >= 0; i -= 1) {
			ChatMessage message = messages.messages.elementAt(i);
			if (message.getType() == 205 && message.getText().equals(ngay)) {
				itemExist = true;
				break;
			}
		}
		if (!itemExist) {
			if (messages.messages.size() > 0) {
				ChatMessage message = messages.messages.lastElement();
				if (message.getType() == 205) {
					messages.messages.removeElement(message);
				}
			}
			final ChatMessage dateRow = new ChatMessage();
			dateRow.setType(205);
			dateRow.setText(ngay);
			dateRow.setMessageId(messages.lastMessageKey());
			dateRow.setTime(NtpClock.currentServerTime());
			dateRow.conversationKey = getConversationId();
			if (AppHelper.isEmptyOrNull(dateRow.conversationKey)) {
				dateRow.conversationKey = getConversationId();
			}
			messages.addMessage(dateRow, false);
			messages.save();
		}
		notifyListeners(null);
	}

	@Override
	public void refresh(final StatusCallback callback) {
		// Reads off_notification once from rootRef. The callback gets status 1 only after a
		// successful read and is not called if the read is cancelled.
		FirebaseChatService.getInstance().rootRef.child("user_conversation")
				.child(FirebaseChatService.getInstance().getCurrentUserIdString()).child(getUserKey()).child("off_notification")
				.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
					@Override
					public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
						try {
							final String offNotification = String.valueOf(snapshot.getValue());
							// Only "true" or "1" turn notifications off. Any other text, such as
							// "false", sets active. A missing value reads as "null" and also sets
							// active.
							if (offNotification.compareTo("true") == 0 || offNotification.compareTo("1") == 0) {
								active = false;
							} else {
								active = true;
							}
							if (callback != null)
								callback.onStatus(1, null);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
					}
				});
	}

	@Override
	public void stopListening() {
		{
			// Pending Handler posts are cancelled in stopHistoryListener, not here.
			handler = null;
		}
		// Any exception during cleanup is swallowed, so super.stopListening() still runs.
		try {
			conversations.removeAllElements();
			conversations = null;
			if (listenedRef != null) {
				listenedRef.removeEventListener(valueListener);
				listenedRef = null;
			}
			if (stateRef != null) {
				stateRef.removeEventListener(stateListener);
			}
			stateRef = null;
			messagesRef = null;
			databaseRef = null;
			chatCache = null;
		} catch (Throwable e) {
		}
		super.stopListening();
	}

	@Override
	public com.google.firebase.database.DatabaseReference getDatabaseRef() {
		return messagesRef;
	}

	@Override
	public void saveMessage(ChatMessage chatMessage, boolean hasAttachment) {
	}

	@Override
	public void clearHistory() {
		FirebaseChatService.getInstance().rootRef.child("user_conversation")
				.child(FirebaseChatService.getInstance().getCurrentUserIdString()).child(getUserKey()).setValue(null);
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
	public boolean isDeletable(ChatMessage chatMessage) {

		// True when the message time is at or before lastReadTime, which onRecordLoaded fills from
		// the peer's read record. For example, lastReadTime 5000.0 and a message time of 4999.5
		// give true.
		return lastReadTime >= chatMessage.getTime();
	}

	@Override
	public boolean isGroup() {

		return ready;
	}

	@Override
	public void stopHistoryListener() {
		messages = null;
		if (handler != null) {
			// Cancels every pending post, including the delayed onHistoryLoaded queued by
			// stateListener.
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
		if (stateRef != null) {
			stateRef.removeEventListener(stateListener);
			stateRef = null;
		}
		attached = false;
		super.stopHistoryListener();
	}

}
