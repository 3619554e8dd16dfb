package com.zalviren.tir.ast.core.mocking;

import com.zalviren.tir.types.ResolvedType;

/** Matches any argument of a type. */
public class TypeArgMatcher extends MatcherExpression {
    public final ResolvedType type;

    public TypeArgMatcher(final ResolvedType type) {
        this.type = type;
    }
}
