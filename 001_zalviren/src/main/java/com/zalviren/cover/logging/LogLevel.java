package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;

/** The log levels the user can choose, each mapped to logback's level. */
public enum LogLevel {
    OFF(Level.OFF),
    ERROR(Level.ERROR),
    WARN(Level.WARN),
    INFO(Level.INFO),
    DEBUG(Level.DEBUG),
    TRACE(Level.TRACE),
    ALL(Level.ALL);

    final Level level;

    LogLevel(final Level level) {
        this.level = level;
    }

    /** Case-insensitive; throws IllegalArgumentException for an unknown name. */
    public static LogLevel ofName(final String name) {
        for (final LogLevel value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown log level: " + name);
    }
}
