/*
 * Pairs an expression argument with a score and the Suggester that produced it, ordered by
 * ascending score. Without equals or hashCode, two suggestions are equal only if they are the same
 * object.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.ExpressionArgument;

public final class Suggestion implements Comparable {

    public final ExpressionArgument candidate;
    private int score;
    private final Suggester source;

    public Suggestion(
        final ExpressionArgument candidate,
        int score,
        final Suggester source
    ) {
        this.candidate = candidate;
        this.score = score;
        this.source = source;
    }

    @Override
    public final String toString() {
        return candidate + " by " + source.getClass().getSimpleName();
    }

    @Override
    public final int compareTo(Object o) {
        return Integer.compare(this.score, ((Suggestion) o).score);
    }
}
