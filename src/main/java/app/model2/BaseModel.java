/*
 * Base for models that are themselves JSON objects. parseFrom copies the source's non-null keys
 * into this object and mirrors "ID" and "Type", so subclass getters that read keys directly see
 * the parsed data. The ID lives only under the "ID" key, while type is a plain field. The binary
 * readFrom and writeTo exchange the ID as a long followed by the type as an int. loadFromFile and
 * saveToFile move the JSON to and from the app directory.
 */
package app.model2;

import java.util.Iterator;

import app.config.AppConfig;
import com.dd.plist.NSNumber;
import app.json.SafeJsonObject;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class BaseModel extends SafeJsonObject {
    public static String idKey = "ID";
    public static String typeKey = "Type";

    @Override
    public String readStringValue(String key) {
        // Any failure while reading the key gives null instead of an exception.
        try {
            return readText(key);
        } catch (Throwable ignored) {
        }
        return null;
    }
    public long getId(){
        // A missing ID reads as 0, which Announcement.isValid rejects.
        return readLongOr("ID", 0);
    }
    public int type;

    public boolean readFrom(DataReader reader) {
        if (reader == null) return false;

        // The order must match writeTo: a long ID, then an int type.
        setId(reader.readLong());
        type = reader.readInt();
        return true;

    }

    public void loadFromFile(String fileName){
        SafeJsonObject json = SafeJsonObject.loadFromStore(AppConfig.mykaraDir, fileName);
        // When the store gives nothing back, the model is left unchanged.
        if (json != null){
            parseFrom(json);
        }
    }
    public void saveToFile(String fileName){
        SafeJsonObject json = this;
        // Writes to the same directory loadFromFile reads from, so the two pair by file name.
        json.writeFile(AppConfig.mykaraDir, fileName);
    }

    public void writeTo(HttpResponse writer) {
        writer.writeLong(getId());
        writer.writeInt(type);
    }

    public boolean isValid() {
        return true;
    }

    public void setId(long id) {
        putLong(id, "ID");
    }

    public void parseFrom(SafeJsonObject jObj) {
        if (jObj.hasValue(idKey)) {
            setId(jObj.readLongOr(idKey, 0));
        }
        if (jObj.hasValue(typeKey)) {
            type = jObj.readIntOr(typeKey, 0);
        }
        // An error while copying stops the loop quietly, and the keys copied so far stay in place.
        try {
            Iterator iterator = jObj.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object value = jObj.get(key);
                if (!isNullOrNullString(value)) {
                    putSafe(value, key);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public long parseDate(String str) {
        // Null gives 0; other text goes to AppHelper's GMT date parser, and the result is in
        // seconds.
        if (str == null) return 0;
        return AppHelper.parseGmtDateToSeconds(str);
    }

    /**
     * Existing NSNumber values are returned as they are. Text with "." or "," is read as a float,
     * other text as an int, and non-numeric text as a boolean, so anything but "true" gives false.
     * Any failure, such as "1,5", gives NSNumber(0).
     */
    public NSNumber parseValue(String key) {
        try {
            Object obj = readText(key);
            if (obj instanceof NSNumber)

                return (NSNumber) obj;
            if (obj instanceof String) {
                // Upper-casing does not block the boolean fallback, because Boolean.parseBoolean
                // ignores case and still accepts "TRUE".
                String str = ((String) obj).toUpperCase();
                NSNumber value = null;

                if (str.indexOf(".") != -1 || str.indexOf(",") != -1) {

                    float fl = Float.parseFloat(str);
                    value = new NSNumber(fl);
                } else {
                    try {
                        int n = Integer.parseInt(str);
                        value = new NSNumber(n);
                    } catch (Throwable error) {
                        boolean isLock = Boolean.parseBoolean(str);
                        value = new NSNumber(isLock);
                    }
                }
                return value;
            }

        } catch (Throwable error) {
        }
        return new NSNumber(0);
    }

    SafeJsonObject self() {
        return this;
    }

}
