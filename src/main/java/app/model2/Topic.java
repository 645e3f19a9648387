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
        // The fields sit in one block. exPoint comes before diamonds here and in writeTo, and both
        // must keep the same order.
        DataReader r1 = r.readBlock();

        if (r1 == null) return false;

        super.readFrom(r1);

        setId(r1.readLong());

        if (r1.readBoolean()) {
            user = new UserProfile();
            user.readFrom(r1);
        }

        subject = r1.readString();

        url = r1.readString();

        urlOffline = r1.readString();

        startTime = r1.readLong();

        endTime = r1.readLong();

        status = r1.readInt();

        thumbnail = r1.readString();

        exPoint = r1.readLong();

        diamonds = r1.readDouble();

        return true;
    }

    @Override
    public void writeTo(HttpResponse w) {
        HttpResponse w1 = new HttpResponse(10000);
        super.writeTo(w1);

        w1.writeLong(getId());

        if (user != null) {
            w1.writeBoolean(true);
            user.writeTo(w1);
        } else {
            w1.writeBoolean(false);
        }

        w1.writeString(subject);

        w1.writeString(url);

        w1.writeString(urlOffline);

        w1.writeLong(startTime);

        w1.writeLong(endTime);

        w1.writeInt(status);

        w1.writeString(thumbnail);

        w1.writeLong(exPoint);

        w1.writeDouble(diamonds);

        w.writeBlock(w1);
    }

    @Override
    public void parseFrom(SafeJsonObject s) {
        // super.parseFrom is not called here, unlike PinnedLink and RewardRule.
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
        // user is replaced only when "User" is present. Otherwise the previous value stays.
        if (s1 != null) {
            user = new UserProfile();
            user.parseFrom(s1);
        }

        //处理时间转换
        String time = s.readText("Start");
        if (time != null) startTime = AppHelper.parseGmtDateToSeconds(time);
        time = s.readText("End");
        if (time != null) endTime = AppHelper.parseGmtDateToSeconds(time);
    }
}
