/*
 * Holds two values under three sets of field names (first/second, left/right, key/value) that
 * alias the same pair; equality, hashing and text use only first and second.
 */
package com.zalviren.cover.common.tuple;

import java.util.Objects;

/**
 * Two values. Callers read them as first/second, left/right or key/value: the three spellings
 * hold the same two values.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;
    public final A left;
    public final B right;
    public final A key;
    public final B value;

    /**
     * The aliases are final and set only here, so left and key always equal first, and right and
     * value always equal second.
     */
    public Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
        this.left = first;
        this.right = second;
        this.key = first;
        this.value = second;
    }

    public static <A, B> Pair<A, B> of(final A first, final B second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(final Object o) {
        // Any Pair matches, whatever its type arguments or subclass; components are compared with
        // Objects.equals, so two nulls in the same place are equal.
        if (!(o instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
