package app.logging;

import android.util.Log;

/**
 * Debug log of screen and web-view events under the tag "Logger2".
 */
public class Logger2 {
    public static void log(String message) {
        Log.d("Logger2", String.valueOf(message));
    }
}
