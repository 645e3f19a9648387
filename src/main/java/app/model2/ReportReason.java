/*
 * Turns a report reason from server JSON into display text. parseFrom reads the id, name and type.
 * It then maps known English reason names to the app's localized string resources, and any other
 * name goes through Translator.
 */
package app.model2;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import app.json.SafeJsonObject;
import app.json.Translator;

public class ReportReason extends BaseModel {

    /**
     * The JSON keys parseFrom reads.
     */
    static String idKey = "ID";
    static String nameKey = "Name";
    static String typeKey = "Type";

    public String reasonText;

    public ReportReason() {

    }

    private String localizeReason(String reasonName) {
        switch (reasonName) {
            case "Wrong song":
                return BaseApplication.getInstance().getString(R.string.wrong_song);
            case "Song infringes copyrights":
                return BaseApplication.getInstance().getString(R.string.song_infringes);
            case "Song is removed":
                return BaseApplication.getInstance().getString(R.string.song_is_remove);
            case "Can not load content":
                return BaseApplication.getInstance().getString(R.string.flag_load_content);
            case "Inappropriate content":
                return BaseApplication.getInstance().getString(R.string.flag_inappropriate);
            // Both "Other reasons" and "Others" map to the same flag_other string.
            case "Other reasons":
                return BaseApplication.getInstance().getString(R.string.flag_other);
            case "Others":
                return BaseApplication.getInstance().getString(R.string.flag_other);
            case "Fake account":
                return BaseApplication.getInstance().getString(R.string.report_user_fake_account);
            default:
                return Translator.getInstance().translate(reasonName);
        }
    }

    @Override
    public void parseFrom(SafeJsonObject o) {
        // Only id, type and reasonText are set; super.parseFrom is not called here.
        setId(o.readLong(idKey));
        String name = o.readString(nameKey);
        this.type = o.readInt(typeKey);
        reasonText = localizeReason(name);
    }
}
