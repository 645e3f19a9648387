/*
 * Models a request to show a user, recording or room, carrying diamonds, timing, a per-request
 * view limit and styling. parseFrom builds nested UserProfile, entry and ChatSession objects from
 * sub-objects and then fills the flat fields. readFrom and writeTo carry the whole model as a
 * single JSON string. Styling is keyed by a background path of the form 4_5/CMH_BG_n.png, which
 * maps to drawables and colours. Tint colours are kept as a comma-separated list of RGBA
 * quadruples.
 */
package app.model2;

import android.graphics.Color;
import android.text.TextUtils;

import com.tortefen.mykara.R;

import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.HttpResponse;

import java.util.ArrayList;

public class ShowRequest extends BaseModel {
    public UserProfile user;
    public int entryType;
    public BaseModel entry;
    public String message;
    public ChatSession timeSlot;
    public double diamonds;
    public int state;
    public int showInSeconds;
    public String resultMessage;
    public double diamondsReverted;
    public double isFinished;
    public long createdTime;
    public long processedTime;
    public int viewers;
    public int maxOneViews;
    public String backgroundPath;
    public String backgroundSv;
    public String tintColor;

    private final String idKey3 = "ID";
    private final String userKey = "User";
    private final String entryTypeKey = "Entry_Type";
    private final String entryKey = "Entry";
    private final String messageKey = "Message";
    private final String timeSlotKey = "Time_Slot";
    private final String diamondsKey = "Diamonds";
    private final String stateKey = "State";
    private final String showInSecondsKey = "Show_In_Seconds";
    private final String resultMessageKey = "Result_Message";
    private final String diamondsRevertedKey = "Diamonds_Reverted";
    private final String isFinishedKey = "Is_Finished";
    private final String createdTimeKey = "Created_Time";
    private final String processedTimeKey = "Processed_Time";
    private final String viewersKey = "Viewers";
    private final String maxOneViewsKey = "Max_One_Views";
    private final String backgroundPathKey = "Background_Path";
    private final String backgroundSvKey = "Background_SV";
    private final String tintColorKey = "Tint_Color";

    @Override
    public boolean readFrom(DataReader reader) {
        if (reader == null) return false;
        // The binary form is one string holding the JSON text, which is exactly what writeTo
        // emits.
        String json = reader.readString();
        SafeJsonObject jObj = SafeJsonObject.fromJsonString(json);
        parseFrom(jObj);
        return true;
    }

    @Override
    public void writeTo(HttpResponse writer) {
        writer.writeString(toJsonText());
    }

    @Override
    public void parseFrom(SafeJsonObject jObj) {
        super.parseFrom(jObj);
        // Nested objects are set only when present, so a missing User keeps any earlier user
        // value.
        SafeJsonObject jUser = jObj.readObject(userKey);
        if (jUser != null) {
            UserProfile parsedUser = new UserProfile();
            parsedUser.parseFrom(jUser);
            user = parsedUser;
        }
        entryType = jObj.readInt(entryTypeKey);
        SafeJsonObject jEntry = jObj.readObject(entryKey);
        if (jEntry != null) {
            BaseModel parsedEntry = null;
            // Entry type picks the class: 1 profile, 2 record, 3 room. Any other type leaves entry
            // unchanged even if an Entry object is present.
            switch (entryType) {
                case 1:
                    parsedEntry = new UserProfile();
                    break;
                case 2:
                    parsedEntry = new Record();
                    break;
                case 3:
                    parsedEntry = new Room();
                    break;
            }
            if (parsedEntry != null) {
                parsedEntry.parseFrom(jEntry);
                entry = parsedEntry;
            }
        }

        SafeJsonObject jTimeSlot = jObj.readObject(timeSlotKey);
        if (jTimeSlot != null) {
            ChatSession parsedSlot = new ChatSession();
            parsedSlot.parseFrom(jTimeSlot);
            timeSlot = parsedSlot;
        }

        message = jObj.readString(messageKey);
        diamonds = jObj.readDouble(diamondsKey);
        state = jObj.readInt(stateKey);
        showInSeconds = jObj.readInt(showInSecondsKey);
        resultMessage = jObj.readString(resultMessageKey);
        diamondsReverted = jObj.readDouble(diamondsRevertedKey);
        isFinished = jObj.readDouble(isFinishedKey);
        // Created and processed times arrive as date strings and are stored as seconds through
        // parseDate; a null string gives 0.
        createdTime = parseDate(jObj.readString(createdTimeKey));
        processedTime = parseDate(jObj.readString(processedTimeKey));
        viewers = jObj.readInt(viewersKey);
        maxOneViews = jObj.readInt(maxOneViewsKey);
        backgroundPath = jObj.readString(backgroundPathKey);
        backgroundSv = jObj.readString(backgroundSvKey);
        tintColor = jObj.readString(tintColorKey);
    }

    /**
     * Appends one RGBA quadruple to tintColor, separated from earlier ones by a comma, with alpha
     * as a 0–1 fraction. For example, adding opaque red to "0,0,255,1.0" gives
     * "0,0,255,1.0,255,0,0,1.0".
     */
    public void setTintColor(int color) {

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        float alpha = Color.alpha(color) / 255f;
        if (tintColor == null)
            tintColor = "";
        if (!TextUtils.isEmpty(tintColor))
            tintColor += ",";
        tintColor += String.format("%d,%d,%d,%s", red, green, blue, alpha);

    }

    public int getBackgroundResId() {

        // An empty path and an unknown path both give -1, which marks that there is no drawable.
        if (TextUtils.isEmpty(backgroundPath))
            return -1;

        switch (backgroundPath) {
            case "4_5/CMH_BG_1.png":
                return R.drawable.bg_cmh_full_1;
            case "4_5/CMH_BG_2.png":
                return R.drawable.bg_cmh_full_2;
            case "4_5/CMH_BG_3.png":
                return R.drawable.bg_cmh_full_3;
            case "4_5/CMH_BG_4.png":
                return R.drawable.bg_cmh_full_4;
            case "4_5/CMH_BG_5.png":
                return R.drawable.bg_cmh_full_5;
        }
        return -1;
    }

    public int getAvatarBorderColorRes() {

        // Background 1, an empty path and any unknown path all share border colour 1.
        if (TextUtils.isEmpty(backgroundPath))
            return R.color.cmh_avatar_border_1;

        switch (backgroundPath) {
            case "4_5/CMH_BG_2.png":
                return R.color.cmh_avatar_border_2;
            case "4_5/CMH_BG_3.png":
                return R.color.cmh_avatar_border_3;
            case "4_5/CMH_BG_4.png":
                return R.color.cmh_avatar_border_4;
            case "4_5/CMH_BG_5.png":
                return R.color.cmh_avatar_border_5;
            default:
                return R.color.cmh_avatar_border_1;
        }
    }

    public int getTextColorRes() {

        // Only background 1 uses its own text colour; every other case is white.
        if (TextUtils.isEmpty(backgroundPath))
            return R.color.white;

        switch (backgroundPath) {
            case "4_5/CMH_BG_1.png":
                return R.color.cmh_text_color_1;
            default:
                return R.color.white;
        }
    }

    // RGBA
    public ArrayList<Integer> getTintColors() {
        // Reverses setTintColor: each group of four numbers becomes one ARGB int, with alpha
        // scaled from 0–1 back to 0–255, so "255,0,0,1.0" gives opaque red. On a parse error, the
        // colours built so far are returned.
        ArrayList<Integer> res = new ArrayList<>();

        if (TextUtils.isEmpty(tintColor)) {
            return res;
        }
        try {
            String[] lst = tintColor.split(",");
            if (lst.length < 4)
                return res;

            // Trailing values short of a full group are dropped; for example, 9 values give 2
            // colours.
            int count = lst.length / 4;

            for (int i = 0; i < count; i++) {
                int red = (int) Float.parseFloat(lst[i * 4 + 0]);
                int green = (int) Float.parseFloat(lst[i * 4 + 1]);
                int blue = (int) Float.parseFloat(lst[i * 4 + 2]);
                int alpha = (int) (255f * Float.parseFloat(lst[i * 4 + 3]));
                res.add(Color.argb(alpha, red, green, blue));
            }

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
    }

    // 1 đến 5
    public String getBackgroundPathForType(int type) {
        // Types outside 1–5 give null. The returned paths are the ones the drawable and colour
        // lookups above recognise.
        switch (type) {
            case 1:
                return "4_5/CMH_BG_1.png";
            case 2:
                return "4_5/CMH_BG_2.png";
            case 3:
                return "4_5/CMH_BG_3.png";
            case 4:
                return "4_5/CMH_BG_4.png";
            case 5:
                return "4_5/CMH_BG_5.png";
        }
        return null;
    }
}
