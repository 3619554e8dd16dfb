package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.types.ResolvedType;

import java.util.List;

/**
 * A query suggester class, capable of providing some alternative candidates for use as arguments to
 * a type.
 */
public interface QuerySuggester {
    /**
     * Suggests ranked candidates for the provided type.
     *
     * @param start base type to search for
     * @param query the search context of the current fuzz mutation request
     * @return a list of possible {@link RankedCandidate} candidates for the provided
     *      type instance
     */
    List<RankedCandidate> suggest(
            final ResolvedType start,
            final SearchQuery query
    );
}
