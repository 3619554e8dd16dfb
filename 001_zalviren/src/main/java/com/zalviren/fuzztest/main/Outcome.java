/*
 * Holds one immutable flag telling whether a test-generation run succeeded; failure and success
 * are shorthand for the constructor with false and true.
 */
package com.zalviren.fuzztest.main;

/** Represents the outcome of a test-generation run. */
@DoesNotCallUserCode
public class Outcome {
    @DoesNotCallUserCode
    public Outcome(boolean success) {
        this.success = success;
    }

    @DoesNotCallUserCode
    public static Outcome failure() {
        return new Outcome(false);
    }

    @DoesNotCallUserCode
    public static Outcome success() {
        return new Outcome(true);
    }

    @DoesNotCallUserCode
    public final boolean isSuccess() {
        return success;
    }

    private final boolean success;
}
