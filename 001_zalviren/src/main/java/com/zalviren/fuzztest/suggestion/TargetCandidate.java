/*
 * Pairs an expression argument with a rank and the TargetSuggester that produced it.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.ExpressionArgument;

public final class TargetCandidate implements Comparable {

    public final ExpressionArgument candidate;
    public final int rank;
    private final TargetSuggester source;

    public TargetCandidate(
        final ExpressionArgument candidate,
        int rank,
        final TargetSuggester source
    ) {
        this.candidate = candidate;
        this.rank = rank;
        this.source = source;
    }

    @Override
    public final String toString() {
        return candidate + " by " + source.getClass().getSimpleName();
    }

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
        final TargetCandidate that = (TargetCandidate) other;
        // Expression equivalence, matched by hashCode through hashValue, lets
        // LimitedDistinctSuggester's distinct() drop repeats. Because that suggester sorts by
        // descending rank first, the kept copy is the highest-ranked, and its limit counts only
        // distinct candidates.
        return this.candidate.isEquivalent(that.candidate);
    }

    @Override
    public final int hashCode() {
        return this.candidate.hashValue();
    }

    @Override
    public final int compareTo(Object o) {
        // Ascending by rank; an argument of another type makes the cast throw ClassCastException.
        return Integer.compare(rank, ((TargetCandidate) o).rank);
    }
}
