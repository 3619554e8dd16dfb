/*
 * Unchecked exception for fuzzing failures, carrying a message and optionally the underlying
 * cause.
 */
package com.zalviren.fuzztest.generator;

public final class FuzzException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FuzzException(final String message) {
        super(message);
    }
    public FuzzException(final String message, final Throwable t) {
        super(message, t);
    }
}
