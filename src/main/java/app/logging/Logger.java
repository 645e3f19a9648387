package app.logging;

/**
 * A log sink: the lowest level it takes, and one call per message.
 */
public interface Logger {
    LogLevel getLevel();

    void log(LogLevel level, String tag, String msg, long time);
}
