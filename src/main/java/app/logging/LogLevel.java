package app.logging;

/**
 * Log levels in order of severity; a higher ordinal is more severe (BaseLogger.isLoggable).
 */
public enum LogLevel {
    DEBUG, INFO, WARN, ERROR
}
