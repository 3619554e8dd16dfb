/*
 * Holds either a computed value or an ErrorInfo with the other field null. Check error, because a
 * successful value may itself be null.
 */
package com.zalviren.fuzztest.errors;

public final class Result<ReturnType> {
    public final ReturnType value;
    public final ErrorInfo error;

    public Result(final ErrorInfo error) {
        this.value = null;
        this.error = error;
    }

    public Result(final ReturnType value) {
        this.value = value;
        this.error = null;
    }
}
