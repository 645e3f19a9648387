/*
 * Holds one announcement read from JSON. parseFrom first lets the base model copy the source keys,
 * then fills the typed fields. isValid rejects an entry with no positive ID, no name, or a missing
 * or empty URL.
 */
package app.model2;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import app.json.SafeJsonObject;

public class Announcement extends BaseModel {
    public String name;
    public String url;
    public String urlRv;
    public int pinDays;
    public String thumbnail;
    public String action;
    public String description;
    public int activityType;

    @Override
    public boolean isValid() {
        if (getId() <= 0 || name == null || url == null || url.length() == 0)
            return false;
        return true;
    }

    @Override
    public void parseFrom(SafeJsonObject jObj) {
        super.parseFrom(jObj);

        setId(jObj.readLong("ID"));
        name = jObj.readString("Name");
        url = jObj.readString("Url");
        urlRv = jObj.readString("Url_RV");
        pinDays = jObj.readInt("Pin_Days");
        thumbnail = jObj.readString("Thumbnail");
        // The localized guide string is the fallback for Action, so the application instance must
        // exist before parsing.
        action = jObj.readStringOr("Action", BaseApplication.getInstance().getString(R.string.guide));
        description = jObj.readString("Description");
        activityType = jObj.readInt("Activity_Type");
    }
}
