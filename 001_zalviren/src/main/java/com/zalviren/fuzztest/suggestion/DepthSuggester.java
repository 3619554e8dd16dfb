package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.List;

/**
 * A suggester class, capable of providing some alternative candidates for use as arguments to
 * an {@link ExecutableInstance}
 */
public interface DepthSuggester {
    /**
     * Suggests some {@link ExpressionArgument} instances that represent potential arguments
     * to the provided {@param invoke}.
     *
     * @param depth   the depth of the current search
     * @param invoke the {@link ExecutableInstance} to find argument for
     * @return a list of possible {@link ExpressionArgument} candidates for the provided
     * {@param invoke}
     */
    List<DepthCandidate> suggest(
            final TirExpression lambda,
            final ExecutableInstance invoke,
            final Depth depth
    );
}
