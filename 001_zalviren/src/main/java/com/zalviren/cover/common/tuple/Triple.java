/*
 * Holds three values, any of which may be null, with equality, hashing and text built from all
 * three in order.
 */
package com.zalviren.cover.common.tuple;

import java.util.Objects;

/** Three values. */
public final class Triple<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public Triple(final A first, final B second, final C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triple<A, B, C> of(final A first, final B second, final C third) {
        return new Triple<>(first, second, third);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Triple)) {
            return false;
        }
        final Triple<?, ?, ?> other = (Triple<?, ?, ?>) o;
        // Each position is compared with Objects.equals, so nulls match nulls; a Triple never
        // equals a Pair even when their first two values agree, since the instanceof test fails.
        return Objects.equals(first, other.first) && Objects.equals(second, other.second)
                && Objects.equals(third, other.third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        // Prints as (a, b, c); null components show as null.
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
