/*
 * Models an event that is filled from JSON by parseFrom or restored from a binary child block by
 * readFrom, and writeTo produces the block that readFrom reads back. Its times are Unix seconds,
 * and the state checks compare them with the current clock. Final-round times are read by key from
 * the model itself on each call. Links for the ranking, register and vote pages are built from the
 * directory part of url through getBaseUrl.
 */
package app.model2;

import android.text.TextUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class Event extends BaseModel {

    public String name;
    public String url;
    public String thumbnail;
    public String thumbnailAward;
    public String noticeAward;
    public String banner;
    public String bxhLink;
    public boolean available;
    public boolean hot;
    public long startTime;
    public long endTime;
    public long endRegTime;
    public Vector<SafeJsonObject> actions;
    public String linkInPage;
    public boolean voteEnabled;
    public long voteStart;
    public int voteMax;
    public int myVoted;
    public boolean exPointEnabled;
    public int medalPoint;
    public String medalJoinLink;
    public int priority;
    public int type7;
    public long oCommentId;
    public SafeJsonObject inputSongList;
    public String[] backgroundSv;
    public int comboThreshold;
    public double comboFactor;
    public String[] presentIds;
    public String usersJoinable;

    /**
     * Read by key through the inherited readInt rather than from a parsed field.
     */
    public int getRoomId() {
        return this.readInt("V3_Room_ID");
    }

    /**
     * Voting needs voteEnabled, a vote start at or before now, and fewer votes used than allowed.
     * For example, voteMax 3 allows a vote at myVoted 2 but not at 3, and a voteStart of 0 never
     * blocks.
     */
    public boolean canVote() {
        if (voteEnabled) {
            long now = System.currentTimeMillis() / 1000;
            if (voteStart > now)
                return false;
            return myVoted < voteMax;
        }
        return false;
    }

    public boolean isScheduled() {
        if(endRegTime>0 && AppHelper.isPastTimestamp(endRegTime)) return true;
        return false;
    }

    /**
     * Ignores voteEnabled and voteStart and only compares the two counters.
     */
    public boolean isVoteFull() {
        return myVoted >= voteMax;
    }

    /**
     * Uses whichever of endTime and the final round end is later. With endTime 1000, a final end
     * of 1500 and now at 1200, the event has not ended.
     */
    public boolean isEnded() {
        long max = endTime;
        if (max < getFinalRoundEnd()) max = getFinalRoundEnd();
        long now = System.currentTimeMillis() / 1000;
        return max < now;
    }

    public boolean isNewStyle() {
        return this.readFlag("Is_New_Style");
    }

    /**
     * An endRegTime of 0 means there is no registration deadline, and isUpcoming and isRunning
     * then both return false.
     */
    public boolean isUnlimited() {
        return this.endRegTime==0;
    }

    public boolean isUpcoming(){
        if(endRegTime<=0) return false;
        long now = System.currentTimeMillis() / 1000;
        return endRegTime>now;
    }

    /**
     * When endRegTime equals the current second, neither this nor isUpcoming is true.
     */
    public boolean isRunning(){
        if(endRegTime<=0) return false;
        long now = System.currentTimeMillis() / 1000;
        return endRegTime<now;
    }

    /**
     * A final round end of 0 returns false at once. Both bounds are exclusive.
     */
    public boolean isFinalRound() {
        long finalEnd = getFinalRoundEnd();
        if (finalEnd == 0) return false;
        long now = System.currentTimeMillis() / 1000;
        long finalStart = getFinalRoundStart();
        long finalEnd2 = getFinalRoundEnd();
        return finalStart < now && now < finalEnd2;
    }

    /**
     * A startTime of 0 or below counts as always open. Otherwise the event opens at startTime
     * itself.
     */
    public boolean isOpen() {
        if (startTime <= 0) {
            return true;
        }
        long now = System.currentTimeMillis() / 1000;
        return now >= startTime;
    }

    /**
     * Appends e_id and e_type after the auth-extended url. Id 42 with type7 3 gives that url
     * followed by &e_id=42&e_type=3.
     */
    public String getShareUrl() {
        return String.format("%s&e_id=%d&e_type=%d", AppConfig.appendAuthParams(url), getId(), this.type7);
    }

    public String getShareUrl(String url) {
        return String.format("%s&e_id=%d&e_type=%d", AppConfig.appendAuthParams(url), getId(), this.type7);
    }

    public String getFormattedShareUrl() {
        return String.format("%s&e_id=%d&e_type=%d", AppConfig.appendAuthParams(url), getId(), this.type7);
    }

    @Override
    public boolean isValid() {
        return getId() > 0 && name != null;
    }

    /**
     * Reads the fields in exactly the order writeTo writes them. Actions, vote, registration and
     * the other later fields are not part of this form, so they keep whatever values they had.
     * Returns false when no child block is available.
     */
    @Override
    public boolean readFrom(DataReader reader) {
        DataReader parser = reader.readChild();
        if (parser == null) return false;
        super.readFrom(parser);
        this.setId(parser.readLong());
        this.name = parser.readString();
        this.available = parser.readBoolean();
        this.hot = parser.readBoolean();
        this.url = parser.readString();
        this.thumbnail = parser.readString();
        this.thumbnailAward = parser.readString();
        this.noticeAward = parser.readString();
        this.banner = parser.readString();
        this.startTime = parser.readLong();
        this.endTime = parser.readLong();
        return true;
    }

    /**
     * The base fields go first inside a nested builder, which is then added to writer as one
     * child. Any change to this order must be mirrored in readFrom.
     */
    @Override
    public void writeTo(HttpResponse writer) {
        HttpResponse builder = new HttpResponse(1000);
        super.writeTo(builder);

        builder.writeLong(getId());
        builder.writeString(name);
        builder.writeBoolean(available);
        builder.writeBoolean(hot);
        builder.writeString(url);
        builder.writeString(thumbnail);
        builder.writeString(thumbnailAward);
        builder.writeString(noticeAward);
        builder.writeString(banner);
        builder.writeLong(startTime);
        builder.writeLong(endTime);

        writer.writeChild(builder);
    }

    @Override
    public void parseFrom(SafeJsonObject json) {
        super.parseFrom(json);
        setId(json.readLong("ID"));
        name = json.readText("Name");
        available = json.readFlag("Available");
        hot = json.readFlag("Hot");
        url = json.readText("Url");
        thumbnail = json.readText("Thumbnail");
        thumbnailAward = json.readText("Thumbnail_Award");
        noticeAward = json.readText("Notice_Award");
        banner = json.readText("Banner");

        // Actions may hold one object or an array of objects. After trimming, the first character
        // picks the form, and any other text adds nothing. A parse error is swallowed and keeps
        // the actions added before it, so actions is never null afterward.
        String actionsRaw = json.readText("Actions");
        actions = new Vector<>();
        if (actionsRaw != null && actionsRaw.length() > 0) {
            actionsRaw = actionsRaw.trim();
            try {
                if (actionsRaw.indexOf("{") == 0) {
                    SafeJsonObject action = new SafeJsonObject(actionsRaw);
                    actions.add(action);
                } else if (actionsRaw.indexOf("[") == 0) {
                    JSONArray array = new JSONArray(actionsRaw);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        SafeJsonObject action = new SafeJsonObject(obj);
                        actions.add(action);
                    }
                }
            } catch (Throwable e) {
            }
        }

        linkInPage = json.readText("Link_In_Page");
        startTime = parseDate(json.readText("Start"));
        endTime = parseDate(json.readText("End"));
        endRegTime = parseDate(json.readString("End_Reg"));
        oCommentId = json.readLong("O_Comment_ID");
        exPointEnabled = json.readFlag("Is_Ex_Point_Enable");
        voteEnabled = json.readFlag("Is_Vote_Enable");
        voteStart = parseDate(json.readText("Vote_Start"));
        voteMax = json.readInt("Vote_Max");
        myVoted = json.readInt("My_Voted");
        medalPoint = json.readInt("Medal_Point_Joinable");
        medalJoinLink = json.readText("Medal_Join_Link");
        priority = json.readInt("Priority");
        type7 = json.readInt("Type");
        inputSongList = json.readObject("Input_Song_List");
        usersJoinable = json.readString("Users_Joinable");
        bxhLink = json.readString("Bxh_Link");
        // Comma-separated values. An empty value leaves the previous array in place, unlike
        // presentIds below, which is reset to null.
        String bgSv = json.readString("Background_SV");
        if(!TextUtils.isEmpty(bgSv)) {
            backgroundSv = bgSv.split(",");
        }
        comboThreshold = json.readInt("Combo_Threshold");
        comboFactor = json.readDouble("Combo_Factor");
        String present = json.readString("Present_Ids");
        if(!TextUtils.isEmpty(present)) {
            presentIds = present.split(",");
        }else {
            presentIds = null;
        }
    }

    public long getFinalRoundEnd() {
        return AppHelper.parseGmtDateToUnix(this.readString("Final_Round_End"));
    }

    public long getFinalRoundStart() {
        return AppHelper.parseGmtDateToUnix(this.readString("Final_Round_Start"));
    }

    /**
     * url must not be null. Keeps everything through the last slash when that slash is past the
     * first character and the prefix contains an http or https scheme. Otherwise the whole url is
     * returned, so a relative or slash-free url gets the page name appended directly. A url ending
     * in /ev/index.php becomes the same url cut after /ev/.
     */
    public String getBaseUrl(String url) {
        String baseUrl = url;
        int pos = url.lastIndexOf("/");
        if (pos > 0) baseUrl = url.substring(0, pos + 1);
        if (baseUrl.contains("http://") || baseUrl.contains("https://")) {
            return baseUrl;
        }

        return url;
    }

    public String getBxhUrl() {
        return getBaseUrl(this.url) + "bxh.php";
    }

    public String getRegisterUrl() {
        return getBaseUrl(this.url) + "register.php";
    }

    public String getRegisterUrl2() {
        return getBaseUrl(this.url) + "register.php";
    }

    public String getVoteUrl() {
        return getBaseUrl(this.url) + "vote.php";
    }

    public String getVoteListUrl() {
        return getBaseUrl(this.url) + "vote_list.php";
    }

}
