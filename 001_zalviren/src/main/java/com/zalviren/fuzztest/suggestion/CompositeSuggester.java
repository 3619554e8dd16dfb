/*
 * Fans one argument-suggestion request out to each added child Suggester and concatenates their
 * lists, for eager suggestions and lazy candidates alike. Children are asked in the order they
 * were added, with no sorting or deduplication. Both methods first spend one unit of depth from
 * the shared GenerationContext, which bounds nested suggestion calls.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/** <p>A Suggester which combines suggestions from multiple child Suggesters.</p> */
public class CompositeSuggester implements Suggester {
    private final List<Suggester> suggesters = new ArrayList<>();

    private static final Logger log = LogFactory.getLogger(CompositeSuggester.class);

    /**
     * Add a suggester to the list of available suggesters.
     *
     * @param suggester the {@link Suggester} to add
     */
    public final void addSuggester(Suggester suggester) {
        this.suggesters.add(suggester);
    }

    @Override
    public final List<Suggestion> suggest(
            ExecutableInstance invoke,
            GenerationContext context
    ) {
        // The decrement stays in the context and is never undone. Example: a context at depth 1
        // goes to 0 here and continues; the next call on it gets -1 and returns an empty list
        // without asking any child.
        if (context.decrementDepth() < 0) {
            return Collections.emptyList();
        }
        final ArrayList<Suggestion> result = new ArrayList<>();
        this.suggesters.stream()
                .map(s -> s.suggest(invoke, context))
                .forEachOrdered(result::addAll);
        return result;
    }

    @Override
    public final List<LazyCandidate> suggestLazy(
            final ExecutableInstance invoke,
            final GenerationContext context
    ) {
        // Draws on the same counter as suggest, so eager and lazy calls share one budget.
        if (context.decrementDepth() < 0) {
            return Collections.emptyList();
        }
        final ArrayList<LazyCandidate> result = new ArrayList<>();
        this.suggesters.stream()
                .map(s -> s.suggestLazy(invoke, context))
                .forEachOrdered(result::addAll);
        return result;
    }
}
