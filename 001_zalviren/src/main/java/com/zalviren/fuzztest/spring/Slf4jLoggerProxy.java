package com.zalviren.fuzztest.spring;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.shared.proxy.LoggerProxy;

import org.slf4j.Logger;

/**
 * This is an implementation of {@link LoggerProxy} that delegates to an actual
 * slf4j Logger. Debug and trace messages are discarded.
 *
 */
@SuppressWarnings("SlowSlf4jAPIUsage")
public final class Slf4jLoggerProxy implements LoggerProxy {
    /**
     * Resolved once at construction; only info, warn and error calls ever reach it.
     */
    private Logger logger;

    private Slf4jLoggerProxy(Class<?> clz) {
        this.logger = LogFactory.getLogger(clz);
    }

    public static LoggerProxy create(Class<?> clz) {
        return new Slf4jLoggerProxy(clz);
    }

    /**
     * Debug and trace calls return without touching the logger, so they print nothing whatever
     * level slf4j is set to.
     */
    @Override
    public void debug(String message, Throwable t) {
        // debug logging is discarded
    }

    public void debug(String message, Object... args) {
        // debug logging is discarded
    }

    public void debug(String message) {
        // debug logging is discarded
    }

    @Override
    public void trace(String message, Throwable t) {
        // trace logging is discarded
    }

    public void trace(String message, Object... args) {
        // trace logging is discarded
    }

    public void trace(String message) {
        // trace logging is discarded
    }

    @Override
    public void info(String message, Throwable t) {
        logger.info(message, t);
    }

    /**
     * The array is handed on as slf4j's argument array, so its elements fill the {} placeholders
     * and a trailing Throwable is logged as the exception.
     */
    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    public void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message, Throwable t) {
        logger.error(message, t);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }

    public void error(String message) {
        logger.error(message);
    }
}
