/*
 * Pairs an expression argument with a rank and the DepthSuggester that produced it. Equality and
 * hash use the expression's isEquivalent and hashValue rather than identity, so equivalent
 * expressions from different suggesters collapse under distinct(), while ordering uses rank alone.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.ExpressionArgument;

import org.jetbrains.annotations.NotNull;

public final class DepthCandidate implements Comparable {
    public final ExpressionArgument candidate;
    private int rank;
    private final DepthSuggester source;

    public DepthCandidate(
        final ExpressionArgument candidate,
        int rank,
        final DepthSuggester source
    ) {
        this.candidate = candidate;
        this.rank = rank;
        this.source = source;
    }

    @Override
    public final int hashCode() { return this.candidate.hashValue(); }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        final DepthCandidate that = (DepthCandidate) other;
        return this.candidate.isEquivalent(that.candidate);
    }

    @Override
    public final String toString() {
        return candidate + " by " + source.getClass().getSimpleName();
    }

    @Override
    public final int compareTo(@NotNull Object o) {
        // Ascending by rank. DistinctSuggester reverses this so that distinct() keeps the
        // highest-ranked of equivalent candidates. Any argument that is not a DepthCandidate makes
        // the cast throw ClassCastException.
        return Integer.compare(this.rank, ((DepthCandidate) o).rank);
    }
}
