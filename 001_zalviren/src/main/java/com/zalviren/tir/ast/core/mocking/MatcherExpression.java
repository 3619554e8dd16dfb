package com.zalviren.tir.ast.core.mocking;

/** How a mocked call matches one argument. */
public abstract class MatcherExpression {
}
