package com.zalviren.fuzztest;

import com.zalviren.fuzztest.suggestion.QuerySuggester;
import com.zalviren.fuzztest.suggestion.RankedCandidate;
import com.zalviren.fuzztest.suggestion.SearchQuery;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests the type itself, or, for an unbounded (expandable) type, an Integer at the given rank
 * and the default type one rank lower.
 */
public class DefaultSuggester implements QuerySuggester {

    private final int rank;

    public DefaultSuggester(int rank) {
        this.rank = rank;
    }

    @Override
    public List<RankedCandidate> suggest(ResolvedType typeSpec, SearchQuery query) {
        List<RankedCandidate> candidates = new ArrayList<>();
        if (typeSpec.isUnbounded()) {
            candidates.add(new RankedCandidate(ResolvedType.of(Integer.class), rank, this));
            candidates.add(new RankedCandidate(ResolvedType.DEFAULT, rank - 1, this));
        } else {
            candidates.add(new RankedCandidate(typeSpec, rank, this));
        }
        return candidates;
    }
}
