/*
 * Represents one chat message as a JSON object whose keys (txt_data, type, time, sender_id, status
 * and others) are read and written through SafeJsonObject accessors. Attachments are kept as a
 * JSON array inside txt_data and parsed lazily into a cached list. The status field mirrors the
 * "status" key: restoreFrom and setStatus fill it, and toJsonText writes it back before
 * serializing. Sender and hidden checks compare sender_id against the current user's id.
 */
package app.chat;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import java.util.Vector;

import org.json.JSONArray;

import app.json.SafeJsonObject;
import app.model2.ActivityStore;
import app.model2.Record;
import app.model2.UserProfile;
import app.util2.AppHelper;
import v9.AppConfig;

public class ChatMessage extends SafeJsonObject {
	/**
	 * In-memory copy of the "status" key, written to JSON only by setStatus and toJsonText.
	 */
	public int status;
	public int sequence;
	public byte direction;
	public Record media;
	public String conversationKey;
	public boolean pendingSend;
	public int retries;
	public boolean read;
	/**
	 * Parsed from txt_data on first access. setImageMessage and setRecordMessage reset it, but
	 * setText alone does not.
	 */
	public Vector<SafeJsonObject> attachments;
	

	private void parseAttachments() {
		String dataText = getText();
		if (attachments == null) {
			attachments = new Vector<SafeJsonObject>();
			try {
				// Only text starting with '[' is parsed, and any other text gives an empty list.
				// Empty text makes charAt throw, which is caught and also leaves an empty list,
				// while a parse error midway keeps the elements parsed before it.
				if (dataText.charAt(0) == '[') {
					final JSONArray array = new JSONArray(dataText);
					for (int i = 0; i < array.length(); i += 1) {
						String jsObject = array.get(i).toString();
						SafeJsonObject object = new SafeJsonObject(jsObject);
						attachments.add(object);
					}
				}
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
		if (attachments == null) {
			attachments = new Vector<SafeJsonObject>();
		}
	}

	/**
	 * parseAttachments always leaves a non-null list, so this returns its size, which is 0 for
	 * plain text.
	 */
	public int getAttachmentCount() {
		if (attachments == null) {
			parseAttachments();
			if (attachments == null)
				return 0;
		}
		return attachments.size();
	}

	/**
	 * The index must be below getAttachmentCount(), otherwise Vector.get throws.
	 */
	public int getDuration(int index) {
		parseAttachments();
		return attachments.get(index).readInt("duration");
	}

	public String getThumbUrl(int index) {
		parseAttachments();
		return attachments.get(index).readText("thumb");
	}

	public String getFileUrl(int item) {
		parseAttachments();
		return attachments.get(item).readText("file_url");
	}

	/**
	 * The current user gets the localized "you" string. Anyone else is looked up in ActivityStore,
	 * and "" is returned when not found.
	 */
	public String getSenderName() {
		final long senderId = getSenderUserId();
		if (senderId == AppConfig.getCurrentProfile().user.getId())
			return (BaseApplication.getInstance()).getString(R.string.you);
		UserProfile profile = ActivityStore.findById(senderId);
		return profile != null ? profile.username : "";
	}

	public void setConversationType(int value) {
		putInt(value, "conversation_type");
	}

	/**
	 * Never null, since a missing txt_data becomes "".
	 */
	public String getText() {
		String result = readText("txt_data");
		return result == null ? "" : result;
	}

	/**
	 * Photo (type 1) and record (type 4) messages show a fixed label instead of their JSON
	 * attachment text.
	 */
	public String getDisplayText() {
		String result = getText();
		if (getType() == 4) {
			result = "Record";
		} else if (getType() == 1) {
			result = "Photo";
		}
		return result;
	}

	public String getMessageId() {
		return readText("message_id");
	}

	public String getSenderId() {
		return readText("sender_id");
	}

	public long getSenderUserId() {
		return AppHelper.parseLongSafe(readText("sender_id"));
	}

	public int getSubType() {
		return readInt("sub_type");
	}

	public double getTime() {
		return readDouble("time");
	}

	public int getType() {
		return readInt("type");
	}

	public boolean isHidden() {
		// The user's own messages honor only my_message_hidden, while others' messages are hidden
		// by either flag.
		return isMine() ? isMyMessageHidden() : (isUserMessageHidden() || isMyMessageHidden());
	}

	public boolean isMine() {
		return this.getSenderUserId() == FirebaseChatService.getInstance().getCurrentUserId();
	}

	public boolean isMyMessageHidden() {
		return readInt("my_message_hidden") == 1;
	}

	public boolean isUserMessageHidden() {
		return readInt("user_message_hidden") == 1;
	}

	/**
	 * status defaults to 1 when the source has no status key.
	 */
	public void restoreFrom(SafeJsonObject jsonObject) {
		this.copyFrom(jsonObject);
		status = 1;
		if (jsonObject.hasValue("status")) {
			status = jsonObject.readInt("status");
		}
	}

	/**
	 * @return null if this message has no conversation key
	 */
	public String getPartnerKey() {
		if (AppHelper.isEmptyOrNull(conversationKey)) {
			return null;
		} else if (getConversationType() == 0) {
			final String[] parts = conversationKey.split("[_]");
			if (parts.length == 2) {
				long uuid1 = AppHelper.parseLongSafe(parts[0]);
				long uuid2 = AppHelper.parseLongSafe(parts[1]);
				long senderId = uuid1 == AppConfig.getCurrentProfile().user.getId() ? uuid2 : uuid1;
				return ChatObject.conversationKey(senderId, getConversationType());
			}
		} else {
			return conversationKey;
		}
		return "";
	}

	@Override
	public boolean isAvailable() {
		// Text messages (type 0) need non-empty text, and every other type needs a message id.
		if (getType() == 0) {
			return !AppHelper.isEmptyOrNull(getText());
		}
		return !AppHelper.isEmptyOrNull(getMessageId());
	}

	/**
	 * Stores one attachment whose file_url and thumb are both the image URL, with frame_size width
	 * and height and duration 0. It then reparses, so the cache matches the new text.
	 */
	public void setImageMessage(String imageUrl, int width, int height) {
		setType(1);
		SafeJsonObject object = new SafeJsonObject();
		object.putSafe(imageUrl, "file_url");
		{
			SafeJsonObject constraint = new SafeJsonObject();
			constraint.putInt(width, "f_width");
			constraint.putInt(height, "f_height");
			object.putSafe(imageUrl, "thumb");
			object.putSafe(constraint, "frame_size");
			object.putInt(0, "duration");
		}
		JSONArray array = new JSONArray();
		array.put(object);
		setText(array.toString());
		attachments = null;
		parseAttachments();
	}

	/**
	 * file_url holds the media id as text and the duration is truncated to int. The cache is
	 * cleared and reparsed on next access.
	 */
	public void setRecordMessage(Record media) {
		setType(4);
		SafeJsonObject object = new SafeJsonObject();
		object.putSafe("" + media.getId(), "file_url");
		object.putSafe(media.cachedImageUrl, "thumb");
		object.putInt((int) media.duration, "duration");
		JSONArray array = new JSONArray();
		array.put(object);
		setText(array.toString());
		attachments = null;
	}

	public void setText(String text) {
		putSafe(text, "txt_data");
	}

	public void setMessageId(String value) {
		putStringOrRemove(value, "message_id");
	}

	public void setMyHidden(int value) {
		putInt(value, "my_message_hidden");
	}

	public void setSenderId(String value) {
		putStringOrRemove(value, "sender_id");
	}

	public void setStatus(int value) {
		putInt(value, "status");
		status = value;
	}

	public void setSubType(int value) {
		putInt(value, "sub_type");
	}

	public void setTime(double value) {
		putDouble(value, "time");
	}

	public void setType(int value) {
		putInt(value, "type");
	}

	public void setUserHidden(int value) {
		putInt(value, "user_message_hidden");
	}

	@Override
	public String toJsonText() {
		// Copies the status field into JSON so the serialized text carries the current value.
		putInt(status, "status");
		return toString();
	}

	public int getConversationType() {
		return readInt("conversation_type");
	}
}
