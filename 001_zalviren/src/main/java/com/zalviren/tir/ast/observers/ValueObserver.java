package com.zalviren.tir.ast.observers;

/** Role: a statement that checks a value (an assertion); a root for the pruner. */
public interface ValueObserver {
}
