/*
 * Carries an error code and message. fromJson reads "Code" and "Message", and fromMessage wraps
 * plain text with code 0; both factories return null for null input. getLocalizedMessage passes
 * the message through the shared translator.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.json.Translator;

public class ApiError {
    public int errorCode;
    public String errorMessage;

    public String getLocalizedMessage() {

        if (errorMessage == null )
            return null;
        return Translator.getInstance().translate(errorMessage);
    }

    public static ApiError fromMessage(String msg) {
        if (msg == null)
            return null;
        return new ApiError(msg);
    }

    public static ApiError fromJson(SafeJsonObject jObj) {
        if (jObj == null)
            return null;
        ApiError e = new ApiError();
        e.readFromJson(jObj);
        return e;
    }

    /**
     * A null object leaves both fields as they were instead of clearing them.
     */
    public void readFromJson(SafeJsonObject jsonObject) {

        if (jsonObject != null) {
            errorCode = jsonObject.readInt("Code");
            errorMessage = jsonObject.readString("Message");
        }
    }

    public ApiError() {
    }

    public ApiError(String errorMessage, int errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public ApiError(String errorMessage) {
        this.errorMessage = errorMessage;
        this.errorCode = 0;
    }
}
