package com.zalviren.tir.ast.observers;

/** Role: a call made to observe state after the act call; a root for the pruner. */
public interface FieldObserver {
}
