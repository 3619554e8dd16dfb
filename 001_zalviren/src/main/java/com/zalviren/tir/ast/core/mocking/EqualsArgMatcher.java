package com.zalviren.tir.ast.core.mocking;

import com.zalviren.tir.ast.core.TirExpression;

/** Matches an argument equal to a value. */
public class EqualsArgMatcher extends MatcherExpression {
    public final TirExpression argument;

    public EqualsArgMatcher(final TirExpression argument) {
        this.argument = argument;
    }
}
