package com.zalviren.tir;

/** A failure to build, resolve or run a part of a test in the test representation. */
public class TirException extends RuntimeException {
    public TirException(final String message) {
        super(message);
    }

    public TirException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
