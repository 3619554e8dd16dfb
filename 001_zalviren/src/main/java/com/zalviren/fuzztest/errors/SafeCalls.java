package com.zalviren.fuzztest.errors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import com.zalviren.cover.logging.LogFactory;
import org.slf4j.Logger;

public class SafeCalls {
    private static final Logger LOG = LogFactory.getLogger(SafeCalls.class);

    /**
     * This a wrapper for exception oriented API.
     *
     * Return a default value if a computation fails.
     *
     * @param callable a callable
     * @param defaultValue some default value.
     * @param <ReturnType> of the computation
     * @return the computation's result or a default value if fails
     */
    public static <ReturnType> ReturnType callOrDefault(
            final Callable<ReturnType> callable, final ReturnType defaultValue) {
        try {
            return callable.call();
        } catch (final ExecutionException e) {
            final Throwable originalException = e.getCause() != null ? e.getCause() : e;
            if (originalException instanceof Error) {
                // Propagate errors
                throw (Error) originalException;
            }
        } catch (final Exception e) {
            // fall back to the default value
        }
        return defaultValue;
    }
}
