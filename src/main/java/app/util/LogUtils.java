/*
 * Holds debug logging helpers; logFields prints an object's own declared fields through
 * reflection, at the Log.wtf level.
 */
package app.util;

import android.util.Log;

import java.lang.reflect.Field;

public class LogUtils {
    /**
     * Builds text such as Point{x='1', y='null'}. Only fields declared on the runtime class are
     * included, not inherited ones. Each is made accessible so private fields show, and a null
     * value is printed as the word null.
     */
    public static void logFields(String tag, Object object) {
        Field[] fields = object.getClass().getDeclaredFields();

        StringBuilder sb = new StringBuilder();
        sb.append(object.getClass().getSimpleName());
        sb.append('{');

        boolean first = true;
        for (Field field : fields) {
            if (!first) {
                sb.append(", ");
            }
            field.setAccessible(true);
            try {
                Object value = field.get(object);
                String strValue = value == null ? "null" : value.toString();
                sb.append(field.getName());
                sb.append('=');
                sb.append('\'');
                sb.append(strValue);
                sb.append('\'');
            } catch (IllegalAccessException ignored) {
            }
            first = false;
        }
        sb.append('}');
        Log.wtf(tag, sb.toString());
    }

    public static void captureStackTrace() {
        // Creates the current stack trace and drops it; nothing is returned or logged.
        new Throwable().fillInStackTrace().getStackTrace();
    }

    public static void debugLog(String tag, Object... data) {
    }
}
