/*
 * A board message: a SafeJsonObject holding the raw fields (MessageID, Message, Time) plus a
 * sender profile parsed from its "User" object. load copies the fields and rebuilds the sender.
 * getSender swaps in a cached ActivityStore profile when that one is at least as recent.
 */
package app.melmevan;

import app.chat.NtpClock;
import app.json.SafeJsonObject;
import app.model2.ActivityStore;
import app.model2.UserProfile;
import app.util2.AppHelper;

public class NewsMessage extends SafeJsonObject {
    UserProfile sender;

    @Override
    public boolean isAvailable() {
        // The cache relies on this to drop records with no id or no real sender.
        return !AppHelper.isEmptyOrNull(getMessageId()) && getSender() != null && (getSender().getId() > 0);
    }

    public double getTime() {
        return readDouble("Time");
    }

    public long getTimestamp() {
    	// Time holds the server time as a double; NtpClock converts it to epoch seconds.
    	return NtpClock.toEpochSeconds(getTime());
    }

    public String getMessageText() {
        return readString("Message");
    }

    public String getMessageId() {
        return readString("MessageID");
    }

    public UserProfile getSender() {
    	if (sender != null) {
    		// Prefer a cached profile when it is at least as recent as the embedded one
    		UserProfile profile = ActivityStore.findById(sender.getId());
    		if (profile != null && profile.avatarVersion >= sender.avatarVersion) {
    			return profile;
    		}
    	}
        return sender;
    }

    public void load(SafeJsonObject msg) {
        copyFrom(msg);
        // Without a "User" key the previous sender is kept, which matters when an existing entry
        // is reloaded. An unreadable value becomes a "-" placeholder.
        if (hasValue("User")) {
            SafeJsonObject user = msg.readObject("User");
            if (user != null) {
                sender = new UserProfile();
                sender.parseProfile(user, false);
            } else {
            	sender = new UserProfile();
                sender.username = "-";
                sender.setAvatar("-");
            }
        }
    }

    public void setMessageId(String msgId) {
        putStringOrRemove(msgId, "MessageID");
    }
}
