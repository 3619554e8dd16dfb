package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.types.ExecutableInstance;

import java.util.List;

/**
 * A suggester class, capable of providing some alternative candidates for use as arguments to
 * an {@link ExecutableInstance}
 */
public interface Suggester {
    /**
     * Suggests some {@link ExpressionArgument} instances that represent potential arguments
     * to the provided {@param invoke}.
     *
     * @param invoke the {@link ExecutableInstance} to find argument for
     * @param context the search context of the current fuzz mutation request
     * @return a list of possible {@link ExpressionArgument} candidates for the provided
     *      {@param invoke}
     */
    List<Suggestion> suggest(
            final ExecutableInstance invoke,
            final GenerationContext context
    );

    /**
     * Suggests some {@link ExpressionArgument} instances that represent potential arguments
     * to the provided {@param invoke}.
     *
     * @param invoke the {@link ExecutableInstance} to find argument for
     * @param context the search context of the current fuzz mutation request
     * @return a list of possible {@link ExpressionArgument} candidates for the provided
     *      {@param invoke}
     */
    List<LazyCandidate> suggestLazy(
            final ExecutableInstance invoke,
            final GenerationContext context
    );
}
