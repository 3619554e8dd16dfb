package com.zalviren.tir.ast.core;

/** Role: a node that changes state outside the values (a mock setup); a root for the pruner. */
public interface SideEffectExpression {
}
