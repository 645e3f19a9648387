/*
 * Models a live room, held partly in public fields and partly in the inherited key-value store,
 * and fills it from three sources: parseFrom for a full server object, updateFromServer for a
 * partial refresh, and loadFromCache for the bundle toBundle writes. clone chains two of these,
 * parsing the room itself and then overlaying its own bundle. The displayed host is hostOverride,
 * taken from any User entry, else host. Experience multipliers combine a factor and a buff, each
 * with an expiry in epoch seconds where 0 means none, and getFactorExpsExpire and getTotalFactor
 * merge them.
 */
package app.model2;

import java.util.ArrayList;

import app.json.SafeJsonObject;
import v9.AppConfig;

public class Room extends BaseModel {
    public int exPointWeekly;
    public int diamonds;
    public int beans;
    public boolean isMaster;
    public int diamondsCreate;
    /** Set by the edit screen when the owner asks to delete the room; the receiver deletes it. */
    public boolean isDeleted;
    public int maxUser;

    public int pointEvent;
    public int pointVoted;

    public int eventId;
    public Event eventState;


    public long thumbnailEffectId;
    public long backgroundEffectId;
    public long selfieEffectId;

    public float factorExps;
    /**
     * Expiry of factorExps in epoch seconds from parseDate; values of 0 or less never lapse.
     */
    private long factorExpsExpire;
    public float factorExPoint;
    private long factorExPointExpire;


    /**
     * Expiry of the stored Buff_Exps value, set only by parseFrom; getBuffExps returns 0 once it
     * has passed.
     */
    long buffExpsExpire;
    public int maxMod;

    public boolean modEnable;

    public int buffPresentId;
    public boolean isReloadPresent;

    /**
     * Replaces modIds with the Mod_Ids longs, falling back to an empty list so this method never
     * leaves it null.
     */
    private void loadModIds(SafeJsonObject j) {
        modIds = j.readLongArray("Mod_Ids");
        if(modIds == null) {
            modIds = new ArrayList<>();
        }
    }

    public UserProfile host;
    /**
     * Profile taken from a User entry by any loader or from setHostOverride; when set it wins over
     * host in getHostUser and getCurrentUser.
     */
    private UserProfile hostOverride;

    public UserProfile getHostUser() {
        if(hostOverride != null) {
            return hostOverride;
        }
      return host;
    }

    public String name;

    /**
     * State values of 2 and above count as started.
     */
    public boolean isStarted() {
        return state >= 2;
    }

    public String thumbnail;
    public int thumbnailVersion;

    public String url;
    public String refId;

    public String description;
    public boolean isSelfie;
    public String password;
    public boolean isFreeActivity;
    public boolean isCheckSong;
    public int songRegMax;
    public int diamondsJoin;

    public String roomId;
    public long createdTime;
    public boolean isAutoRenewal;
    public int diamondsRenewal;
    public long expiredTime;
    public int state;

    public int countJoined;
    public int countJoining;
    public long exPoint;
    public ArrayList<UserProfile> members = new ArrayList<>();
    public ArrayList<Long> modIds = new ArrayList<>();

    /**
     * Restores fields from a bundle built by toBundle; null is ignored. Name, Thumbnail and
     * Diamonds_Renewal change only when present, Description and Password keep their current
     * values when absent, and a null password becomes empty. Without MaxUser the limit comes from
     * the live-room config's MaxMemberPerRoom.
     */
    public void loadFromCache(SafeJsonObject j) {
        if(j == null) {
            return;
        }
        if(j.hasValue("Name")) {
            name = j.readString("Name");
        }
        if(j.hasValue("Thumbnail")) {
            thumbnail = j.readString("Thumbnail");
        }
        thumbnailVersion = j.readInt("Thumbnail_Version");
        url = j.readString("Url");
        refId = j.readString("Ref_ID");
        description = j.readStringOr("Description", description);
        isSelfie = j.readFlagOr("Is_Selfie", false);
        password = j.readStringOr("Password", password);
        if(password == null) {
            password = "";
        }
        isFreeActivity = j.readFlag("Is_Free_Activity");
        isCheckSong = j.readFlag("Is_Check_Song");
        songRegMax = j.readInt("Song_Reg_Max");
        diamondsJoin = j.readInt("Diamonds_Join");
        isAutoRenewal = j.readFlag("Is_Auto_Renewal");
        if(j.hasValue("Diamonds_Renewal")) {
            diamondsRenewal = j.readInt("Diamonds_Renewal");
        }
        exPoint = j.readLong("Ex_Point");
        exPointWeekly = j.readInt("Ex_Point_Weekly");

        // Factor_Exps is also put into the store because getTotalFactor, getFactorExpsExpire and
        // toBundle read it from there rather than from factorExps.
        putDouble(j.readDouble("Factor_Exps"), "Factor_Exps");
        factorExps = j.readFloat("Factor_Exps");

        factorExpsExpire = parseDate(j.readString("Factor_Exps_Expire"));
        factorExPoint = j.readFloat("Factor_Ex_Point");
        factorExPointExpire = parseDate(j.readString("Factor_Ex_Point_Expire"));
        buffPresentId = j.readInt("Buff_Present_ID");

        if(j.hasValue("User")) {
           hostOverride = new UserProfile();
           hostOverride.parseFrom(j.readObject("User"));
        }
        if(j.hasValue("MaxUser")) {
            maxUser = j.readInt("MaxUser");
        } else {
            maxUser = AppConfig.getLiveRoomConfig().readInt("MaxMemberPerRoom");
        }
        loadModIds(j);
        if(modIds == null) {
            modIds = new ArrayList<>();
        }
        modEnable = j.readFlag("Mod_Enable");

        thumbnailEffectId = j.readInt("Effect_ID_Thumbnail");
        backgroundEffectId = j.readInt("Effect_ID_Background");
        selfieEffectId = j.readInt("Effect_ID_Selfie");

        eventId = j.readInt("Event_ID");
        pointEvent = j.readInt("Point_Event");
        pointVoted = j.readInt("Point_Voted");
    }

    public void setHostOverride(UserProfile up) {
        hostOverride = up;
    }


    /**
     * Applies a partial server refresh. Unlike parseFrom it leaves roomId, state, times, counts,
     * balances and password alone, keeps maxUser and modIds when their keys are absent, and clears
     * eventState when the event id no longer matches.
     */
    public void updateFromServer(SafeJsonObject j) {
        if(j.hasValue("Name")) {
            name = j.readString("Name");
        }
        if(j.hasValue("Thumbnail")) {
            thumbnail = j.readString("Thumbnail");
        }
        thumbnailVersion = j.readInt("Thumbnail_Version");

        description = j.readString("Description");
        isSelfie = j.readFlagOr("Is_Selfie", false);
        isFreeActivity = j.readFlag("Is_Free_Activity");
        isCheckSong = j.readFlag("Is_Check_Song");
        songRegMax = j.readInt("Song_Reg_Max");
        diamondsJoin = j.readInt("Diamonds_Join");
        isAutoRenewal = j.readFlag("Is_Auto_Renewal");
        diamondsRenewal = j.readInt("Diamonds_Renewal");
        refId = j.readString("Ref_ID");
        url = j.readString("Url");
        exPoint = j.readLong("Ex_Point");
        exPointWeekly = j.readInt("Ex_Point_Weekly");
        factorExps = j.readFloat("Factor_Exps");
        factorExpsExpire = parseDate(j.readString("Factor_Exps_Expire"));
        factorExPoint = j.readFloat("Factor_Ex_Point");
        factorExPointExpire = parseDate(j.readString("Factor_Ex_Point_Expire"));
        buffPresentId = j.readInt("Buff_Present_ID");

        if(j.hasValue("User")) {
            hostOverride = new UserProfile();
            hostOverride.parseFrom(j.readObject("User"));
        }
        if(j.hasValue("MaxUser")) {
            maxUser = j.readInt("MaxUser");
        }
        if(j.hasValue("Mod_Ids")) {
            loadModIds(j);
        } else {
            if(modIds == null) {
                modIds = new ArrayList<>();
            }
        }


        modEnable = j.readFlag("Mod_Enable");

        thumbnailEffectId = j.readInt("Effect_ID_Thumbnail");
        backgroundEffectId = j.readInt("Effect_ID_Background");
        selfieEffectId = j.readInt("Effect_ID_Selfie");
        eventId = j.readInt("Event_ID");
        if(eventState != null && eventState.getId() != eventId) {
            eventState = null;
        }
        pointEvent = j.readInt("Point_Event");
        pointVoted = j.readInt("Point_Voted");

        // When the session's own room has this id but is a different object, it is also parsed
        // from the same JSON; the identity check stops this object from being parsed twice.
        SessionManager session = AppConfig.getCurrentProfile();
        if(session.user.myRoom != null && this.getId() == session.user.myRoom.getId()) {
            if(this != session.user.myRoom) {
                session.user.myRoom.parseFrom(j);
            }
        }
    }

    /**
     * Full parse of a server room. A User value that is already a UserProfile is reused as is;
     * otherwise it is parsed, takes chatEnabled from any ActivityStore entry with the same id, and
     * is registered through ActivityStore.addEntry. MaxUser is preferred over Max_User.
     */
    @Override
    public void parseFrom(SafeJsonObject j) {
        super.parseFrom(j);
        if(j.hasValue("User")) {
            Object userValue = j.readValue("User");
            if(userValue instanceof UserProfile) {
                hostOverride = (UserProfile)userValue;
            } else {
                SafeJsonObject userJson = j.readObject("User");
                hostOverride = new UserProfile();
                hostOverride.parseFrom(userJson);
                UserProfile up = ActivityStore.findById(hostOverride.getId());
                if(up != null) {
                    hostOverride.chatEnabled = up.chatEnabled;
                }
                ActivityStore.addEntry(hostOverride, false);
            }

        }
        if(j.hasValue("Name")) {
            name = j.readString("Name");
        }
        if(j.hasValue("Thumbnail")) {
            thumbnail = j.readString("Thumbnail");
        }
        thumbnailVersion = j.readInt("Thumbnail_Version");
        url = j.readString("Url");
        refId = j.readString("Ref_ID");
        description = j.readString("Description");
        isSelfie = j.readFlagOr("Is_Selfie", false);
        password = j.readString("Password");
        if(password == null) {
            password = "";
        }
        isFreeActivity = j.readFlag("Is_Free_Activity");
        isCheckSong = j.readFlag("Is_Check_Song");
        songRegMax = j.readInt("Song_Reg_Max");
        diamondsJoin = j.readInt("Diamonds_Join");

        roomId = j.readString("Room_ID");
        createdTime = j.readLongValue("Created_Time");
        isAutoRenewal = j.readFlag("Is_Auto_Renewal");
        diamondsRenewal = j.readInt("Diamonds_Renewal");
        expiredTime = j.readLongValue("Expired_Time");
        state = j.readInt("State");

        countJoined = j.readInt("Count_Joined");
        countJoining = j.readInt("Count_Joining");
        exPoint = j.readLong("Ex_Point");
        diamondsCreate = j.readInt("Diamonds_Create");
        diamonds = j.readInt("Diamonds");
        beans = j.readInt("Beans");
        isMaster = j.readFlag("Is_Master_On");

        if(j.hasValue("MaxUser")) {
            maxUser = j.readInt("MaxUser");
        } else {
            maxUser = j.readInt("Max_User");
        }
        factorExps = j.readFloat("Factor_Exps");
        factorExpsExpire = parseDate(j.readString("Factor_Exps_Expire"));
        factorExPoint = j.readFloat("Factor_Ex_Point");
        factorExPointExpire = parseDate(j.readString("Factor_Ex_Point_Expire"));
        buffPresentId = j.readInt("Buff_Present_ID");

        buffExpsExpire = parseDate(j.readString("Buff_Exps_Expire"));
        maxMod = j.readInt("Max_Mod");
        loadModIds(j);
        if(modIds == null) {
            modIds = new ArrayList<>();
        }
        modEnable = j.readFlag("Mod_Enable");
        thumbnailEffectId = j.readInt("Effect_ID_Thumbnail");
        backgroundEffectId = j.readInt("Effect_ID_Background");
        selfieEffectId = j.readInt("Effect_ID_Selfie");
        eventId = j.readInt("Event_ID");
        // A cached event state for a different event id is dropped so it is not kept past an event
        // change.
        if(eventState != null && eventState.getId() != eventId) {
            eventState = null;
        }
        pointEvent = j.readInt("Point_Event");
        pointVoted = j.readInt("Point_Voted");
        isReloadPresent = j.readFlag("Is_Reload_Present");
    }

    public boolean isLoaded = false;


    /**
     * Reads Buff_Exps from the store; once a positive buffExpsExpire lies in the past the buff
     * counts as 0.
     */
    public double getBuffExps() {
        double f = readDouble("Buff_Exps");
        long now = System.currentTimeMillis() / 1000;
        if(buffExpsExpire > 0 && buffExpsExpire < now) {
            f = 0;
        }
        return f;
    }

    /**
     * Returns when the combined multiplier lapses. An expired factor above 1 counts as 1. The buff
     * share is its value minus 1 when above 1, else the value itself. With both active the earlier
     * expiry wins; with only a share, the buff's; otherwise the factor's. Example: factor 2
     * expiring at 1000, buff 1.5 expiring at 800, now 500: share 0.5, so 800.
     */
    public long getFactorExpsExpire() {
        long factorExpire = factorExpsExpire;
        long buffExpire = buffExpsExpire;

        double factor = readDouble("Factor_Exps");
        long now = System.currentTimeMillis() / 1000;
        if(factor > 1) {
            if(factorExpire > 0 && factorExpire < now) {
                factor = 1;
            }
        }

        double buff = getBuffExps();
        double buffShare = getBuffExps();
        if(buff > 1) {
            buffShare -= 1;
        }
        if(factor > 1 && buffShare > 0) {
            return (factorExpire >= buffExpire) ? buffExpire: factorExpire;
        }

        if(buffShare > 0) {
            return buffExpire;
        }
        return factorExpire;
    }

    public UserProfile getCurrentUser() {
        if(hostOverride != null) {
            return hostOverride;
        }
        return host;
    }

    /**
     * Parses this room's own store into the copy, then overlays its bundle with loadFromCache so
     * bundled values such as name, description and password come from this instance's fields.
     */
    @Override
    public Room clone() {
        Room r = new Room();
        r.parseFrom(this);
        r.loadFromCache(toBundle());
        return r;
    }


    /**
     * Writes the fields loadFromCache reads back, plus Diamonds_Create. The host goes in as
     * summary JSON, preferring hostOverride over host and omitted when both are null; Factor_Exps
     * comes from the store, not the factorExps field.
     */
    public SafeJsonObject toBundle() {
        SafeJsonObject j = new SafeJsonObject();
        j.putSafe(getId(), BaseModel.idKey);

        j.putSafe(name, "Name");
        j.putSafe(thumbnail, "Thumbnail");
        j.putSafe(thumbnailVersion, "Thumbnail_Version");
        j.putSafe(url,"Url");
        j.putSafe(refId,"Ref_ID");
        j.putSafe(description, "Description");
        j.putSafe(isSelfie, "Is_Selfie");
        j.putSafe(password, "Password");
        j.putSafe(isFreeActivity, "Is_Free_Activity");
        j.putSafe(isCheckSong, "Is_Check_Song");
        j.putSafe(songRegMax, "Song_Reg_Max");
        j.putSafe(diamondsJoin, "Diamonds_Join");
        j.putSafe(isAutoRenewal, "Is_Auto_Renewal");
        j.putSafe(diamondsCreate, "Diamonds_Create");
        j.putSafe(exPoint, "Ex_Point");
        j.putSafe(exPointWeekly, "Ex_Point_Weekly");
        j.putSafe(factorExPoint, "Factor_Ex_Point");
        j.putSafe(factorExPointExpire, "Factor_Ex_Point_Expire");
        j.putSafe(buffPresentId, "Buff_Present_ID");
        j.putSafe(maxUser, "MaxUser");
        j.putSafe(readDouble("Factor_Exps"), "Factor_Exps");
        j.putSafe(factorExpsExpire, "Factor_Exps_Expire");

        if(hostOverride != null) {
            j.putSafe(hostOverride.toSummaryJson(), "User");
        } else {
            if(host != null) {
                j.putSafe(host.toSummaryJson(), "User");
            }
        }

        j.putSafe(SafeJsonObject.toJsonArray(modIds),"Mod_Ids");
        j.putBoolean(modEnable,"Mod_Enable");

        j.putLong(thumbnailEffectId, "Effect_ID_Thumbnail");
        j.putLong(backgroundEffectId, "Effect_ID_Background");
        j.putLong(selfieEffectId, "Effect_ID_Selfie");
        j.putInt(eventId, "Event_ID");
        j.putInt(pointEvent, "Point_Event");
        j.putSafe(pointVoted, "Point_Voted");
        return j;
    }

    /**
     * Stores the effect id in the slot its type selects: 2 thumbnail, 3 background, 4 selfie; any
     * other type changes nothing.
     */
    public void applyEffect(Effect itemEffect) {
        if(itemEffect.type == 2) {
            thumbnailEffectId = (int)itemEffect.getId();
        }
        if(itemEffect.type == 3) {
            backgroundEffectId = (int)itemEffect.getId();
        }
        if(itemEffect.type == 4) {
            selfieEffectId = (int)itemEffect.getId();
        }
    }

    /**
     * Returns the ex-point multiplier, or 1 when it is not above 1 or its positive expiry has
     * passed.
     */
    public float getFactorExPoint() {
        if(factorExPoint > 1) {
            long now = System.currentTimeMillis() / 1000;
            if(factorExPointExpire > 0 && factorExPointExpire < now) {
                return 1;
            }
            return factorExPoint;
        } else {
            return 1;
        }
    }

    /**
     * Sums the experience factor and the buff share. The factor is raised to at least 1 and reset
     * to 1 once the combined expiry from getFactorExpsExpire has passed; the share follows the
     * same rule as there. Example: factor 2 and buff 1.5 both live give 2 + 0.5 = 2.5; with the
     * buff expired, getBuffExps gives 0 and the total is 2.
     */
    public double getTotalFactor() {
        double factor = readDouble("Factor_Exps");
        if(factor < 1) {
            factor = 1;
        }
        long now = System.currentTimeMillis() / 1000;
        if(getFactorExpsExpire() > 0&& getFactorExpsExpire() < now) {
            factor = 1;
        }
        double buff = getBuffExps();
        double buffShare = getBuffExps();
        if(buff > 1) {
            buffShare = buffShare - 1;
        }

        return factor + buffShare;
    }
}
