package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.types.ResolvedType;

public final class RankedCandidate implements Comparable {

    public final ResolvedType state;
    public final int rank;
    private final QuerySuggester suggester;

    public RankedCandidate(
        final ResolvedType state,
        int rank,
        final QuerySuggester suggester
    ) {
        this.state = state;
        this.rank = rank;
        this.suggester = suggester;
    }

    @Override
    public final String toString() {
        return state + " by " + suggester.getClass().getSimpleName();
    }

    /**
     * Ordering uses rank alone, while equals stays identity-based. Comparing with a
     * non-RankedCandidate throws ClassCastException.
     */
    @Override
    public final int compareTo(Object o) {
        return Integer.compare(this.rank, ((RankedCandidate) o).rank);
    }
}
