package com.zalviren.tir;

/** A test file that does not follow the test representation's schema. */
public class InvalidTirException extends TirException {
    public InvalidTirException(final String message) {
        super(message);
    }
}
