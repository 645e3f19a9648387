/*
 * Holds a topic: an optional author profile, subject, online and offline urls, start and end times
 * in seconds, status, thumbnail, a point count and a diamond amount. writeTo and readFrom share a
 * nested block with the fields in one fixed order and no version number. parseFrom fills the same
 * fields from JSON, converting the Start and End text to seconds.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class Topic extends BaseModel {
    public UserProfile user;
    public String subject;
    public String url;
    public String urlOffline;
    public long startTime;
    public long endTime;
    public int status;
    public String thumbnail;
    public double diamonds;
    public long exPoint;

    @Override
    public boolean readFrom(DataReader r) {
        DataReader block = r.readBlock();

        if (block == null) return false;

        super.readFrom(block);

        setId(block.readLong());

        if (block.readBoolean()) {
            user = new UserProfile();
            user.readFrom(block);
        }

        subject = block.readString();

        url = block.readString();

        urlOffline = block.readString();

        startTime = block.readLong();

        endTime = block.readLong();

        status = block.readInt();

        thumbnail = block.readString();

        // exPoint is read before diamonds to mirror writeTo, and changing the order on one side
        // corrupts every later field.
        exPoint = block.readLong();

        diamonds = block.readDouble();

        return true;
    }

    @Override
    public void writeTo(HttpResponse w) {
        HttpResponse block = new HttpResponse(10000);
        super.writeTo(block);

        block.writeLong(getId());

        // The boolean marker tells readFrom whether a profile follows in the block.
        if (user != null) {
            block.writeBoolean(true);
            user.writeTo(block);
        } else {
            block.writeBoolean(false);
        }

        block.writeString(subject);

        block.writeString(url);

        block.writeString(urlOffline);

        block.writeLong(startTime);

        block.writeLong(endTime);

        block.writeInt(status);

        block.writeString(thumbnail);

        block.writeLong(exPoint);

        block.writeDouble(diamonds);

        w.writeBlock(block);
    }

    @Override
    public void parseFrom(SafeJsonObject s) {
        // Unlike PinnedLink and RewardRule, super.parseFrom is not called, so only the id among
        // base-class fields is set from JSON.
        setId(s.readLong("ID"));
        subject = s.readString("Subject");
        url = s.readString("Url");
        urlOffline = s.readString("Url_Offline");
        status = s.readInt("Status");
        thumbnail = s.readString("Thumbnail");
        exPoint = s.readLong("Ex_Point");
        diamonds = s.readDouble("Diamonds");

        //发送者简要信息处理
        SafeJsonObject s1 = s.readObject("User");
        if (s1 != null) {
            user = new UserProfile();
            user.parseFrom(s1);
        }

        //处理时间转换
        String time = s.readText("Start");
        // A missing Start or End leaves the earlier value, which is 0 on a new instance.
        if (time != null) startTime = AppHelper.parseGmtDateToSeconds(time);
        time = s.readText("End");
        if (time != null) endTime = AppHelper.parseGmtDateToSeconds(time);
    }
}
