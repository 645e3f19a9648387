/*
 * Filters log calls by a minimum level and an optional tag set, then formats each message that
 * passes and routes it to one per-level hook. Subclasses must override the four hooks and
 * formatMessage, because the base versions throw a NullPointerException.
 */
package app.logging;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseLogger implements Logger {
    private final Set<String> allowedTags;
    private final LogLevel minLevel;

    public BaseLogger(LogLevel minLevel, List<String> allowedTags) {
        // The tags are copied into a set, so duplicates collapse; null means no tag filtering at
        // all.
        this.allowedTags = allowedTags != null ? new HashSet<>(allowedTags) : null;
        this.minLevel = minLevel;
    }

    @Override
    public LogLevel getLevel() {
        return minLevel;
    }

    @Override
    public void log(LogLevel level, String tag, String msg, long time) {
        if (isLoggable(level, tag)) {
            // Formatting happens only after the filter passes, so dropped messages are never
            // formatted.
            String message = formatMessage(level, tag, msg, time);
            switch (level) {
                case ERROR:
                    logError(tag, message);
                    break;
                case WARN:
                    logWarn(tag, message);
                    break;
                case INFO:
                    logInfo(tag, message);
                    break;
                case DEBUG:
                    logDebug(tag, message);
                    break;
                default:
                    // Any level other than the four handled here throws.
                    throw new RuntimeException("Should not reach here!");
            }
        }
    }

    // With a tag list set, debug messages pass only for the listed tags.
    protected boolean isLoggable(LogLevel level, String tag) {
        // Levels compare by enum declaration order: a level passes when it is declared no earlier
        // than minLevel, and any level declared after DEBUG skips the tag check.
        return level.ordinal() >= minLevel.ordinal() && (allowedTags == null || level.ordinal() > LogLevel.DEBUG.ordinal() || allowedTags.contains(tag));
    }

    /**
     * throw null raises a NullPointerException, so calling this without an override fails.
     */
    protected void logError(String tag, String msg) {
        throw null;
    }

    protected void logWarn(String tag, String msg) {
        throw null;
    }

    protected void logInfo(String tag, String msg) {
        throw null;
    }

    protected void logDebug(String tag, String msg) {
        throw null;
    }

    protected String formatMessage(LogLevel level, String tag, String msg, long time) {
        throw null;
    }
}
