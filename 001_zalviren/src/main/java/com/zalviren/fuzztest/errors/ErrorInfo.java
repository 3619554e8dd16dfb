package com.zalviren.fuzztest.errors;

/**
 * An error with a code, a message, details and a hint for the user. It is unchecked: callers
 * throw it, catch it and rethrow it, and ErrorReport stores it per method.
 */
public class ErrorInfo extends RuntimeException {
    public final String code;
    public final String message;
    public final String details;
    public final String hint;

    public ErrorInfo(final String code, final String message, final String details,
            final String hint) {
        this(code, message, details, hint, null);
    }

    public ErrorInfo(final String code, final String message, final String details,
            final String hint, final Throwable cause) {
        super(message, cause);
        this.code = code;
        this.message = message;
        this.details = details;
        this.hint = hint;
    }
}
