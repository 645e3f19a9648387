/*
 * Holds the summary of one conversation as shown in a list: peer, kind, title, avatar, message
 * count, flags, last message and update time. readFrom and writeTo stream it with a leading format
 * int. writeTo always writes format 5, while readFrom also accepts format 2; any other format int
 * is consumed and the fields are left unchanged. setSelected also copies the selection onto the
 * matching profile.
 */
package app.chat;

import app.json.SafeJsonObject;
import app.model2.ActivityStore;
import app.model2.UserProfile;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class HistoryRecord {

    public long peerId = 0L;
    /**
     * isGroup tests for 1 and isOwn for 0.
     */
    public byte kind;//user/group
    public String title;
    public String avatar;
    public int messageCount;
    public boolean flagged;
    public ChatMessage lastMessage;
    public boolean chatEnabled;
    public boolean unread;
    public double updatedTime;
    /**
     * Not written by writeTo, so selection does not survive a save and read.
     */
    private boolean selected = false;
    /**
     * visible and pinned are also left out of the stream, so a fresh object read back keeps true
     * and false.
     */
    public boolean visible=true;
    public boolean pinned;

    public String getConversationKey() {
        return ChatObject.keyOf(peerId, kind);
    }

    public boolean isGroup() {
        return kind == 1;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isOwn() {
        return kind == 0;
    }

    /**
     * Format 5 fields must be read in exactly the order writeTo writes them.
     */
    public void readFrom(DataReader in) {
        int version = in.readInt();

        if (version == 2) {
            peerId = in.readLong();
            title = in.readString();
            avatar = in.readString();
            messageCount = in.readInt();
            flagged = in.readBoolean();

            String lastText = in.readString();
            double lastTime = in.readDouble();
            lastMessage = new ChatMessage();
            lastMessage.setTime(lastTime);
            lastMessage.setText(lastText);
            lastMessage.setType(0);
            unread = in.readBoolean();
            updatedTime = in.readDouble();
            // Version 2 has no kind or chatEnabled flag, so it defaults to 0 and true, and the last
            // message is rebuilt as type 0 from its text and time.
            kind = 0;
            chatEnabled = true;

        } else if (version == 5) {
            peerId = in.readLong();
            kind = (byte) in.readByte();
            title = (in.readString());
            avatar = (in.readString());
            messageCount = in.readInt();
            flagged = in.readBoolean();

            // The last message is stored as JSON text and rebuilt with restoreFrom.
            String lastMessageJson = in.readString();
            SafeJsonObject o = SafeJsonObject.fromJsonString(lastMessageJson);

            lastMessage = new ChatMessage();
            lastMessage.restoreFrom(o);
            unread = in.readBoolean();
            updatedTime = in.readDouble();
            chatEnabled = in.readBoolean();
        }
    }

    public String getPeerKey() {
       return ChatObject.conversationKey(peerId, kind);
    }

    public void writeTo(HttpResponse out) {
        out.writeInt(5);

        out.writeLong(peerId);
        out.writeByte(kind);
        out.writeString(title);
        out.writeString(avatar);
        out.writeInt(messageCount);
        out.writeBoolean(flagged);

        // A missing last message is stored as an empty string.
        String lastText = lastMessage!=null?lastMessage.toJsonText():"";
        out.writeString(lastText);
        out.writeBoolean(unread);
        out.writeDouble(updatedTime);
        out.writeBoolean(chatEnabled);
    }

    /**
     * The profile is looked up by peerId; if none matches, only the local flag changes.
     */
    public void setSelected(boolean b) {
       selected = b;
       // Mirror the selection onto the matching profile
       UserProfile p = ActivityStore.findById(this.peerId);
       if(p!=null)
          p.chatEnabled = b;
    }
}
