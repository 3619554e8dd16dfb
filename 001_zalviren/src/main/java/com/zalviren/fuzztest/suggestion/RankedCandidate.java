/*
 * Pairs a resolved type with a rank and the QuerySuggester that produced it, compared by rank
 * only. It defines no equals or hashCode, so BoundedSuggester deduplicates on the type's hash code
 * instead.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.types.ResolvedType;

public final class RankedCandidate implements Comparable {

    public final ResolvedType type;
    public final int rank;
    private final QuerySuggester suggester;

    public RankedCandidate(
        final ResolvedType type,
        int rank,
        final QuerySuggester suggester
    ) {
        this.type = type;
        this.rank = rank;
        this.suggester = suggester;
    }

    @Override
    public final String toString() {
        return type + " by " + suggester.getClass().getSimpleName();
    }

    @Override
    public final int compareTo(Object o) {
        return Integer.compare(this.rank, ((RankedCandidate) o).rank);
    }
}
