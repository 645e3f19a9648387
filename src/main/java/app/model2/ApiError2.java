/*
 * Holds one API error reply. loadFrom fills code, message and showError from JSON, and getMessage
 * turns one known message key into a localized app string while passing any other text through
 * unchanged. A null JSON object leaves every field as it was.
 */
package app.model2;

import app.json.SafeJsonObject;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

public class ApiError2 {
    public int code;
    public String message;

    public String getMessage() {
        if (this.message == null) {
            return null;
        }
        switch (this.message) {
            case "subscript_not_enought_diamonds":
                return BaseApplication.getInstance().getString(R.string.subscript_not_enought_diamonds);
            default:
                return this.message;
        }
    }

    public boolean showError;

    public void loadFrom(SafeJsonObject json) {
        SafeJsonObject tmp = json;
        if (tmp != null) {
            this.code = tmp.readInt("Code");
            this.message = tmp.readString("Message");

            // showError is true unless the reply carries Err_Is_Show, whose flag then decides.
            if (tmp.hasValue("Err_Is_Show")) {
                showError = tmp.readFlag("Err_Is_Show");
            }
            else {
                showError = true;
            }
        }
    }
}
