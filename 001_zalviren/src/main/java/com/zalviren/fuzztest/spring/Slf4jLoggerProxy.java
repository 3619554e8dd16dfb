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
    public void debug(String s1, Throwable t) {
        // debug logging is discarded
    }

    public void debug(String s1, Object... o) {
        // debug logging is discarded
    }

    public void debug(String s) {
        // debug logging is discarded
    }

    @Override
    public void trace(String s1, Throwable t) {
        // trace logging is discarded
    }

    public void trace(String s1, Object... o) {
        // trace logging is discarded
    }

    public void trace(String s) {
        // trace logging is discarded
    }

    @Override
    public void info(String s1, Throwable t) {
        logger.info(s1, t);
    }

    /**
     * The array is handed on as slf4j's argument array, so its elements fill the {} placeholders
     * and a trailing Throwable is logged as the exception.
     */
    public void info(String s1, Object... o) {
        logger.info(s1, o);
    }

    public void info(String s) {
        logger.info(s);
    }

    @Override
    public void warn(String s1, Throwable t) {
        logger.warn(s1, t);
    }

    public void warn(String s1, Object... o) {
        logger.warn(s1, o);
    }

    public void warn(String s) {
        logger.warn(s);
    }

    @Override
    public void error(String s1, Throwable t) {
        logger.error(s1, t);
    }

    public void error(String s1, Object... o) {
        logger.error(s1, o);
    }

    public void error(String s) {
        logger.error(s);
    }
}
