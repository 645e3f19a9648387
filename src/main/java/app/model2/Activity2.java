/*
 * Holds one activity notification. It carries an optional actor profile, a time in seconds, a
 * polymorphic entry object, a message, a destination, a silent flag and a list of related
 * profiles. parseFrom fills it from server JSON and picks the entry's concrete class from the
 * activity type. readFrom restores it from a versioned binary block, recreating the entry from its
 * stored class name, and writeTo produces that same block. isValid, isStale and isPinned then
 * decide whether the row is usable, expired or kept despite its age.
 */
package app.model2;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;
import java.util.ArrayList;

public class Activity2 extends BaseModel {
    public long time;
    public int destination;
    public UserProfile user;
    public BaseModel entry;
    public String message;
    public String urlScheme;
    public ArrayList<UserProfile> users;
    public boolean silent;
    public long viewTime; //非零时代替 time 作为过期计算的起点

    public Activity2() {
        silent = false;
        users = new ArrayList<>();
    }

    //判定数据是否成功提取
    @Override
    public boolean isValid() {
        // Type 70 rows are valid on their message text alone; every other type needs an entry that
        // exists and reports itself valid.
        if (type == 70) return message != null;

        return entry == null || !entry.isValid() ? false : true;
    }

    @Override
    public boolean readFrom(DataReader r) {
        // Fields come from one nested block in exactly the order writeTo writes them, and version
        // 2 is the only layout accepted; any other version returns false before the base fields
        // are read.
        DataReader block = r.readBlock();
        int ver = block.readInt();

        if (ver != 2) return false;

        super.readFrom(block);

        if (block.readBoolean()) {
            user = new UserProfile();
            user.readFrom(block);
        }

        time = block.readLong();

        if (block.readBoolean()) {
            String className = block.readString();

            try {
                // The entry is created reflectively from the class name writeTo stored, so the
                // class needs a no-argument constructor, and renaming or moving an entry class
                // sends older saved data into the catch below.
                entry = (BaseModel) Class.forName(className).newInstance();
                entry.readFrom(block);
            } catch (Throwable e) {
                // The rest of this record's block is skipped; without an entry the row is invalid.
                entry = null;
                return true;
            }
        }

        destination = block.readInt();

        silent = block.readBoolean();

        // A count of zero or less adds nothing, which leaves users as the empty list from the
        // constructor on a fresh instance.
        int amount = block.readInt();

        if (amount > 0) {
            for (int i = 0; i < amount; i++) {
                UserProfile u = new UserProfile();
                u.readFrom(block);
                users.add(u);
            }
        }

        return true;
    }

    @Override
    public void writeTo(HttpResponse w) {
        HttpResponse block = new HttpResponse(5000);
        // This version number must match the check in readFrom, and any change to the field order
        // below needs a new version there too.
        block.writeInt(2);

        super.writeTo(block);

        //写入用户信息
        block.writeBoolean(user != null);

        if (user != null) {
            user.writeTo(block);
        }

        //写入活动时间
        block.writeLong(time);

        //写入结果对象实例信息
        block.writeBoolean(entry != null);

        if (entry != null) {
            // The fully qualified class name is stored so readFrom can rebuild the same subtype,
            // not just a BaseModel.
            block.writeString(entry.getClass().getName());
            entry.writeTo(block);
        }

        //写入活动目标
        block.writeInt(destination);

        //写入静默标记
        block.writeBoolean(silent);

        //写入关联用户列表
        int amount = users.size();

        block.writeInt(amount);

        for (int i = 0; i < amount; i++) {
            users.get(i).writeTo(block);
        }

        w.writeBlock(block);
    }

    @Override
    public void parseFrom(SafeJsonObject s) {
        setId(s.readLong("ID"));
        type = s.readInt("Activity_Type");
        urlScheme = s.readString("Url_Scheme");
        // Reset to 0 so that only type 3, which reads Destination below, carries a destination.
        destination = 0;

        //消息文本
        message = s.readString("Message");

        //导入简要用户信息部分
        SafeJsonObject s1 = s.readObject("User");
        if (s1 != null) {
            user = new UserProfile();
            user.parseFrom(s1);
        }

        //时间处理
        time = AppHelper.parseGmtDateToSeconds(s.readString("Time"));

        // s1 is passed as is to the chosen class's parseFrom, even when the Entry key is absent.
        s1 = s.readObject("Entry");

        //对于特定类型, 要转化结果对象实例
        switch (type) {
            // Case 3 has no break: after reading Destination it falls through and builds a Record
            // entry like the types below it.
            case 3:
                destination = s.readInt("Destination");
                //继续按 Record 解析
            case 1:
            case 5:
            case 18:
            case 10:
            case 16:
            case 20:
            case 21:
            case 22:
                Record row = new Record();
                row.parseFrom(s1);
                entry = row;
                break;
            case 2:
                UserProfile u = new UserProfile();
                u.parseFrom(s1);
                entry = u;
                break;
            case 9:
                Postcard card = new Postcard();
                card.parseFrom(s1);
                // A postcard without its own sender takes the activity's user as sender.
                if (card.sender == null) {
                    card.sender = user;
                }
                entry = card;
                break;
            case 11:
            case 43:
                Campaign c = new Campaign();
                c.parseFrom(s1);
                // The campaign's account and creation time are overwritten with the activity's
                // user and time, whatever parseFrom set.
                c.account = user;
                c.createdTime = time;
                entry = c;
                break;
            case 12:
            case 15:
                PinnedLink pl = new PinnedLink();
                pl.parseFrom(s1);
                entry = pl;
                break;
            case 95:
                Club club = new Club();
                club.parseFrom(s1);
                entry = club;
                break;
            case 13:
                Comment r1 = new Comment();
                r1.parseFrom(s1);
                // Types 13 and 14 both give a Comment whose time is replaced by the activity time.
                r1.time = time;
                entry = r1;
                break;
            case 14:
                Comment c1 = new Comment();
                c1.parseFrom(s1);
                c1.time = time;
                entry = c1;
                break;
            case 40:
            case 41:
            case 42:
            case 44:
                Room room = new Room();
                room.parseFrom(s1);
                entry = room;
                break;
            case 50:
            case 51:
                ChatMessage msg = new ChatMessage();
                msg.parseFrom(s1);
                entry = msg;
                break;
            case 52:
            case 53:
                ShowRequest sr = new ShowRequest();
                sr.parseFrom(s1);
                entry = sr;
                break;
            case 60:
                UserProfile ufo = new UserProfile();
                ufo.parseFrom(s1);
                entry = ufo;
                break;
            case 61:
            case 62:
            case 63:
                Achievement achievement = new Achievement();
                achievement.parseFrom(s1);
                entry = achievement;
                break;
            case 100:
                Event event = new Event();
                event.parseFrom(s1);
                entry = event;
                break;
            case 1001:
                // Entry_Type 0 gives a Record, 1 a Topic and 2 a RewardConfig; any other value
                // leaves entry unset.
                int resType = s.readInt("Entry_Type");
                if (resType == 0) {
                    Record act = new Record();
                    act.parseFrom(s1);
                    entry = act;
                } else if (resType == 1) {
                    Topic tp = new Topic();
                    tp.parseFrom(s1);
                    entry = tp;
                } else if (resType == 2) {
                    RewardConfig rc = new RewardConfig();
                    rc.parseFrom(s1);
                    entry = rc;
                }
                break;
        }
    }

    public boolean isStale() {

        // A pinned row is never stale, whatever its age.
        if (isPinned()) return false;

        int distanceMinutes;

        long unixNow = AppHelper.currentUnixTime();
        long started = viewTime == 0 ? time : viewTime;

        // Minutes are truncated: with 24 notification hours the limit is 1440, so 86460 s elapsed
        // gives 1441 minutes and the row is stale, while 86399 s gives 1439 and it is not.
        distanceMinutes = (int) ((unixNow - started) / 60);

        return distanceMinutes > AppConfig.getNotificationHours() * 60;
    }

    public boolean isPinned() {
        if (entry == null) return false;

        if (entry instanceof PinnedLink) {
            int distanceDays;

            long unixNow = AppHelper.currentUnixTime();
            long started = viewTime == 0 ? time : viewTime;

            // Whole days are truncated, so with pinDays 3 a row 3 days and 23 hours old gives 3 <=
            // 3 and stays pinned, while one 4 days old does not.
            distanceDays = (int) ((unixNow - started) / 24 / 3600);

            return distanceDays <= ((PinnedLink) entry).pinDays;
        }

        return false;
    }
}
