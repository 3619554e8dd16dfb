package com.zalviren.tir.ast.core;

/** Role: a node that returns the test's result; the pruner keeps it as a root. */
public interface ReturnExpression {
}
