/*
 * Writes each message that passes BaseLogger's filter to Android's Log at the matching priority,
 * with the text left unformatted.
 */
package app.logging;

import android.util.Log;

import java.util.List;

public class AndroidLogger extends BaseLogger {
    public AndroidLogger(LogLevel level, List<String> tags) {
        super(level, tags);
    }

    @Override
    protected void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    protected void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    protected void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    protected void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    protected String formatMessage(LogLevel level, String tag, String msg, long time) {
        // The text is passed through as is; the level, tag and time are not added, because Log
        // already records the tag and priority.
        return msg;
    }
}
