/*
 * Extends JSONObject with lenient readers and writers that catch exceptions and fall back to
 * defaults, plus static converters from Bundles, maps, lists, files and plist NSNumber/NSString
 * values. Many typed readers go through readValue, which turns a missing key or JSON null into
 * Java null, and hasValue, which also treats the literal string "null" as absent. Values stored as
 * strings are parsed rather than rejected. Writers go through put inside try blocks, so a rejected
 * value is dropped instead of thrown. File I/O uses FileUtils and stores the object's toString
 * text.
 */
package app.json;

import android.os.Bundle;
import android.util.JsonWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import app.util2.FileUtils;
import app.util2.AppHelper;

import app.model2.BaseModel;

public class SafeJsonObject extends JSONObject {
    public SafeJsonObject() {
        super();
    }

    /**
     * Returns true for Java null, the exact string "null" (case-sensitive, so "NULL" gives false)
     * and the JSONObject.NULL sentinel; an empty string gives false.
     */
    public static boolean isNullOrNullString(Object obj) {
        try {
            if (obj == null) {
                return true;
            } else if (obj instanceof String && ((String) obj).compareTo("null") == 0) {
                return true;
            } else {
                return NULL.equals(obj);
            }
        } catch (Throwable e) {
            return false;
        }
    }


    /**
     * A missing file (null content) and unparseable text both yield an empty object, so callers
     * cannot tell either from a stored empty object.
     */
    public static SafeJsonObject loadFromStore(String fileName, String fileFolder) {
        try {
            String fileContent = FileUtils.readString(fileName, fileFolder);
            if (fileContent != null) {
                return new SafeJsonObject(fileContent);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return new SafeJsonObject();
    }

    /**
     * "true" and "false" match case-insensitively. Other strings go through parseFloatSafe.
     * Unlisted Number subclasses, null and other types yield new NSNumber(0).
     */
    public static NSNumber toNumberValue(Object value) {
        // Number subclasses are tested before Boolean. The NSString and String branches share the
        // float parser, so "12" yields an NSNumber built from the float 12.0.
        try {
            if (value instanceof NSNumber) {
                return (NSNumber) value;

            } else if (value instanceof NSString) {
                float number = AppHelper.parseFloatSafe(((NSString) value).getContent());
                return new NSNumber(number);
            } else if (value instanceof String) {
                if (((String) value).compareToIgnoreCase("true") == 0) {
                    return new NSNumber(true);
                } else if (((String) value).compareToIgnoreCase("false") == 0) {
                    return new NSNumber(false);
                } else {
                    float number = AppHelper.parseFloatSafe((String) value);
                    return new NSNumber(number);
                }
            } else if (value instanceof Number) {
                if (value instanceof Integer) {
                    return new NSNumber(((Integer) value).intValue());
                } else if (value instanceof Float) {
                    return new NSNumber(((Float) value).floatValue());
                } else if (value instanceof Double) {
                    return new NSNumber(((Double) value).doubleValue());
                } else if (value instanceof Long) {
                    return new NSNumber(((Long) value).longValue());
                } else if (value instanceof Short) {
                    return new NSNumber(((Short) value).shortValue());
                } else if (value instanceof Byte) {
                    return new NSNumber(((Byte) value).byteValue());
                } else {
                    return new NSNumber(0);
                }

            } else if (value instanceof Boolean) {
                return new NSNumber(((Boolean) value).booleanValue());
            }

        } catch (Throwable e) {}

        return new NSNumber(0);
    }

    /**
     * Each element is copied as-is into a new JSONArray; any input that is not a List, including
     * null, gives null rather than an empty array.
     */
    public static JSONArray toJsonArray(Object input) {
        try {
            if (input instanceof ArrayList) {
                JSONArray ret = new JSONArray();
                for (Object obj : (ArrayList) input) {
                    ret.put(obj);
                }
                return ret;
            } else if (input instanceof List) {
                JSONArray ret = new JSONArray();
                for (Object obj : (List) input) {
                    ret.put(obj);
                }
                return ret;
            } else if (input instanceof Vector) {
                JSONArray ret = new JSONArray();
                for (Object obj : (Vector) input) {
                    ret.put(obj);
                }
                return ret;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Serializes a collection as JSON array text with Android's JsonWriter. NSNumbers become JSON
     * booleans or floats. SafeJsonObject elements become one-level objects whose NSNumber members
     * get the same treatment and whose other members are written as their toString text.
     * Everything else goes through valueToString. Any exception, such as a null collection,
     * returns an empty string rather than partial output.
     */
    public static String toJsonString(Collection input) {
        try {
            StringWriter output = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(output);
            jsonWriter.beginArray();

            for (Object obj : input) {
                if (obj instanceof NSNumber) {
                    if (((NSNumber) obj).isBoolean()) {
                        jsonWriter.value(((NSNumber) obj).boolValue());

                    } else {
                        // floatValue is used for integer NSNumbers as well, so they are written as
                        // floating-point values and large integers lose precision.
                        jsonWriter.value(((NSNumber) obj).floatValue());
                    }

                } else if (obj instanceof SafeJsonObject) {
                    SafeJsonObject json = (SafeJsonObject) obj;
                    Iterator it = json.keys();
                    jsonWriter.beginObject();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        Object val = json.opt(key);
                        if (val instanceof NSNumber) {
                            if (((NSNumber) val).isBoolean()) {
                                jsonWriter.name(key).value(((NSNumber) val).boolValue());
                            } else {
                                jsonWriter.name(key).value(((NSNumber) val).floatValue());
                            }
                        } else {
                            jsonWriter.name(key).value(val.toString());
                        }
                    }

                    jsonWriter.endObject();

                } else {
                    jsonWriter.value(valueToString(obj));
                }
            }

            jsonWriter.endArray();
            return output.toString();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Every element must be a BaseModel. One element of another type, or a null element or null
     * list, throws inside the loop, and the catch returns a fresh empty array, discarding the ids
     * already collected.
     */
    public static JSONArray toIdArray(ArrayList<Object> input) {
        try {
            JSONArray ret = new JSONArray();
            for (BaseModel model : (ArrayList<BaseModel>) (ArrayList) input) {
                ret.put(model.getId());
            }

            return ret;

        } catch (Throwable e) {}

        return new JSONArray();
    }

    /**
     * A null list ends in an empty array through the catch.
     */
    public static JSONArray toIntegerArray(ArrayList<Integer> input) {
        try {
            JSONArray ret = new JSONArray();
            for (Integer value : input) {
                ret.put(value);
            }

            return ret;

        } catch (Throwable e) {}

        return new JSONArray();
    }

    /**
     * Returns null for a null bundle. Every key is copied with its raw Bundle value, and a value
     * that put rejects is skipped without error.
     */
    public static SafeJsonObject fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        Set<String> keys = bundle.keySet();
        SafeJsonObject ret = new SafeJsonObject();
        for (String key : keys) {
            Object value = bundle.get(key);
            ret.putSafe(value, key);
        }

        return ret;
    }

    /**
     * Null text gives an empty object, but malformed text gives null, so callers must handle both
     * outcomes.
     */
    public static SafeJsonObject fromJsonString(String text) {
        if (text != null) {
            try {
                return new SafeJsonObject(text);

            } catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }

        return new SafeJsonObject();
    }

    public static SafeJsonObject fromSingleValue(String key, Object value) {
        SafeJsonObject dict = new SafeJsonObject();
        dict.putSafe(value, key);
        return dict;
    }

    /**
     * Values are stored unconverted; a null map value leaves its key absent, since JSONObject.put
     * removes the mapping when given null.
     */
    public static SafeJsonObject fromObjectMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        try {
            SafeJsonObject ret = new SafeJsonObject();
            for (String key : map.keySet()) {
                ret.putSafe(map.get(key), key);
            }

            return ret;

        } catch (Throwable e) {}

        return null;
    }

    /**
     * Copies by serializing to text and parsing it back, so the result shares no nested objects
     * with the argument; nested objects come back as plain JSONObject, not SafeJsonObject.
     */
    public static SafeJsonObject wrapJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            return fromJsonString(json.toString());

        } catch (Throwable e) {}
        return null;
    }

    /**
     * Behaves like fromObjectMap but for string-valued maps; a null map gives null.
     */
    public static SafeJsonObject fromStringMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }

        try {
            SafeJsonObject ret = new SafeJsonObject();
            for (String key : map.keySet()) {
                ret.putSafe(map.get(key), key);
            }

            return ret;

        } catch (Throwable e) {}

        return null;
    }

    /**
     * Converts only strings, SafeJsonObjects, NSNumbers and BaseModels; anything else, including
     * null, becomes an empty string, which toJsonString then writes as "".
     */
    static String valueToString(Object obj) {
        if (obj instanceof String) {
            return (String) obj;
        } else if (obj instanceof SafeJsonObject) {
            return ((SafeJsonObject) obj).toJsonText();

        } else if (obj instanceof NSNumber) {
            return obj.toString();
        } else if(obj instanceof BaseModel) {
            return obj.toString();
        } else {
            return "";
        }
    }


    /**
     * False for a missing key, JSON null and the literal string "null"; an empty string still
     * counts as a value.
     */
    public boolean hasValue(String field) {
        return !isNullOrNullString(readValue(field));
    }

    public boolean isEmptyJson() {
        return !keys().hasNext();
    }

    public String readText(String key) {
        return readString(key);
    }


    public ArrayList<SafeJsonObject> readObjectList(String field) {
        return readObjectArray(field);
    }

    public boolean readFlag(String field) {
        return readFlagOr(field, false);
    }

    public SafeJsonObject readObject(String field) {
        return readJsonObject(field);
    }

    public double readDouble(String field) {
        return readDoubleOr(field, 0);
    }

    /**
     * Reads as a double and then narrows it, so digits beyond float precision are lost.
     */
    public float readFloat(String field) {
        return (float) readDoubleOr(field, 0);
    }

    public int readInt(String field) {
        return readIntOr(field, 0);
    }

    public long readLong(String field) {
        return readLongOr(field, 0);
    }

    /**
     * Missing or null fields pass through toNumberValue to an NSNumber of 0, the same result as a
     * stored zero.
     */
    public NSNumber readNumber(String field) {
        try {
            return toNumberValue(readValue(field));
        } catch (Throwable e) {}

        return new NSNumber(0);
    }

    /**
     * Returns null when the key is missing, but "" when the stored value is empty or the text
     * "null"; see readStringOr.
     */
    public String readString(String field) {
        return readStringOr(field, null);
    }

    public Object readRaw(String key) {
        return readValue(key);
    }

    /**
     * Keys holding JSON null or the string "null" stay in place, because hasValue reports them as
     * absent.
     */
    public void removeIfPresent(String key) {
        if (hasValue(key)) {
            super.remove(key);
        }
    }

    public void putIfNotNull(Object value, String field) {
        if (value != null) {
            putSafe(value, field);
        }
    }

    /**
     * Splits the path into name and parent folder and passes them to writeFile in folder-then-name
     * order, the reverse of loadFromStore's name-then-folder parameters.
     */
    public void saveToPath(String filePath) {
        String fileName = AppHelper.getFileNameFromPath(filePath);
        String fileParentFolderPath = AppHelper.getParentFolderPath(filePath);

        writeFile(fileParentFolderPath, fileName);
    }
    public void writeFile(String fileFolder, String fileName) {
        // Writes the compact toString text, encoded with the platform default charset, as the
        // whole byte array from offset 0.
        byte[] content = toString().getBytes();
        int offset = 0, length = content.length;
        FileUtils.writeFile(content, offset, length, fileFolder, fileName);
    }

    /**
     * Exceptions from put, for example for a NaN or infinite double, are swallowed, so the key is
     * simply not written; a null value removes the key.
     */
    public void putSafe(Object value, String key) {
        try {
            put(key, value);
        } catch (Throwable e) {}
    }

    /**
     * A null list stores an empty JSONArray instead of leaving the key absent.
     */
    public void putStringList(ArrayList<String> list, String field) {
        try {
            JSONArray listResult = new JSONArray();
            if (list != null) {
                for (String v : list) {
                    listResult.put(v);
                }
            }

            put(field, listResult);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void putBoolean(boolean value, String key) {
        try {
            put(key, Boolean.valueOf(value));
        } catch (Throwable e) {}
    }

    public void putDouble(double value, String key) {
        try {
            put(key, Double.valueOf(value));
        } catch (Throwable e) {}
    }

    public void putInt(int value, String key) {
        try {
            put(key, Integer.valueOf(value));
        } catch (Throwable e) {}
    }

    /**
     * Same behavior as putSafe, but with the key first in the argument order.
     */
    public void putValue(String key, Object value) {
        try {
            put(key, value);
        } catch (Throwable e) {}
    }

    public void putLong(long value, String key) {
        try {
            put(key, Long.valueOf(value));
        } catch (Throwable e) {}
    }

    /**
     * Null text clears the key through removeIfPresent, so an existing JSON null or "null" string
     * entry is kept; any other text overwrites the key.
     */
    public void putStringOrRemove(String text, String key) {
        try {
            if (text == null) {
                removeIfPresent(key);
            } else {
                put(key, text);
            }
        } catch (Throwable e) {}
    }


    public boolean isAvailable() {
        return true;
    }


    public String toJsonText() {
        return toString();
    }

    public long readLongValue(String key) {
        // Parses the string field with AppHelper.parseGmtDateToUnix; a missing key passes null to
        // it.
        return AppHelper.parseGmtDateToUnix(readString(key));
    }

    public Object readObjectOrNull(String key) {
        return readValueOr(key, null);
    }

    /**
     * Each value object from dict is shared, not duplicated. Existing keys are overwritten, and a
     * failure midway leaves the entries copied so far in place.
     */
    public void copyFrom(SafeJsonObject dict) {
        try {
            Iterator<String> it = dict.keys();
            while (it.hasNext()) {
                String key = it.next();
                putSafe(dict.get(key), key);
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns a nested SafeJsonObject directly. A plain JSONObject or a HashMap is copied into a
     * new SafeJsonObject, so changes to the result are not written back here. Any other value is
     * read as JSON text. Missing, null and unparseable values return null.
     */
    public SafeJsonObject readJsonObject(String key) {
        try {
            Object value = readObjectOrNull(key);
            if (value != null) {
                if (value instanceof SafeJsonObject) {
                    return (SafeJsonObject) value;

                } else if (value instanceof JSONObject) {
                    return SafeJsonObject.wrapJson((JSONObject) value);
                } else if (value instanceof HashMap) {
                    return SafeJsonObject.fromObjectMap((HashMap) value);
                } else {
                    String line = readStringValue(key);
                    return SafeJsonObject.fromJsonString(line);
                }
            }

        } catch (Throwable e) {}

        return null;
    }

    public int countKeys() {
        Iterator<String> it = keys();
        int count = 0;
        while (it.hasNext()) {
            it.next();
            count++;
        }
        return count;
    }

    public String readStringValue(String key) {
        return readStringOr(key, null);
    }


    /**
     * Accepts either a real JSONArray or a string holding array text; for example, the string
     * [{"a":1}] gives a one-element list. Each element must be an object: one non-object element
     * makes getJSONObject throw and the whole call return null, as do missing and null-like
     * fields.
     */
    public ArrayList<SafeJsonObject> readObjectArray(String field) {
        try {
            if (hasValue(field)) {
                Object obj = readValue(field);
                JSONArray arrSrc;
                if (obj instanceof String) {
                    arrSrc = new JSONArray((String) obj);

                } else {
                    arrSrc = getJSONArray(field);
                }

                if (arrSrc != null) {
                    ArrayList<SafeJsonObject> res = new ArrayList<>();
                    for (int i = 0; i < arrSrc.length(); i++) {
                        JSONObject vl = arrSrc.getJSONObject(i);
                        res.add(SafeJsonObject.wrapJson(vl));
                    }
                    return res;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Non-numeric elements and booleans become 0 instead of being skipped, so the list length
     * matches the array; for example, [5, "x", true, 2.9] yields [5, 0, 0, 2].
     */
    public ArrayList<Long> readLongArray(String field) {
        try {
            ArrayList<Long> arrResult = new ArrayList<>();
            JSONArray arrSrc = getJSONArray(field);
            if (arrSrc != null) {
                for (int i = 0; i < arrSrc.length(); i++) {
                    Object o = arrSrc.get(i);
                    long value = 0;
                    if (!(o instanceof Boolean) && (o instanceof Number)) {
                        value = Long.valueOf(((Number)o).longValue());
                    }
                    arrResult.add(value);
                }
                return arrResult;
            }
        } catch (Throwable ex) {
            // getJSONArray throws when the field holds array text instead of an array, so this
            // path parses that string with the same element rules; a missing key also lands here
            // and returns null.
            Object o = readValue(field);
            if (o instanceof String) {
                String arrSrcString = (String) o;
                try {
                    JSONArray arrSrc = new JSONArray(arrSrcString);
                    ArrayList<Long> arrResult = new ArrayList<>();
                    for (int i = 0; i < arrSrc.length(); i++) {
                        Object k = arrSrc.get(i);
                        long value = 0;
                        if (!(k instanceof Boolean) && (k instanceof Number)) {
                            value = Long.valueOf(((Number)k).longValue());
                        }
                        arrResult.add(value);
                    }
                    return arrResult;
                } catch (Throwable e) {
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Tries a stored JSONArray first, then a string holding array text. Elements go through
     * getString, which turns numbers and booleans into text, so [1, true] becomes "1" and "true".
     * A missing field or unparseable text returns null.
     */
    public ArrayList<String> readStringArray(String field) {
        JSONArray arrSrc = null;
        try {
            arrSrc = getJSONArray(field);

        } catch (JSONException e) {}

        if (arrSrc == null) {
            try {
                String problemMessage = getString(field);
                arrSrc = new JSONArray(problemMessage);

            } catch (JSONException e) {}
        }

        if (arrSrc != null) {
            try {
                ArrayList<String> result = new ArrayList<>();
                for (int i = 0; i < arrSrc.length(); i++) {
                    result.add(arrSrc.getString(i));
                }
                return result;

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * JSON null values map to Java null entries, and nested JSONObject or JSONArray values are
     * stored as-is, not converted to maps.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> output = new HashMap<>();
        Iterator<String> it = keys();
        while (it.hasNext()) {
            String key = it.next();
            output.put(key, readValue(key));
        }

        return output;
    }


    /**
     * Returns null for both a missing key and JSONObject.NULL, so callers cannot tell them apart;
     * a stored "null" string is returned as that string.
     */
    public Object readValue(String key) {
        if (has(key)) {
            try {
                if (!isNull(key)) {
                    return get(key);
                }

            } catch (Throwable e) {}
        }
        return null;
    }

    public Object readValueOr(String key, Object value) {
        Object tmp = readValue(key);
        return tmp != null ? tmp : value;
    }

    /**
     * A Number counts as true only when its int value is 1: 2 gives false, and 1.7 gives true
     * because intValue truncates. Strings accept true, false, yes and no in any case; any other
     * string is true only if it is "1", and never falls back to the default. Only missing, null
     * and other types return defValue.
     */
    public boolean readFlagOr(String field, boolean defValue) {
        try {
            Object v = readValue(field);
            if (v instanceof Boolean) {
                return ((Boolean) v).booleanValue();

            } else if (v instanceof Number) {
                return ((Number) v).intValue() == 1;

            } else if (v instanceof String) {
                String s = (String) v;
                if (s.equalsIgnoreCase("true")) {
                    return true;
                } else if (s.equalsIgnoreCase("false")) {
                    return false;
                } else if (s.equalsIgnoreCase("yes")) {
                    return true;
                } else if (s.equalsIgnoreCase("no")) {
                    return false;
                } else {
                    return s.equalsIgnoreCase("1");
                }
            }

        } catch (Throwable e) {}

        return defValue;
    }

    /**
     * Numbers use getDouble. Any other present value, such as "3.5", is read as text and parsed
     * with AppHelper.parseFloatSafe at float precision. Missing and null-like fields return
     * defValue.
     */
    public double readDoubleOr(String field, double defValue) {
        try {
            if (hasValue(field)) {
                Object obj = readValue(field);
                if (obj instanceof Number) {
                    return getDouble(field);
                } else {
                    return AppHelper.parseFloatSafe(readString(field));
                }
            }

        } catch (Throwable e) {}

        return defValue;
    }

    /**
     * Numbers go through getInt, which truncates (3.9 gives 3); strings use parseIntSafe. When no
     * value is present, getInt is still tried, and it fails on a missing, null or "null" field,
     * which leads to defValue.
     */
    public int readIntOr(String field, int defValue) {
        try {
            if (hasValue(field)) {
                Object obj = readValue(field);
                if (obj instanceof Number) {
                    return getInt(field);
                } else {
                    return AppHelper.parseIntSafe(readString(field));
                }
            } else {
                return getInt(field);
            }
        } catch (Throwable e) {}

        return defValue;
    }

    /**
     * Numbers use getLong, which truncates fractions; strings use parseLongSafe, and missing or
     * null-like fields give defValue.
     */
    public long readLongOr(String field, long defValue) {
        try {
            if (hasValue(field)) {
                Object obj = readValue(field);
                if (obj instanceof Number) {
                    return getLong(field);
                } else {
                    return AppHelper.parseLongSafe(readString(field));
                }
            }

        } catch (Throwable e) {}

        return defValue;
    }

    /**
     * getString turns any stored value into text and throws for a missing key, which returns
     * defValue. An empty string or the text "null" becomes "", so a present-but-empty field
     * differs from a missing one.
     */
    public String readStringOr(String field, String defValue) {
        try {
            String value = getString(field);
            if (value == null) {
                value = defValue;
            }
            return (value == null || value.length() != 0 && !value.equals("null")) ? value : "";

        } catch (Throwable ex) {}
        return defValue;
    }

    /**
     * Unlike readStringOr, empty and "null" values fall back to defValue instead of "". For
     * example, readNonEmptyString("k", "x") gives "x" both for a missing k and for a k holding "".
     */
    public String readNonEmptyString(String field, String defValue) {
        String value = defValue;
        try {
            value = getString(field);
            if (value == null) {
                value = defValue;
            }
            if (value != null) {
                if (value.length() == 0) {
                    return defValue;
                } else if (value.equals("null")) {
                    return defValue;
                }
            }

        } catch (Throwable ex) {}
        return value;
    }



    /**
     * Parses src as JSON object text and throws JSONException for malformed input, instead of
     * catching it like the static helpers.
     */
    public SafeJsonObject(String src) throws JSONException {
        super(src);
    }

    /**
     * Copies src by serializing and reparsing it, so later changes to src are not reflected here.
     */
    public SafeJsonObject(JSONObject src) throws JSONException {
        super(src.toString());
    }

}
