package com.zalviren.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Sanity checks on a test before it runs; a broken test is a bug, so they throw IllegalStateException. */
public final class Checks {
    private Checks() {
    }

    /** A test's statements: none null, and no node appears twice. */
    public static void validateAll(final Iterable<?> statements) {
        final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int index = 0;
        for (final Object statement : statements) {
            if (statement == null) {
                throw new IllegalStateException("Statement " + index + " is null");
            }
            if (!seen.add(statement)) {
                throw new IllegalStateException("Statement " + index + " appears twice: " + statement);
            }
            index++;
        }
    }

    /** A test's inputs: present, none null. */
    public static void validate(final Iterable<?> inputs) {
        if (inputs == null) {
            throw new IllegalStateException("The test has no inputs");
        }
        for (final Object input : inputs) {
            if (input == null) {
                throw new IllegalStateException("The test has a null input");
            }
        }
    }
}
