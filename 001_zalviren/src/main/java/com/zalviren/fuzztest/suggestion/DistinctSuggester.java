package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>A {@link DepthSuggester} which combines child suggesters and only suggests unique candidates.</p>
 */
public final class DistinctSuggester implements DepthSuggester {
    private List<DepthSuggester> suggesters = new ArrayList<>();

    /**
     * Adds a suggester to the list of available suggesters.
     *
     * @param suggester {@link DepthSuggester} to add
     */
    public final void addSuggester(final DepthSuggester suggester) {
        this.suggesters.add(suggester);
    }

    @Override
    public final List<DepthCandidate> suggest(
            final TirExpression lambda,
            final ExecutableInstance invoke,
            final Depth depth
    ) {
        // On an ordered stream, distinct keeps the first of equal elements, so after the
        // descending sort the highest-ranked copy survives. Equality comes from DepthCandidate and
        // ignores rank, and there is no limit.
        return this.suggesters.stream()
                .flatMap(s -> s.suggest(lambda, invoke, depth).stream())
                .sorted(java.util.Collections.reverseOrder())
                .distinct()
                .collect(Collectors.toList());
    }
}
