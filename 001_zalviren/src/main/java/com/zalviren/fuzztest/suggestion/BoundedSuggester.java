package com.zalviren.fuzztest.suggestion;

import com.zalviren.cover.util.stream.StreamUtils;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** <p>A Suggester which combines suggestions from multiple child Suggesters and limits the number of results.</p> */
public class BoundedSuggester implements QuerySuggester {
    private List<QuerySuggester> suggesters = new ArrayList<>();
    private final int limit;

    public BoundedSuggester(final int limit) {
        this.limit = limit;
    }
    /**
     * Add a suggester to the list of available suggesters.
     *
     * @param suggester the {@link QuerySuggester} to add
     */
    public final void addSuggester(final QuerySuggester suggester) {
        this.suggesters.add(suggester);
    }

    @Override
    public final List<RankedCandidate> suggest(
            final ResolvedType type,
            final SearchQuery query
    ) {
        // Sorting runs before the hash-keyed filter, so the filter meets the highest-ranked
        // candidate for each type first. The limit is applied last, so filtered-out candidates
        // never take a slot.
        return this.suggesters.stream()
                .flatMap(s -> s.suggest(type, query).stream())
                .sorted(java.util.Collections.reverseOrder())
                .filter(StreamUtils.distinctByKey(r -> r.type.hashCode()))
                .limit(this.limit)
                .collect(Collectors.toList());
    }
}
