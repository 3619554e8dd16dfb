package com.zalviren.cover.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A thin facade over slf4j, with logback as its backend. */
public final class LogFactory {

    private LogFactory() {
    }

    public static Logger getLogger(final Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    public static Logger getLog(final String name) {
        return LoggerFactory.getLogger(name);
    }

    /** Creates the class's logger ahead of its first use. */
    public static void register(final Class<?> clazz) {
        getLogger(clazz);
    }

    /** Sets the root level; ignored when the slf4j binding is not logback. */
    public static void setLevel(final LogLevel level) {
        final Logger root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        if (root instanceof ch.qos.logback.classic.Logger) {
            ((ch.qos.logback.classic.Logger) root).setLevel(level.level);
        }
    }
}
