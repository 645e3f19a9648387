/*
 * Holds one room's board in memory and persists it as a JSON file named by getKey in
 * AppConfig.dataDir: the room info, the message list and an unread flag. Messages are matched by
 * MessageID. Add, update and remove ignore any message lacking an id or a sender with a positive
 * id. Within this class only updateRoomInfo calls save, so message changes stay in memory until a
 * caller saves.
 */
package app.melmevan;

import java.util.ArrayList;

import app.json.SafeJsonObject;
import app.model2.Room;
import v9.AppConfig;

public class MelmeVanCache {
    ArrayList<NewsMessage> messages = new ArrayList<>();
    SafeJsonObject roomInfo = new SafeJsonObject();
    /**
     * Starts true, is set again on each new message, is cleared by markRead and is persisted as
     * "newmessage".
     */
    boolean newMessage = true;
    Room room;

    public MelmeVanCache(Room room) {
        this.room = room;
        load();
    }

    /**
     * Returns true only when a new entry is appended; a known id is refreshed in place and returns
     * false.
     */
    public boolean addMessage(SafeJsonObject msg) {
        NewsMessage message = new NewsMessage();
        message.load(msg);
        if (message.isAvailable()) {
            NewsMessage msgExist = findMessage(message.getMessageId());
            if (msgExist == null) {
                messages.add(message);
                newMessage = true;
                return true;
            } else {
                msgExist.load(message);
            }
        }
        return false;
    }

    void updateMessage(SafeJsonObject msg) {
        NewsMessage message = new NewsMessage();
        message.load(msg);
        if (message.isAvailable()) {
            NewsMessage msgExist = findMessage(message.getMessageId());
            if (msgExist != null) {
                msgExist.load(message);
            }
        }
    }

    String getKey() {
        // Room id 5 gives the file key "news5".
        return String.format("news%d", room.getId());
    }

    public ArrayList<NewsMessage> getMessages() {
        return messages;
    }

    /**
     * Linear scan comparing ids exactly; the first match wins.
     */
    public NewsMessage findMessage(String messageId) {
        for (NewsMessage msg : messages) {
            if (msg.getMessageId().compareTo(messageId) == 0) {
                return msg;
            }
        }
        return null;
    }

    public SafeJsonObject getRoomInfo() {
        return roomInfo;
    }

    public void load() {
        SafeJsonObject json = SafeJsonObject.loadFromStore(AppConfig.dataDir, getKey());
        // The list is replaced even when no file exists. Stored messages are loaded without the
        // isAvailable check that new ones pass.
        messages = new ArrayList<>();
        if (json != null) {
            roomInfo = json.readObject("roominfo");
            ArrayList<SafeJsonObject> list = json.readObjectList("messages");
            newMessage = json.readFlag("newmessage");
            if (list != null) {
                for (SafeJsonObject msg : list) {
                    NewsMessage message = new NewsMessage();
                    message.load(msg);
                    messages.add(message);
                }
            }
        }
        // Covers a stored file lacking "roominfo", so getRoomInfo never hands out null and the
        // cover key exists.
        if (roomInfo == null) {
            roomInfo = new SafeJsonObject();
            roomInfo.putStringOrRemove("", "MelmeVanInformationCover");
        }
    }

    void removeMessage(SafeJsonObject msg) {
        NewsMessage message = new NewsMessage();
        message.load(msg);
        if (message.isAvailable()) {
            NewsMessage msgExist = findMessage(message.getMessageId());
            if (msgExist != null) {
                messages.remove(msgExist);
            }
        }
    }

    public void save() {
        SafeJsonObject json = new SafeJsonObject();
        json.putSafe(roomInfo, "roominfo");
        json.putSafe(messages, "messages");
        json.putBoolean(newMessage, "newmessage");
        json.writeFile(AppConfig.dataDir, getKey());
    }

    public void markRead() {
        newMessage = false;
    }

    public void updateRoomInfo(SafeJsonObject msg) {
        // Merges the new fields into the existing info, then writes the whole cache to disk.
        roomInfo.copyFrom(msg);
        save();
    }
}
