/*
 * Reads a top-up card record (code, serial, type, status, amount, message, creation time) straight
 * from the inherited store through the KEY_ constants, and builds a display title from its type
 * and amount.
 */
package app.model2;

import app.json.SafeJsonObject;

public class TopupCard extends BaseModel {
    public static int TYPE_MOBIFONE = 1;
    public static int TYPE_VIETTEL = 2;
    public static int TYPE_VINAPHONE = 3;
    public static int TYPE_UNSET = 0;

    public static String KEY_CODE = "Code";
    public static String KEY_SERIAL = "Serial";
    public static String KEY_TYPE = "Type";
    public static String KEY_STATUS_NUM = "Status_Num";
    public static String KEY_AMOUNT = "Amount";
    public static String KEY_MESSAGE = "Message";
    public static String KEY_CREATED_TIME = "Created_Time";

    @Override
    public void parseFrom(SafeJsonObject j) {
        super.parseFrom(j);

    }

    public int getAmount() {
        return readInt(KEY_AMOUNT);
    }

    public String getCode() {
        return readString(KEY_CODE);
    }

    public String getCreatedTime() {
        return readString(KEY_CREATED_TIME);
    }

    public String getMessage() {
        return readString(KEY_MESSAGE);
    }

    public String getSerial() {
        return readString(KEY_SERIAL);
    }

    public int getStatusNum() {
        return readInt(KEY_STATUS_NUM);
    }

    public int getType() {
        return readInt(KEY_TYPE);
    }

    /**
     * Type codes 1 to 3 each pick their own prefix; any other code, TYPE_UNSET included, gets the
     * generic one. The amount follows as a plain integer with the currency suffix. Example: type 0
     * with amount 50000 yields the generic prefix, a space, then 50000 and the suffix.
     */
    public String getDisplayTitle() {
        String s = getType() == TYPE_MOBIFONE ? "Thẻ Mobifone ● ": getType() == TYPE_VIETTEL ? "Thẻ Viettel ● " : getType() == TYPE_VINAPHONE ? "Thẻ Vinaphone ● ": "Thẻ ● ";
        s = String.format("%s %dVNĐ", s, getAmount());
        return s;
    }

}
