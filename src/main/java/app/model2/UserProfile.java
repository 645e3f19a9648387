/*
 * Holds a user's profile, split between plain fields and values kept in the BaseModel key store
 * (Avatar, Fame_ID, Gender, Subscripted_Type, Is_Subscripted, the free-item counts and the
 * notification and activity configs). Server JSON reaches it through parseProfile (also behind
 * parseFrom), parseFullProfile and applySummary, and toSummaryJson produces the keys applySummary
 * reads. readFrom and writeTo persist a binary section whose field order must match exactly.
 * Derived getters combine expiry times, multipliers and counts into subscription state, exp
 * factors, free-item totals and display resources. fetchOnlineStatus works with OnlineCallback to
 * fill chatEnabled and lastCheckTime.
 */
package app.model2;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.chat.FirebaseChatService;
import app.block.ShowHideItem;
import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import java.util.ArrayList;

public class UserProfile extends BaseModel {
    public String email;
    public int type2;
    public String username;
    public String displayName;
    public int version;
    public String identifier;
    public long share;
    public long like;
    public long following;
    public long followers;
    public long records;
    public long point;
    public LocationInfo location;
    public String status;
    public String cover;
    public String coverOriginal;
    public String guestName;
    public String token;
    public int quota = 0;
    public boolean followedByMe;
    public int selectedIndex = 0;
    public boolean isNew;
    public long roomJoiningId;
    public int eventId;

    /**
     * Avatar lives only in the key store, so applySummary, toSummaryJson, writeTo and the
     * thumbnail and photo helpers all go through this getter and setAvatar.
     */
    public String getAvatar() {
        return readString("Avatar");
    }

    public void setAvatar(String avatar) {
        putStringOrRemove(avatar, "Avatar");
    }

    /**
     * Fields declared from here on are plain state; values set directly on them do not reach the
     * key store that toSummaryJson partly reads.
     */
    public boolean pendingRefresh = false;
    public Room myRoom;
    public Room joiningRoom;
    public int pendingCount;
    public boolean started = false;
    public long lastNotifyId;
    private ArrayList<String> photos = new ArrayList<>();
    public float distance;
    public int avatarVersion;
    public int coverVersion;
    /**
     * Package-private so OnlineCallback can stamp it. It starts at 0, so canRefresh is true before
     * any state check, because the current time minus 0 exceeds 3000 ms.
     */
    long lastCheckTime = 0;

    /**
     * Avatar photo
     *
     * @return get avatar version
     */
    public static int getAvatarVersion(UserProfile profile) {
        // Any positive stored version wins. 0 or a negative value falls back to
        // AppHelper.hashString of the avatar string, so callers still get a value derived from the
        // avatar when the server sent no version.
        if (profile.avatarVersion > 0) {
            return profile.avatarVersion;
        } else {
            return AppHelper.hashString(profile.getAvatar());
        }
    }

    public boolean guest;
    // Lets SessionManager.canUseFeature pass whatever the VIP state; no server key sets it.
    public boolean freeAccess;
    public static int LEVEL_ONE = 1;
    public static int LEVEL_TWO = 2;
    public static int LEVEL_THREE = 3;
    public static int LEVEL_FOUR = 4;

    /**
     * The argument is a tier code, not an exp count. Anything below 2000 is shown as the 2000
     * tier, so 500 formats getVipLevelName(2000) while 3000 formats getVipLevelName(3000).
     */
    public static String formatLevel(int exp) {
        if (exp < 2000) {
            return String.format(BaseApplication.getInstance().getString(R.string.hv_hv_member), AppConfig.getVipLevelName(2000));
        } else {
            return String.format(BaseApplication.getInstance().getString(R.string.hv_hv_member), AppConfig.getVipLevelName(exp));
        }
    }

    public String languageCode;
    public int freePostCard;
    public boolean chatEnabled;
    public String birthdayFull;


    public int trendingValue;
    public double diamonds;
    public int exps;
    public int beans;
    public int pointReceived;
    public int beansDonated;
    public long pointDonated;
    public int beansDonatedMe;
    public int diamondsDonatedMe;
    public ArrayList<Achievement> fameList;
    public Achievement defaultFame = null;
    public Effect avatarEffect;
    /**
     * Builds the placeholder once and caches it in defaultFame, so every later call returns the
     * same instance: id 0, empty name, creation type 10, black title on a white background. The
     * field is public, so a caller can replace or clear it, and a null triggers a rebuild.
     */
    public Achievement getDefaultFame() {
        if (defaultFame == null) {
            defaultFame = new Achievement();
            defaultFame.setId(0L);
            defaultFame.setName("");
            defaultFame.setCreationType(10);
            defaultFame.setTitleColor(Color.BLACK);
            defaultFame.setTitleBgColor(Color.WHITE);
        }
        return defaultFame;
    }

    /**
     * Returns the first Achievement flagged special, in list order. Returns null when fameList is
     * null or nothing is flagged.
     */
    public Achievement getSelectedFame() {
        ArrayList<Achievement> fames = this.fameList;
        if (fames == null) {
            return null;
        }
        for (Achievement fame : fames) {
            if (fame.special) {
                return fame;
            }
        }
        return null;
    }

    public Effect getAvatarEffect() {
        // Effects are looked up through the current profile's client, so without a current profile
        // this returns null. The avatarEffect field is not consulted.
        if (! AppConfig.hasCurrentProfile()) {
            return null;
        }
        // An explicit avatar effect id above 0 wins. Otherwise the effect is chosen by the exp
        // level from getExpLevel.
        if (effectIdAvatar > 0) {
            return AppConfig.getCurrentProfile().client.findEffectById(effectIdAvatar);
        } else {
            return AppConfig.getCurrentProfile().client.findEffect(getExpLevel());
        }
    }

    public void applyEffect(Effect effect) {
        // Only types 0, 6 and 1 map to the avatar, profile and join ids. Any other type, including
        // the VIP effect id, is left untouched.
        if (effect.type == 0) {
            effectIdAvatar = effect.getId();
        } else if (effect.type == 6) {
            effectIdProfile = effect.getId();
        } else if (effect.type == 1) {
            effectIdJoin = effect.getId();
        }
    }

    /**
     * Both this profile's location and other must be non-null.
     */
    public float distanceTo(LocationInfo other) {
        float[] results = {0.0F};
        // Location.distanceBetween writes metres into results[0]. Dividing by 1000 gives
        // kilometres, which are also cached in distance, so 2500 m returns and stores 2.5.
        Location.distanceBetween(location.latitude, location.longitude, other.latitude, other.longitude, results);
        return distance = results[0] / 1000.0F;
    }

    public String getAvatarThumb() {
        // The check uses indexOf greater than 0, so a match at position 0 is ignored. Everything
        // from the first "a.jpg" on is replaced, so "path/123a.jpg?v=2" becomes
        // "path/123a_thumb.jpg" and the query part is dropped.
        if (getAvatar() != null && getAvatar().indexOf("a.jpg") > 0) {
            int index = getAvatar().indexOf("a.jpg");
            return getAvatar().substring(0, index) + "a_thumb.jpg";
        }
        return getAvatar();
    }

    /**
     * Most keys change a field only when present, so a partial response leaves the other fields as
     * they were. Several values are reset on every call, though: version falls back to 100,
     * chatAvailable to false, myRoom and joiningRoom to null, and roomJoiningId and factorExps are
     * read with no presence check.
     */
    public void parseProfile(SafeJsonObject response, boolean isSummary) {
        if (isSummary) {
            super.parseFrom(response);
        } else {
            copyFrom(response);
        }
        if (response.hasValue("ID")) {
            // setId is overridden to mirror the id into the key store as well.
            setId(response.readLong("ID"));
        }

        if (response.hasValue("Token")) {
            String encryptedToken = response.readString("Token");
            // A null or empty Token is skipped, so a token already held survives. Otherwise the
            // field holds the AppConfig.encryptString form of the response value.
            if (! AppHelper.isEmptyOrNull(encryptedToken)) {
                token = AppConfig.encryptString(encryptedToken);
            }
        }
        if (response.hasValue("Username")) {
            username = response.readString("Username");
        }
        if (response.hasValue("Identifier")) {
            identifier = response.readString("Identifier");
        }
        if (response.hasValue("Is_New")) {
            isNew = response.readFlag("Is_New");
        }
        if (response.hasValue("Avatar")) {
            response.readString("Avatar");
        }
        if (response.hasValue("Cover")) {
            cover = response.readString("Cover");
        }
        if (response.hasValue("Cover_Original")) {
            coverOriginal = response.readString("Cover_Original");
        }
        if (response.hasValue("Cover_Version")) {
            coverVersion = response.readInt("Cover_Version");
        }
        if (response.hasValue("Status")) {
            status = response.readString("Status");
        }
        if (response.hasValue("Language_Code")) {
            languageCode = response.readString("Language_Code");
        }
        // Runs only when neither the response nor earlier state supplied a code. The signed-in
        // user inherits the app profile's language and everyone else gets "en". parseFullProfile
        // and readFrom apply the same rule.
        if (languageCode == null) {
            if (AppConfig.hasCurrentProfile() && AppConfig.isCurrentProfile(getId())) {
                languageCode = AppConfig.getCurrentProfile().getLanguage();
            } else {
                languageCode = "en";
            }
        }
        if (response.hasValue("Point")) {
            point = response.readLong("Point");
        }
        if (response.hasValue("Last_Notify_ID")) {
            lastNotifyId = response.readLong("Last_Notify_ID");
        }
        if (response.hasValue("Share")) {
            share = response.readLong("Share");
        }
        if (response.hasValue("Like")) {
            like = response.readLong("Like");
        }
        if (response.hasValue("Following")) {
            following = response.readLong("Following");
        }
        if (response.hasValue("Followers")) {
            followers = response.readLong("Followers");
        }
        if (response.hasValue("Records")) {
            records = response.readLong("Records");
        }
        if (response.hasValue("Type")) {
            type2 = response.readInt("Type");
        }
        if (response.hasValue("Is_Guest")) {
            guest = response.readFlag("Is_Guest");
        }
        if (response.hasValue("Guest_Name")) {
            guestName = response.readString("Guest_Name");
        }
        // Created before the coordinate reads so they cannot hit a null, which means location
        // becomes non-null even when no coordinates arrive.
        if (location == null) {
            location = new LocationInfo();
        }

        if (response.hasValue("Longitude")) {
            location.longitude = response.readDouble("Longitude");
        }
        if (response.hasValue("Latitude")) {
            location.latitude = response.readDouble("Latitude");
        }
        // With both coordinates present, LocationInfo also parses the whole response after the two
        // direct assignments.
        if (response.hasValue("Longitude") && response.hasValue("Latitude")) {
            location.parseFrom(response);
        }
        // Avatar_Version is read only while a current profile exists. If this exact object is the
        // signed-in user's profile and the version rose, the app-wide version is pushed before the
        // field is overwritten. So a stored 3 with a response of 5 calls setAvatarVersion(5),
        // while a response of 2 only sets the field.
        if (AppConfig.hasCurrentProfile() && response.hasValue("Avatar_Version")) {
            int v = response.readInt("Avatar_Version");
            if (this == AppConfig.getCurrentProfile().user) {
                if (v > avatarVersion) {
                    AppConfig.getCurrentProfile().setAvatarVersion(v);
                }
            }
            avatarVersion = v;
        }
        // A missing Version does not keep the old value; it resets to 100.
        if (response.hasValue("Version")) {
            version = response.readInt("Version");
        } else {
            version = 100;
        }
        // fameTitle is touched only when Fame_ID is present, and then cleared if no title
        // accompanies it.
        if (response.hasValue("Fame_ID")) {
            if (response.hasValue("Fame_Title")) {
                fameTitle = response.readString("Fame_Title");
            } else {
                fameTitle = null;
            }
        }
        // A missing key reads as false here, but tablet mode further down forces true, so that
        // override has to stay after this block.
        if (response.hasValue("Chat_Available")) {
            chatAvailable = response.readFlag("Chat_Available");
        } else {
            chatAvailable = false;
        }

        if (response.hasValue("Ls_Enable")) {
            lsEnable = response.readFlag("Ls_Enable");
        }
        if (response.hasValue("Free_Post_Card")) {
            freePostCard = response.readInt("Free_Post_Card");
        }

        if (AppConfig.isTabletMode()) {
            chatAvailable = true;
        }

        if (response.hasValue("Exps")) {
            exps = response.readInt("Exps");
        }
        if (response.hasValue("Beans")) {
            beans = response.readInt("Beans");
        }
        if (response.hasValue("Diamonds")) {
            diamonds = response.readDouble("Diamonds");
        }
        if (response.hasValue("Point_Received")) {
            pointReceived = response.readInt("Point_Received");
        }
        if (response.hasValue("Beans_Donated")) {
            beansDonated = response.readInt("Beans_Donated");
        }
        response.hasValue("Diamonds_Donated");
        if (response.hasValue("Cover_Version")) {
            coverVersion = response.readInt("Cover_Version");
        }
        if (response.hasValue("Point_Donated")) {
            pointDonated = response.readLong("Point_Donated");
        }
        if (response.hasValue("Beans_Donated_Me")) {
            beansDonatedMe = response.readInt("Beans_Donated_Me");
        }
        if (response.hasValue("Diamonds_Donated_Me")) {
            diamondsDonatedMe = response.readInt("Diamonds_Donated_Me");
        }
        if (response.hasValue("Introduce_Code")) {
            introduceCode = response.readString("Introduce_Code");
        }
        if (response.hasValue("Introduced_Count")) {
            introducedCount = response.readInt("Introduced_Count");
        }
        if (response.hasValue("Used_Code")) {
            usedCode = response.readString("Used_Code");
        }
        if (response.hasValue("Effect_ID_Avatar")) {
            effectIdAvatar = response.readInt("Effect_ID_Avatar");
        }
        if (response.hasValue("Effect_ID_Profile")) {
            effectIdProfile = response.readInt("Effect_ID_Profile");
        }
        if (response.hasValue("Effect_ID_VIP")) {
            effectIdVip = response.readInt("Effect_ID_VIP");
        }
        if (response.hasValue("Effect_ID_Join")) {
            effectIdJoin = response.readInt("Effect_ID_Join");
        }
        if (response.hasValue("Sale_Off")) {
            saleOff = response.readInt("Sale_Off");
        }
        // Empty date strings are skipped so that earlier subscription times survive. Both dates
        // are stored in seconds.
        if (response.hasValue("Subscripted_Time")) {
            String strGmt = response.readString("Subscripted_Time");
            if (! TextUtils.isEmpty(strGmt)) {
                subscriptedTime = AppHelper.parseGmtDateToSeconds(strGmt);
            }
        }
        if (response.hasValue("Subscripted_Expire")) {
            String strGmt = response.readString("Subscripted_Expire");
            if (! TextUtils.isEmpty(strGmt)) {
                subscriptExpire = AppHelper.parseGmtDateToSeconds(strGmt);
            }
        }
        if (response.hasValue("Subscripted_Diamonds")) {
            subscriptedDiamonds = response.readInt("Subscripted_Diamonds");
        }
        if (response.hasValue("Is_Auto_Invite")) {
            autoInvite = response.readFlag("Is_Auto_Invite");
        }
        if (response.hasValue("Is_Blocked")) {
            blocked = response.readFlag("Is_Blocked");
        }
        if (response.hasValue("Is_Push_Join_Room")) {
            pushJoinRoom = response.readFlag("Is_Push_Join_Room");
        }
        if (response.hasValue("Is_Show_Special_Message")) {
            showSpecialMessage = response.readFlag("Is_Show_Special_Message");
        }
        if (response.hasValue("Is_Show_CMH")) {
            showCmh = response.readFlag("Is_Show_CMH");
        }
        if (response.hasValue("Birthday_Full")) {
            birthdayFull = response.readString("Birthday_Full");
        }
        if (response.hasValue("Trending_Value")) {
            trendingValue = response.readInt("Trending_Value");
        }
        // Unlike the subscription dates, this string goes to parseGmtDateToUnix with no empty
        // check.
        if (response.hasValue("Factor_Expire")) {
            factorExpire = AppHelper.parseGmtDateToUnix(response.readString("Factor_Expire"));
        }
        if (response.hasValue("Event_ID")) {
            // A linked partner whose id differs from the new event id is dropped, so linkedPartner
            // never refers to a different event than eventId.
            int e = response.readInt("Event_ID");
            if (linkedPartner != null && linkedPartner.getId() != e) {
                linkedPartner = null;
            }
            eventId = e;
        }
        if (response.hasValue("Point_Event")) {
            pointEvent = response.readInt("Point_Event");
        }
        if (response.hasValue("Point_Voted")) {
            pointVoted = response.readInt("Point_Voted");
        }

        // When a room exists already, that same object is re-parsed, so references held elsewhere
        // stay current. The freshly built newRoom is then discarded, and host is assigned only on
        // a first room. An absent My_Room clears myRoom.
        SafeJsonObject myRoomJson = response.readObject("My_Room");
        if (myRoomJson != null) {
            Room newRoom = new Room();
            newRoom.parseFrom(myRoomJson);
            newRoom.host = this;
            if (myRoom == null) {
                myRoom = newRoom;
            } else {
                myRoom.parseFrom(myRoomJson);
            }
        } else {
            myRoom = null;
        }

        // Read with no presence check, so every call overwrites it with whatever readLong returns
        // for a missing key.
        roomJoiningId = response.readLong("Room_Joining_ID");
        // Unlike myRoom, joiningRoom is always a fresh Room, or null when the key is absent.
        SafeJsonObject roomJoiningJson = response.readObject("Joining_Room");
        if (roomJoiningJson != null) {
            Room roomJoining = new Room();
            roomJoining.parseFrom(roomJoiningJson);
            joiningRoom = roomJoining;
        } else {
            joiningRoom = null;
        }

        // The list is replaced only by a non-empty array, so an empty or null one keeps the old
        // photos. Entries that are null or 10 characters or shorter are dropped, so ["", "short",
        // "path/photo1.jpg"] keeps only the last.
        if (response.hasValue("Photos")) {
            if (response.readValueOr("Photos", null) != null) {
                ArrayList<String> orgPhotos = response.readStringArray("Photos");
                if (orgPhotos != null && orgPhotos.size() > 0) {
                    photos.clear();
                    for (String str : orgPhotos) {
                        if (str != null && str.length() > 10) {
                            photos.add(str);
                        }
                    }
                }
            }
        }

        factorExps = response.readDouble("Factor_Exps");

        if (getId() == 12) {
            AppHelper.logError("aaaa");
        }
        // Runs last so the store receives the fully parsed profile together with the raw response.
        ActivityStore.addOrUpdate(this, response, false);
    }

    /**
     * Reads a profile, skipping keys whose values are null.
     * Stops early when Token or Username is present but reads as null.
     */
    public void parseFullProfile(SafeJsonObject response) {
        // Unlike parseProfile, it always uses BaseModel.parseFrom and stops at Sale_Off.
        // Subscription dates, the VIP and join effect ids, events, rooms, photos and Factor_Exps
        // keep their old values, tablet mode is not applied, and ActivityStore is not updated.
        super.parseFrom(response);
        // The ID is read with no presence check.
        setId(response.readLong("ID"));
        if (response.hasValue("Token") && !response.isNull("Token")) {
            String encryptedToken = response.readString("Token");
            if (encryptedToken == null) {
                // Returning here skips every later field, including Username and the language
                // fallback, so the profile keeps its earlier values for all of them.
                return;
            }
            token = AppConfig.encryptString(encryptedToken);
        }
        if (response.hasValue("Username") && !response.isNull("Username")) {
            String name = response.readString("Username");
            if (name == null) {
                return;
            }
            username = name;
        }
        if (response.hasValue("Identifier") && !response.isNull("Identifier")) {
            identifier = response.readString("Identifier");
        }
        // Read with no presence check, unlike in parseProfile.
        isNew = response.readFlag("Is_New");
        if (response.hasValue("Avatar") && !response.isNull("Avatar")) {
            response.readStringValue("Avatar");
        }
        if (response.hasValue("Cover") && !response.isNull("Cover")) {
            cover = response.readStringValue("Cover");
        }
        if (response.hasValue("Cover_Original") && !response.isNull("Cover_Original")) {
            coverOriginal = response.readStringValue("Cover_Original");
        }
        if (response.hasValue("Cover_Version") && !response.isNull("Cover_Version")) {
            coverVersion = response.readInt("Cover_Version");
        }
        if (response.hasValue("Status") && !response.isNull("Status")) {
            status = response.readStringValue("Status");
        }
        if (response.hasValue("Language_Code") && !response.isNull("Language_Code")) {
            languageCode = response.readStringValue("Language_Code");
        }
        if (languageCode == null) {
            if (AppConfig.hasCurrentProfile() && AppConfig.isCurrentProfile(getId())) {
                languageCode = AppConfig.getCurrentProfile().getLanguage();
            } else {
                languageCode = "en";
            }
        }
        if (response.hasValue("Point") && !response.isNull("Point")) {
            point = response.readLong("Point");
        }
        if (response.hasValue("Last_Notify_ID") && !response.isNull("Last_Notify_ID")) {
            lastNotifyId = response.readLong("Last_Notify_ID");
        }
        if (response.hasValue("Share") && !response.isNull("Share")) {
            share = response.readLong("Share");
        }
        if (response.hasValue("Like") && !response.isNull("Like")) {
            like = response.readLong("Like");
        }
        if (response.hasValue("Following") && !response.isNull("Following")) {
            following = response.readLong("Following");
        }
        if (response.hasValue("Followers") && !response.isNull("Followers")) {
            followers = response.readLong("Followers");
        }
        if (response.hasValue("Records") && !response.isNull("Records")) {
            records = response.readLong("Records");
        }
        if (response.hasValue("Type") && !response.isNull("Type")) {
            type2 = response.readInt("Type");
        }
        if (response.hasValue("Is_Guest") && !response.isNull("Is_Guest")) {
            guest = response.readFlag("Is_Guest");
        }
        if (response.hasValue("Guest_Name") && !response.isNull("Guest_Name")) {
            guestName = response.readStringValue("Guest_Name");
        }
        if (location == null) {
            location = new LocationInfo();
        }
        if (response.hasValue("Longitude") && !response.isNull("Longitude")) {
            location.longitude = response.readDouble("Longitude");
        }
        if (response.hasValue("Latitude") && !response.isNull("Latitude")) {
            location.latitude = response.readDouble("Latitude");
        }
        if (response.hasValue("Avatar_Version") && !response.isNull("Avatar_Version")) {
            int v = response.readInt("Avatar_Version");
            // Here the version is read even without a current profile; the profile check only
            // guards the app-wide push.
            if (AppConfig.hasCurrentProfile() && this == AppConfig.getCurrentProfile().user && v > avatarVersion) {
                AppConfig.getCurrentProfile().setAvatarVersion(v);
            }
            avatarVersion = v;
        }
        if (response.hasValue("Version") && !response.isNull("Version")) {
            version = response.readInt("Version");
        } else {
            version = 100;
        }
        if (response.hasValue("Fame_ID") && !response.isNull("Fame_ID")) {
            if (response.hasValue("Fame_Title") && !response.isNull("Fame_Title")) {
                fameTitle = response.readStringValue("Fame_Title");
            } else {
                fameTitle = null;
            }
        }
        // A missing or null key sets false, and no tablet-mode override follows in this method.
        if (response.hasValue("Chat_Available") && !response.isNull("Chat_Available")) {
            chatAvailable = response.readFlag("Chat_Available");
        } else {
            chatAvailable = false;
        }
        if (response.hasValue("Ls_Enable") && !response.isNull("Ls_Enable")) {
            lsEnable = response.readFlag("Ls_Enable");
        }
        if (response.hasValue("Free_Post_Card") && !response.isNull("Free_Post_Card")) {
            freePostCard = response.readInt("Free_Post_Card");
        }
        if (response.hasValue("Exps") && !response.isNull("Exps")) {
            exps = response.readInt("Exps");
        }
        if (response.hasValue("Beans") && !response.isNull("Beans")) {
            beans = response.readInt("Beans");
        }
        if (response.hasValue("Diamonds") && !response.isNull("Diamonds")) {
            diamonds = response.readDouble("Diamonds");
        }
        if (response.hasValue("Point_Received") && !response.isNull("Point_Received")) {
            pointReceived = response.readInt("Point_Received");
        }
        if (response.hasValue("Beans_Donated") && !response.isNull("Beans_Donated")) {
            beansDonated = response.readInt("Beans_Donated");
        }
        if (response.hasValue("Diamonds_Donated")) {
            response.isNull("Diamonds_Donated");
        }
        if (response.hasValue("Cover_Version") && !response.isNull("Cover_Version")) {
            coverVersion = response.readInt("Cover_Version");
        }
        if (response.hasValue("Point_Donated") && !response.isNull("Point_Donated")) {
            pointDonated = response.readLong("Point_Donated");
        }
        if (response.hasValue("Beans_Donated_Me") && !response.isNull("Beans_Donated_Me")) {
            beansDonatedMe = response.readInt("Beans_Donated_Me");
        }
        if (response.hasValue("Diamonds_Donated_Me") && !response.isNull("Diamonds_Donated_Me")) {
            diamondsDonatedMe = response.readInt("Diamonds_Donated_Me");
        }
        if (response.hasValue("Introduce_Code") && !response.isNull("Introduce_Code")) {
            introduceCode = response.readString("Introduce_Code");
        }
        if (response.hasValue("Introduced_Count") && !response.isNull("Introduced_Count")) {
            introducedCount = response.readInt("Introduced_Count");
        }
        if (response.hasValue("Used_Code") && !response.isNull("Used_Code")) {
            usedCode = response.readString("Used_Code");
        }
        if (response.hasValue("Effect_ID_Avatar") && !response.isNull("Effect_ID_Avatar")) {
            effectIdAvatar = response.readInt("Effect_ID_Avatar");
        }
        if (response.hasValue("Effect_ID_Profile") && !response.isNull("Effect_ID_Profile")) {
            effectIdProfile = response.readInt("Effect_ID_Profile");
        }
        if (response.hasValue("Sale_Off") && !response.isNull("Sale_Off")) {
            saleOff = response.readInt("Sale_Off");
        }
    }

    @Override
    public void parseFrom(SafeJsonObject response) {
        // Routes BaseModel's generic parse through the summary path, so code that only knows
        // BaseModel still gets the full field mapping and ActivityStore update.
        parseProfile(response, true);
    }

    /**
     * Applies the summary fields of a profile.
     *
     * @param response
     */
    public void applySummary(SafeJsonObject response) {
        // A null response is ignored.
        if (response == null) {
            return;
        }
        long oldId = getId();
        // The read-or variants fall back to the current values, so absent keys keep the id,
        // username, avatar, exps and followers.
        setId(response.readLongOr(BaseModel.idKey, oldId));
        username = response.readStringOr("Username", username);
        setAvatar(response.readStringOr("Avatar", getAvatar()));
        exps = response.readIntOr("Exps", exps);
        // The follower count is narrowed to int for the fallback, so a count above the int range
        // would not survive as the default.
        followers = response.readIntOr("Followers", (int)followers);

        // These reads and the Factor and Event reads below use no presence check, so a missing key
        // overwrites the field with readInt's result for an absent key. The hasValue blocks
        // further down only re-apply keys that are present.
        effectIdAvatar = response.readInt("Effect_ID_Avatar");
        effectIdVip = response.readInt("Effect_ID_VIP");
        effectIdJoin = response.readInt("Effect_ID_Join");
        // Factor_Exps is kept both in the key store, which toSummaryJson reads back, and in the
        // factorExps field, which getMultiplier and getEffectiveExpire use.
        putDouble(response.readDouble("Factor_Exps"), "Factor_Exps");
        factorExps = response.readDouble("Factor_Exps");

        factorExpire = AppHelper.parseGmtDateToUnix(response.readString("Factor_Expire"));
        int e = response.readInt("Event_ID");
        if (linkedPartner != null && linkedPartner.getId() != e) {
            linkedPartner = null;
        }
        eventId = e;
        pointEvent = response.readInt("Point_Event");
        pointVoted = response.readInt("Point_Voted");

        if (response.hasValue("Photos")) {
            // Replaced wholesale with no length filter, unlike parseProfile. getPhotos recreates
            // the list if this leaves null.
            photos = response.readStringArray("Photos");
        }
        if (response.hasValue("Exps")) {
            exps = response.readInt("Exps");
        }
        if (response.hasValue("Beans")) {
            beans = response.readInt("Beans");
        }
        if (response.hasValue("Diamonds")) {
            diamonds = response.readDouble("Diamonds");
        }
        if (response.hasValue("Point_Received")) {
            pointReceived = response.readInt("Point_Received");
        }
        if (response.hasValue("Beans_Donated")) {
            beansDonated = response.readInt("Beans_Donated");
        }
        response.hasValue("Diamonds_Donated");
        if (response.hasValue("Cover_Version")) {
            coverVersion = response.readInt("Cover_Version");
        }
        if (response.hasValue("Point_Donated")) {
            pointDonated = response.readLong("Point_Donated");
        }
        if (response.hasValue("Beans_Donated_Me")) {
            beansDonatedMe = response.readInt("Beans_Donated_Me");
        }
        if (response.hasValue("Diamonds_Donated_Me")) {
            diamondsDonatedMe = response.readInt("Diamonds_Donated_Me");
        }
        if (response.hasValue("Introduce_Code")) {
            introduceCode = response.readString("Introduce_Code");
        }
        if (response.hasValue("Introduced_Count")) {
            introducedCount = response.readInt("Introduced_Count");
        }
        if (response.hasValue("Used_Code")) {
            usedCode = response.readString("Used_Code");
        }
        if (response.hasValue("Effect_ID_Avatar")) {
            effectIdAvatar = response.readInt("Effect_ID_Avatar");
        }
        if (response.hasValue("Effect_ID_Profile")) {
            effectIdProfile = response.readInt("Effect_ID_Profile");
        }
        if (response.hasValue("Effect_ID_VIP")) {
            effectIdVip = response.readInt("Effect_ID_VIP");
        }
        if (response.hasValue("Effect_ID_Join")) {
            effectIdJoin = response.readInt("Effect_ID_Join");
        }
        if (response.hasValue("Sale_Off")) {
            saleOff = response.readInt("Sale_Off");
        }
        if (response.hasValue("Subscripted_Time")) {
            String strGmt = response.readString("Subscripted_Time");
            if (! TextUtils.isEmpty(strGmt)) {
                subscriptedTime = AppHelper.parseGmtDateToSeconds(strGmt);
            }
        }
        if (response.hasValue("Subscripted_Expire")) {
            String strGmt = response.readString("Subscripted_Expire");
            if (! TextUtils.isEmpty(strGmt)) {
                subscriptExpire = AppHelper.parseGmtDateToSeconds(strGmt);
            }
        }
        if (response.hasValue("Subscripted_Diamonds")) {
            subscriptedDiamonds = response.readInt("Subscripted_Diamonds");
        }
        if (response.hasValue("Is_Auto_Invite")) {
            autoInvite = response.readFlag("Is_Auto_Invite");
        }
        if (response.hasValue("Is_Blocked")) {
            blocked = response.readFlag("Is_Blocked");
        }
        if (response.hasValue("Is_Push_Join_Room")) {
            pushJoinRoom = response.readFlag("Is_Push_Join_Room");
        }
        if (response.hasValue("Is_Show_Special_Message")) {
            showSpecialMessage = response.readFlag("Is_Show_Special_Message");
        }
        if (response.hasValue("Is_Show_CMH")) {
            showCmh = response.readFlag("Is_Show_CMH");
        }
        if (response.hasValue("Birthday_Full")) {
            birthdayFull = response.readString("Birthday_Full");
        }
        if (response.hasValue("Trending_Value")) {
            trendingValue = response.readInt("Trending_Value");
        }
        if (response.hasValue("Factor_Expire")) {
            factorExpire = AppHelper.parseGmtDateToUnix(response.readString("Factor_Expire"));
        }
        if (response.hasValue("Event_ID")) {
            int e2 = response.readInt("Event_ID");
            if (linkedPartner != null && linkedPartner.getId() != e2) {
                linkedPartner = null;
            }
            eventId = e2;
        }
        if (response.hasValue("Point_Event")) {
            pointEvent = response.readInt("Point_Event");
        }
        if (response.hasValue("Point_Voted")) {
            pointVoted = response.readInt("Point_Voted");
        }
        // copyFrom runs after the field assignments, with the whole response. ActivityStore gets
        // null instead of the response.
        copyFrom(response);
        ActivityStore.addOrUpdate(this, null, false);
    }

    /**
     * Produces the keys applySummary reads, plus subscription and HV buff data. Expiry seconds are
     * converted to milliseconds for formatDateGmt and written only when above 0.
     */
    public SafeJsonObject toSummaryJson() {
        SafeJsonObject json = new SafeJsonObject();
        // The id comes from getId, which setId keeps equal to the stored idKey value.
        json.putLong(getId(), BaseModel.idKey);
        json.putStringOrRemove(username, "Username");
        json.putStringOrRemove(getAvatar(), "Avatar");
        json.putLong(exps, "Exps");
        json.putLong(followers, "Followers");
        json.putLong(effectIdAvatar, "Effect_ID_Avatar");
        json.putLong(effectIdVip, "Effect_ID_VIP");
        json.putLong(effectIdJoin, "Effect_ID_Join");
        // Factor_Exps comes from the key store, which applySummary fills, not from the factorExps
        // field.
        json.putDouble(readDouble("Factor_Exps"), "Factor_Exps");
        json.putSafe(factorExpire, "Factor_Expire");
        json.putSafe(eventId, "Event_ID");
        json.putSafe(pointEvent, "Point_Event");
        json.putSafe(pointVoted, "Point_Voted");
        json.putStringList(photos, "Photos");
        json.putInt(getFameId(), "Fame_ID");
        json.putBoolean(isSubscripted(), "Is_Subscripted");
        if (getSubscriptExpire() > 0L) {
            json.putStringOrRemove(AppHelper.formatDateGmt(getSubscriptExpire() * 1000L), "Subscripted_Expire");
        }
        json.putInt(getSubscriptedType(), "Subscripted_Type");
        // getFactorExps returns 0 while the subscription is inactive, so a profile rebuilt from
        // this JSON carries 0 there even if the stored value was higher.
        json.putDouble(getFactorExps(), "HV_Factor_Exps");
        json.putSafe(readStringValue("HV_Tint_Color"), "HV_Tint_Color");
        json.putInt(readInt("Diamonds_Donated"), "Diamonds_Donated");
        // getBuffExps is already 0 once the buff has expired. The expiry string is written only
        // for a positive time.
        json.putDouble(getBuffExps(), "HV_Buff_Exps");
        if (getBuffExpireSeconds() > 0L) {
            json.putStringOrRemove(AppHelper.formatDateGmt(getBuffExpireSeconds() * 1000L), "HV_Buff_Exps_Expire");
        }
        return json;
    }

    public Achievement getFame() {
        // Fame id 0 means no fame, so no lookup happens.
        if (getFameId() != 0) {
            return FameManager.getInstance().findFame(getFameId());
        }
        return null;
    }

    public String fameTitle;
    public int getFameId() {
        return readInt("Fame_ID");
    }

    public void setFameId(long fameId) {
        putInt((int) fameId, "Fame_ID");
    }

    public int getMemberType() {
        return getSubscriptedType();
    }

        /**
         * Fame ids 1 to 5 map to the five star drawables. Anything else returns 0, meaning no
         * resource.
         */
        public int getFameStarRes() {
        if (getFameId() == 1) {
            return R.drawable.star_1;
        } else if (getFameId() == 2) {
            return R.drawable.star_2;
        } else if (getFameId() == 3) {
            return R.drawable.star_3;
        } else if (getFameId() == 4) {
            return R.drawable.star_4;
        } else if (getFameId() == 5) {
            return R.drawable.star_5;
        } else {
            return 0;
        }
    }

    public boolean isGenderSet() {
        int gender = readInt("Gender");
        // A stored value other than 1 or 2 falls back to the local config's Gender. So a stored 0
        // with local config 1 counts as set, while 0 in both places does not.
        if ((gender != 2 && gender != 1)) {
            gender = AppConfig.getLocalConfig().readInt("Gender");
        }
        return (gender == 1 || gender == 2);
    }

    public boolean isVip() {
        // True exactly when getGender returns 2; no subscription state is read.
        return getGender() == 2;
    }

    public int getGender() {
        int gender = readInt("Gender");
        // Values other than 1 or 2 normalise to 0. Unlike isGenderSet, this method has no
        // local-config fallback.
        if ((gender != 2 && gender != 1)) {
            gender = 0;
        }
        return gender;
    }

    public void setGender(int gender) {
        putInt(gender, "Gender");
    }

    public boolean chatAvailable;

    public boolean lsEnable;

    public String usedCode;

    public int getCmhFrees() {
        return readInt("CMH_Frees");
    }

    /**
     * Free CMH count, plus the HV CMH messages while free items can be used.
     * @return
     */
    public int getCmhTotalFrees() {
        int frees = readInt("CMH_Frees");
        // With 3 CMH frees and 5 HV messages this returns 8 while canUseFrees holds, and 3
        // otherwise.
        return (canUseFrees() ? (frees + readInt("HV_CMH_Messages")) : frees);
    }

    public void setHvCmhMessages(int value) {
        putInt(value, "HV_CMH_Messages");
    }

    public int getFlyingMessageFrees() {
        return readInt("Flying_Message_Frees");
    }

    public void setFlyingMessageFrees(int value) {
        putInt(value, "Flying_Message_Frees");
    }

    /**
     * Same pattern as the CMH total: the HV flying messages count only while canUseFrees is true.
     */
    public int getFlyingMessageTotalFrees() {
        int frees = getFlyingMessageFrees();
        if (! canUseFrees()) {
            return frees;
        }
        return frees + readInt("HV_Flying_Messages");
    }

    public void setHvFlyingMessages(int value) {
        putInt(value, "HV_Flying_Messages");
    }

    public void setHvFunnyEffects(int value) {
        putInt(value, "HV_Funny_Effects");
    }

    public int getPostcardTotalFrees() {
        // Unlike the other totals, the HV special messages are added with no canUseFrees check.
        return readInt("Postcard_Frees") + readInt("HV_Special_Messages");
    }

    public int getDiamondsDonated() {
        return readInt("Diamonds_Donated");
    }

    public void setDiamondsDonated(int value) {
        putInt(value, "Diamonds_Donated");
    }

    /**
     * A missing config yields a new empty object that is not stored, so edits to it are lost
     * unless they are passed to setNotificationConfig.
     */
    public SafeJsonObject getConfigNotification() {
        if (hasValue("Config_Notification")) {
            return readObject("Config_Notification");
        } else {
            return new SafeJsonObject();
        }
    }

    public void setNotificationConfig(SafeJsonObject json) {
        // A null config is ignored, leaving the stored one in place.
        if (json != null) {
            putSafe(json, "Config_Notification");
        }
    }

    public boolean isNotificationEnabled(int key) {
        // The key is the decimal text of the id. A stored value of 0 counts as enabled and any
        // other value as disabled.
        return getConfigNotification().readInt("" + key) == 0;
    }

    public SafeJsonObject getConfigActivities() {
        // The same key spelling must be used here and in setActivitiesConfig, or the two stop
        // seeing each other's data.
        if (hasValue("Config_Activites")) {
            return readObject("Config_Activites");
        } else {
            return new SafeJsonObject();
        }
    }

    public void setActivitiesConfig(SafeJsonObject json) {
        if (json != null) {
            putSafe(json, "Config_Activites");
        }
    }

    /**
     * Only selectable items are checked. The first one whose type maps to 1 in the activities
     * config returns false, and an empty list returns true.
     */
    public boolean hasNoBlockedItem(ArrayList<ShowHideItem> list) {
        SafeJsonObject cfg = getConfigActivities();
        for (ShowHideItem item : list) {
            if (item.isSelectable()) {
                if (cfg.readInt("" + item.type) == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isBlocked() {
        // Reads the Block flag from the key store, which is separate from the blocked field that
        // parsing fills from Is_Blocked.
        return readFlag("Block");
    }

    public boolean isActivityEnabled(int key) {
        return getConfigActivities().readInt("" + key) == 0;
    }

    public boolean pushJoinRoom;

    public boolean blocked;
    public int saleOff;
    public int introducedCount;
    public String introduceCode;

    public long getSubscriptExpire() {
        return subscriptExpire;
    }

    public boolean isExpired() {
        // Both sides are in seconds, so an unset subscriptExpire of 0 always counts as expired.
        return subscriptExpire < AppHelper.currentUnixTime();
    }

    public int getExpLevel() {
        return AppConfig.findLevelByExps(exps);
    }

    public void setSubscripted(boolean subscripted) {
        putBoolean(subscripted, "Is_Subscripted");
    }

    public int getPushTurnsFrees() {
        return readInt("Push_Turns_In_Room_Frees");
    }

    public int getPushTurnsTotalFrees() {
        int frees = getPushTurnsFrees();
        if (! canUseFrees()) {
            return frees;
        }
        return frees + readInt("HV_Push_Turns_In_Room");
    }

    public void setPushTurnsFrees(int value) {
        putInt(value, "Push_Turns_In_Room_Frees");
    }

    public void setHvPushTurns(int value) {
        putInt(value, "HV_Push_Turns_In_Room");
    }

    public void setSubscriptedType(int type) {
        putInt(type, "Subscripted_Type");
    }

    public boolean isSubscriptionActive() {
        // Active needs a positive Subscripted_Type and an expiry still in the future.
        return ((getSubscriptedType() > 0) && (! isExpired()));
    }

    /**
     * Reads HV_Factor_Exps from the key store, not factorExps. setFactorExps changes only the
     * field, so the pair does not round-trip.
     */
    public double getFactorExps() {
        if (! isSubscriptionActive()) {
            return 0;
        }
        return readDouble("HV_Factor_Exps");
    }

    public void setFactorExps(double factorExps) {
        this.factorExps = factorExps;
    }

    public double getBuffExps() {
        double buff = readDouble("HV_Buff_Exps");
        // The buff reads as 0 as soon as its expiry time is past.
        if (AppHelper.isPastTimestamp(getBuffExpireSeconds())) {
            buff = 0;
        }
        return buff;
    }

    public long getBuffExpireTime() {
        return AppHelper.parseGmtDateToUnix(readString("HV_Buff_Exps_Expire"));
    }

    public long getBuffExpireSeconds() {
        long time = AppHelper.parseGmtDateToUnix(readString("HV_Buff_Exps_Expire"));
        return time;
    }

    public boolean isHvActive() {
        return isSubscripted() && isSubscriptionActive();
    }

    /**
     * Earliest expiry among the exp boosts that are in effect
     * @return expire time, 0 if none
     */
    public long getEffectiveExpire() {
        // Starts from the factor expiry only while factorExps exceeds 1 and has not expired. The
        // active subscription's expiry and then the active buff's expiry fold in with min, or
        // replace f when it is still 0. With factorExps 1.5, factorExpire 1000, subscriptExpire
        // 800, an HV factor of 0.5 and no buff, the result is min(1000, 800) = 800.
        long f = factorExpire;
        long s = subscriptExpire;
        long b = getBuffExpireTime();

        double factorVal = factorExps;
        if (factorVal > 1 && AppHelper.isTimestampNotFuture(f)) {
            factorVal = 1;
        }

        double subFactor = getFactorExps();
        double buff = getBuffExps();

        if (!(factorVal > 1)) {
            f = 0;
        }

        if (subFactor > 0) {
            if (f > 0) {
                f = Math.min(f, s);
            } else {
                f = s;
            }
        }
        if (buff > 0) {
            if (f > 0) {
                f = Math.min(f, b);
            } else {
                f = b;
            }
        }

        return f;
    }

    /**
     * Whether free items can be used
     * @return true if subscribed or the subscription has not expired
     */
    public boolean canUseFrees() {
        // Either condition suffices: the Is_Subscripted flag alone, or an expiry still in the
        // future alone.
        return (isSubscripted() || (! isExpired()));
    }

    /**
     * Combined exp multiplier
     * @return factor plus buff capped at 6, plus the subscription factor
     */
    public double getMultiplier() {
        // A factor below 1 is raised to 1, and an expired factor drops back to 1.
        double factorVal = factorExps;
        if (factorVal < 1) {
            factorVal = 1;
        }

        long f = factorExpire;
        if (factorVal > 1 && AppHelper.isTimestampNotFuture(f)) {
            factorVal = 1;
        }

        double buff = getBuffExps();
        // A buff of 1 or more contributes only its excess over 1, while a buff below 1 is added as
        // is. The sum is capped at 6 before the subscription factor is added. Factor 2, buff 1.5
        // and HV factor 0.5 give 2 + 0.5 + 0.5 = 3.0, while factor 5 and buff 3 give 7, capped to
        // 6, plus 0.5 = 6.5.
        if (getBuffExps() >= 1) {
            buff -= 1;
        }
        double i = factorVal + buff;
        if (i > 6) {
            i = 6;
        }
        i += getFactorExps();
        return i;
    }

    public int subscriptedDiamonds;
    public long subscriptedTime;
    public long subscriptExpire;
    public long factorExpire;
    public double factorExps;

    public boolean autoInvite;

    public boolean hasFollowers() {
        // Also requires Followers to be present in the key store, which copyFrom or parseFrom
        // would have to supply.
        return getId() > 0 && !AppHelper.isEmptyOrNull(username) && hasValue("Followers");
    }

    @Override
    public boolean isValid() {
        return getId() > 0 && !AppHelper.isEmptyOrNull(username);
    }

    @Override
    public void setId(long id) {
        // The id is mirrored into the key store under idKey so that toSummaryJson and key-store
        // readers see the same value as getId.
        super.setId(id);
        putLong(id, BaseModel.idKey);
    }

    public interface ProfileListener {
        public void onLoaded(UserProfile profile);
    }

    public void setSubscriptExpire(long subscriptExpire) {
        this.subscriptExpire = subscriptExpire;
    }

    public void setUsername(String username) {
        // Writes both the field and the key store. Direct assignments to username elsewhere change
        // only the field.
        this.username = username;
        putStringOrRemove(username, "Username");
    }

    public long effectIdProfile;
    public long effectIdAvatar;
    public long effectIdVip;
    public long effectIdJoin;

    @Override
    public boolean readFrom(DataReader reader) {
        // Field order must match writeTo exactly. A missing section returns false with nothing
        // changed.
        DataReader o = reader.readSection();
        if (o != null) {
            super.readFrom(o);
            email = o.readString();
            username = o.readString();
            displayName = o.readString();
            // The avatar slot is read and discarded to keep later positions aligned.
            o.readString();
            cover = o.readString();
            status = o.readString();
            avatarVersion = o.readInt();
            like = o.readLong();
            share = o.readLong();
            following = o.readLong();
            followers = o.readLong();
            point = o.readLong();
            lastNotifyId = o.readLong();

            // A true flag is followed by latitude and then longitude. When false, location is left
            // untouched.
            boolean b = o.readBool();
            if (b) {
                if (location == null) {
                    location = new LocationInfo();
                }
                location.latitude = o.readDouble();
                location.longitude = o.readDouble();
            }

            token = o.readString();

            languageCode = o.readString();
            if (languageCode == null) {
                if (AppConfig.hasCurrentProfile() && AppConfig.isCurrentProfile(getId())) {
                    languageCode = AppConfig.getCurrentProfile().getLanguage();
                } else {
                    languageCode = "en";
                }
            }

            records = o.readLong();
            guest = o.readBool();
            guestName = o.readString();
            // While migrating, reading stops after guestName and still returns true, leaving the
            // exp and currency fields at their current values.
            if (AppConfig.isMigrating) {
                return true;
            }
            exps = o.readInt();
            beans = o.readInt();
            diamonds = o.readDouble();
            pointReceived = o.readInt();
            beansDonated = o.readInt();
            // The Diamonds_Donated slot is read and discarded to keep positions aligned.
            o.readInt();
            coverVersion = o.readInt();
            pointDonated = o.readLong();
            beansDonatedMe = o.readInt();
            diamondsDonatedMe = o.readInt();
            return true;
        }
        return false;
    }

    @Override
    public void writeTo(HttpResponse response) {
        // Fields are written into a separate buffer that is then added to the caller's response as
        // one section, matching the readSection call in readFrom.
        HttpResponse o = new HttpResponse(1000);
        super.writeTo(o);
        o.writeString(email);
        o.writeString(username);
        o.writeString(displayName);
        o.writeString(getAvatar());
        o.writeString(cover);
        o.writeString(status);
        o.writeInt(avatarVersion);
        o.writeLong(like);
        o.writeLong(share);
        o.writeLong(following);
        o.writeLong(followers);
        o.writeLong(point);
        o.writeLong(lastNotifyId);
        // A null location writes only false, with no coordinates, which is exactly the shape
        // readFrom expects.
        if (location != null) {
            o.writeBool(true);
            o.writeDouble(location.latitude);
            o.writeDouble(location.longitude);
        } else {
            o.writeBool(false);
        }
        o.writeString(token);
        o.writeString(languageCode);
        o.writeLong(records);
        o.writeBool(guest);
        o.writeString(guestName);
        o.writeInt(exps);
        o.writeInt(beans);
        o.writeDouble(diamonds);
        o.writeInt(pointReceived);
        o.writeInt(beansDonated);
        o.writeInt(readInt("Diamonds_Donated"));
        o.writeInt(coverVersion);
        o.writeLong(pointDonated);
        o.writeInt(beansDonatedMe);
        o.writeInt(diamondsDonatedMe);
        response.writeSection(o);
    }

    FirebaseChatService.OnSignInListener onlineListener;

    /**
     * When the chat service is signed in, the user's state is queried at once. Otherwise, while
     * the service exists, an OnlineCallback is registered to query after sign-in. The listener is
     * called only once a state arrives, and lastCheckTime is what canRefresh measures from.
     */
    public void fetchOnlineStatus(ProfileListener listener) {
        if (FirebaseChatService.getInstance() != null && FirebaseChatService.getInstance().isSignedIn()) {
            FirebaseChatService.getInstance().checkUserState(getId(), new FirebaseChatService.OnUserStateListener() {
                @Override
                public void onStateChanged(long id, final boolean online) {
                    UserProfile.this.lastCheckTime = System.currentTimeMillis();
                    UserProfile.this.chatEnabled = online;
                    listener.onLoaded(UserProfile.this);
                }
            });
            return;
        }
        // Stored on the profile so OnlineCallback can remove it after sign-in. A later call
        // replaces the field. When the service is null, the callback is created but never
        // registered, so the listener is not called.
        onlineListener = new OnlineCallback(this, listener);
        if (FirebaseChatService.getInstance() != null)
            FirebaseChatService.getInstance().addSignInListener(onlineListener);
    }

    public int getFameColorRes() {
        int color = 0;
        // Only an active subscription with type 2000, 3000 or 4000 gets the golden, platinum or
        // diamond text colour. Every other case returns 0.
        if (isSubscriptionActive()) {
            int type = getMemberType();
            if (type == 2000) {
                color = R.color.color_golden_text;
            } else if (type == 3000) {
                color = R.color.color_platinum_text;
            } else if (type == 4000) {
                color = R.color.color_diamond_text;
            }
        }
        return color;
    }

    public int getFameColor(Context c) {
        int id = getFameColorRes();
        // No resource yields 0, the int value of Color.TRANSPARENT.
        if (id != 0) {
            return ContextCompat.getColor(c, id);
        } else {
            return 0;
        }
    }

    public boolean canRefresh() {
        // Allows a new state check only when more than 3000 ms have passed since the last one, so
        // a profile never checked can refresh at once.
        return System.currentTimeMillis() - lastCheckTime > 3000;
    }

    public int getChatStatusRes() {
        if (chatEnabled) {
            return R.drawable.chat_status_on;
        } else {
            return R.drawable.chat_status_off;
        }
    }

    public static int getMemberLevelCode(int level) {
        // Maps the tier codes 2000, 3000 and 4000 to 2, 3 and 4. Any other code returns 0.
        if (level == 2000) {
            return 2;
        } else if (level == 3000) {
            return 3;
        } else if (level == 4000) {
            return 4;
        } else {
            return 0;
        }
    }

    public int getActiveSubscriptionType() {
        if (isSubscriptionActive()) {
            return getSubscriptedType();
        } else {
            return 0;
        }
    }

    /**
     * Days left on the current user's subscription, rounded up.
     */
    public int getRemainingSubscriptionDays() {
        // Uses the signed-in user's expiry, not this instance's, with 10 seconds subtracted. 90000
        // remaining seconds give 1 day plus a remainder of 3600, so 2 days, while exactly 86400
        // gives 1. Java's remainder takes the dividend's sign, so -5 gives 0 and -90000 gives -1.
        long seconds = AppConfig.getCurrentProfile().user.subscriptExpire - System.currentTimeMillis() / 1000L - 10L;
        long day = 86400;
        long rest = seconds % day;
        long days = seconds / day;
        return (int) (rest > 0L ? days + 1L : days);
    }

    public String getMemberTitle() {
        // No free items returns an empty title. A type below 2000 is shown as the 2000 tier, and
        // any other type uses its own level name.
        if (! canUseFrees()) {
            return "";
        } else if (canUseFrees() && getSubscriptedType() < 2000) {
            return String.format(BaseApplication.getInstance().getString(R.string.hv_hv_member), AppConfig.getVipLevelName(2000));
        } else {
            int type = getSubscriptedType();
            return String.format(BaseApplication.getInstance().getString(R.string.hv_hv_member), AppConfig.getVipLevelName(type));
        }
    }

    public int getSubscriptedType() {
        return readInt("Subscripted_Type");
    }

    public String getBirthdayMonthDay() {
        // Only a value that splits into exactly three dash-separated parts a-b-c yields b-c.
        // Anything else, including empty, returns null.
        if (! TextUtils.isEmpty(birthdayFull)) {
            String[] arr = birthdayFull.split("-");
            if (arr.length == 3) {
                return String.format("%s-%s", arr[1], arr[2]);
            }
        }
        return null;
    }

    public boolean isSubscripted() {
        return readFlag("Is_Subscripted");
    }

    public boolean isLimited() {
        return false;
    }

    public int getDiamondsDonatedLevel() {
        // The level index comes from the Diamonds_Donated value in the key store.
        return AppConfig.findLevelIndex(readInt("Diamonds_Donated"));
    }

    public boolean showSpecialMessage = true;

    public boolean showCmh = true;

    public boolean isSelf() {
        // Requires a current profile to exist and compares ids, not object identity.
        return getId() == AppConfig.getCurrentProfile().user.getId();
    }

    public ArrayList<String> getPhotos() {
        if (photos == null) {
            photos = new ArrayList<>();
        }
        // The avatar is inserted into the stored list itself, so it stays there, and is written by
        // toSummaryJson, until photos are replaced.
        if (photos.size() == 0 && !AppHelper.isEmptyOrNull(getAvatar())) {
            photos.add(getAvatar());
        }
        return photos;
    }

    public Event linkedPartner;

    public int getRoomCount(long shopItemId) {
        if (roomIds == null) {
            return 0;
        }
        // Linear search over the parallel arrays. An unknown id returns 0.
        for (int i = 0; i < roomIds.length; i ++) {
            if (roomIds[i] == shopItemId) {
                return roomCounts[i];
            }
        }
        return 0;
    }

    /**
     * Counts per shop item id; slots fill in order and 0 marks the first free slot.
     */
    public void addRoomCount(ShopItem2 gift, int count) {
        // roomIds and roomCounts are parallel 100-slot arrays allocated on first use. getRoomCount
        // and clearRoomCount treat arrays not yet allocated as empty.
        int total = 0;
        if (roomIds == null) {
            roomIds = new int[100];
            roomCounts = new int[100];
        }
        // The scan stops at the first slot holding 0 and counts occupied slots in total. A
        // matching id adds count to its slot and returns.
        for (int i = 0; i < roomIds.length; i ++) {
            if (roomIds[i] == 0) {
                break;
            } else {
                total += 1;
            }
            if (roomIds[i] == gift.getId()) {
                roomCounts[i] += count;
                return;
            }
        }
        // A new id goes into the first free slot, so with ids [5, 9, 0, …] gift 7 lands at index
        // 2. Once all 100 slots are used, new ids are dropped.
        if (total < roomIds.length) {
            roomIds[total] = (int) gift.getId();
            roomCounts[total] = count;
        }
    }

    public void clearRoomCount(long shopItemId, int count) {
        if (roomIds == null) {
            return;
        }
        for (int i = 0; i < roomIds.length; i ++) {
            if (roomIds[i] == shopItemId) {
                // Only the count is zeroed; the id keeps its slot, so the slot is not reused by
                // addRoomCount.
                roomCounts[i] = 0;
            }
        }
    }

    public int[] roomIds;
    public int[] roomCounts;

    public int pointEvent;
    public int pointVoted;
}
