/*
 * Holds one achievement as parsed from a JSON object, with three threshold and progress tiers,
 * image links and flags for achieved and new. parseFrom copies the fixed fields, while name,
 * title, colors, height, creation type and expiry are read on demand from the model's key store,
 * which is also where the setters write them. Colors are kept there as "r,g,b,a" text with alpha
 * as a 0–1 fraction. The set methods write that form and the parse methods turn it back into a
 * packed ARGB int, so a color that is set and then parsed comes back the same.
 */
package app.model2;

import android.graphics.Color;

import java.util.Locale;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.AppHelper;

public class Achievement extends BaseModel {
    public String image;
    public String imageSv;
    public int effectId;
    public String description;
    public boolean special;
    /**
     * The three tiers pair by number: each threshold goes with its display name and the user's
     * progress toward it.
     */
    public int threshold1, threshold2, threshold3;
    public int progress1, progress2, progress3;
    public String threshold1Name, threshold2Name, threshold3Name;
    public String openTitle;
    public String openLink;
    public boolean achieved;
    public boolean isNew;

    //region Parsing
    @Override
    public void parseFrom(SafeJsonObject object) {
        super.parseFrom(object);
        setId(object.readLong("ID"));
        image = object.readString("Image");
        imageSv = object.readString("Image_SV");
        effectId = object.readInt("Effect_ID");
        description = object.readString("Description");
        special = object.readFlag("Is_Special");
        threshold1 = object.readInt("Threshold_1");
        threshold1Name = object.readString("Threshold_1_Name");
        progress1 = object.readInt("Progress_1");
        threshold2 = object.readInt("Threshold_2");
        threshold2Name = object.readString("Threshold_2_Name");
        progress2 = object.readInt("Progress_2");
        threshold3 = object.readInt("Threshold_3");
        threshold3Name = object.readString("Threshold_3_Name");
        progress3 = object.readInt("Progress_3");
        openTitle = object.readString("Open_Title");
        openLink = object.readString("Open_Link");
        achieved = object.readFlag("Is_Achieved");
        isNew = object.readFlag("Is_New");
    }
    //endregion

    //region Getters
    public String getName() {
        return readText("Name");
    }

    public String getTitle() {
        return readText("Title");
    }

    public String getTitleBgColor() {
        return readString("Title_Bg_Color");
    }

    public String getTitleColor() {
        return readString("Title_Color");
    }

    /**
     * Falls back to Name when Title is null or empty.
     */
    public String getDisplayTitle() {
        if (!AppHelper.isEmptyOrNull(getTitle())) {
            return getTitle();
        }
        return getName();
    }

    /**
     * Prefers Image_SV over Image, and returns null when both are empty or missing.
     */
    public String getImageUrl() {
        if (!AppHelper.isEmptyOrNull(imageSv)) {
            return imageSv;
        }
        if (!AppHelper.isEmptyOrNull(image)) {
            return image;
        }
        return null;
    }

    public int getCreationType() {
        return readInt("Creation_Type");
    }

    public Effect getEffect() {
        return EffectManager.getManager().findEffectById(effectId);
    }

    /**
     * Parses the Expired_Time date and moves it two seconds earlier; isExpired compares the result
     * with the current epoch second.
     */
    public long getExpiredTime() {
        String createdTime = readString("Expired_Time");
        long expiredTime = AppHelper.parseGmtDateToUnix(createdTime) - 2;
        return expiredTime;
    }

    /**
     * An achievement that is not yet achieved always counts as expired. An expiry of exactly 0
     * means it never expires. Otherwise it is expired once the current second passes the expiry.
     */
    public boolean isExpired() {
        if (!achieved) return true;
        long expiredTime = getExpiredTime();
        if (expiredTime == 0) return false;
        return expiredTime < System.currentTimeMillis() / 1000;
    }

    /**
     * Any positive Creation_Type counts as created.
     */
    public boolean isCreated() {
        return getCreationType() > 0;
    }

    /**
     * Falls back to a fixed Vietnamese "invalid" text when the server sent no reason.
     */
    public String getRejectMessage() {
        String reason = readString("Reject_Message");
        if (reason == null) reason = "không hợp lệ";
        return reason;
    }

    /**
     * Example: "255,0,0,0.5" gives r=255, g=0, b=0 and a=round(0.5*255)=128, which are packed as
     * ARGB. A missing value gives white, and a value with fewer than four parts gives 0, which is
     * fully transparent black. The RGB parts are truncated toward zero, not rounded.
     */
    public int parseTitleBgColor() {
        String decodeColor = readString("Title_Bg_Color");
        if (decodeColor == null || decodeColor.length() == 0) return Color.WHITE;

        int color = 0;
        String[] parts = decodeColor.split("[,]");

        if (parts.length >= 4) {
            int r = (int) AppHelper.parseFloatSafe(parts[0]);
            int g = (int) AppHelper.parseFloatSafe(parts[1]);
            int b = (int) AppHelper.parseFloatSafe(parts[2]);

            int a = Math.round(AppHelper.parseFloatSafe(parts[3]) * 255f);
            color = AppHelper.packArgb(a, r, g, b);
        }

        return color;
    }

    /**
     * Uses the same format and rules as parseTitleBgColor, but a missing value defaults to black.
     */
    public int parseTitleColor() {
        String decodeColor = readString("Title_Color");
        if (decodeColor == null || decodeColor.length() == 0) return Color.BLACK;

        int color = 0;
        String[] parts = decodeColor.split("[,]");
        if (parts.length >= 4) {
            int r = (int) AppHelper.parseFloatSafe(parts[0]);
            int g = (int) AppHelper.parseFloatSafe(parts[1]);
            int b = (int) AppHelper.parseFloatSafe(parts[2]);

            int a = Math.round(AppHelper.parseFloatSafe(parts[3]) * 255f);
            color = AppHelper.packArgb(a, r, g, b);
        }

        return color;
    }

    /**
     * True when the current profile's user has a fame achievement and its id equals this one's.
     */
    public boolean isCurrentUser() {
        return AppConfig.getCurrentProfile().user.getFame() != null && getId() == AppConfig.getCurrentProfile().user.getFame().getId();
    }

    public int getHeight() {
        return readInt("Height");
    }
    //endregion

    //region Setters
    public void setName(String name) {
        putStringOrRemove(name, "Name");
    }

    public void setTitle(String title) {
        putStringOrRemove(title, "Title");
    }

    /**
     * Writes the inverse of parseTitleBgColor: 0x80FF0000 becomes "255,0,0,0.501961", which parses
     * back to alpha 128. Locale.US keeps the decimal separator a dot, which matters because
     * parsing splits on commas.
     */
    public void setTitleBgColor(int color) {
        int alpha = (color >> 24) & 0xFF;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color >> 0) & 0xFF;

        String colorComp = String.format(Locale.US, "%d,%d,%d,%f", red, green, blue, (float) alpha / 255f);

        putStringOrRemove(colorComp, "Title_Bg_Color");
    }

    /**
     * Uses the same encoding as setTitleBgColor, stored under Title_Color.
     */
    public void setTitleColor(int color) {
        int alpha = (color >> 24) & 0xFF;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color >> 0) & 0xFF;

        String colorComp = String.format(Locale.US, "%d,%d,%d,%f", red, green, blue, (float) alpha / 255f);

        putStringOrRemove(colorComp, "Title_Color");
    }

    public void setHeight(int height) {
        putInt(height, "Height");
    }

    public void setCreationType(int creationType) {
        putInt(creationType, "Creation_Type");
    }
    //endregion
}
