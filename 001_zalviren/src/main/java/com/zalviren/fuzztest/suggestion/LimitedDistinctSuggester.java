package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** <p>A Suggester which combines suggestions from multiple child Suggesters.</p> */
public final class LimitedDistinctSuggester implements TargetSuggester {
    private List<TargetSuggester> suggesters = new ArrayList<>();
    private final int limit;

    public LimitedDistinctSuggester(final int limit) {
        this.limit = limit;
    }

    /**
     * Add a suggester to the list of available suggesters.
     *
     * @param suggester the {@link TargetSuggester} to add
     */
    public final void addSuggester(final TargetSuggester suggester) {
        this.suggesters.add(suggester);
    }

    @Override
    public final List<TargetCandidate> suggest(
            final ResolvedType type,
            final TargetInfo info
    ) {
        // The order is sort, then dedupe, then limit. Duplicates are removed before counting, so
        // up to limit distinct candidates come back, highest rank first. A negative limit makes
        // Stream.limit throw.
        return this.suggesters.stream()
                .flatMap(s -> s.suggest(type, info).stream())
                .sorted(java.util.Collections.reverseOrder())
                .distinct()
                .limit(this.limit)
                .collect(Collectors.toList());
    }
}
