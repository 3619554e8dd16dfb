/*
 * Wraps a single int depth value set only through the builder; the built Depth exposes it through
 * getValue and has no method that changes it.
 */
package com.zalviren.fuzztest.suggestion;

public final class Depth {
    private int value;

    public static Depth.Builder builder(int value) {
        return new Depth.Builder(value);
    }

    private Depth(boolean flag, int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class Builder {
        private final int value;

        private Builder(int value) {
            this.value = value;
        }

        public final Depth build() {
            return new Depth(false, value);
        }
    }
}
