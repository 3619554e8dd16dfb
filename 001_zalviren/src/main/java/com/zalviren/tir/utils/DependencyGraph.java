package com.zalviren.tir.utils;

import com.zalviren.tir.ast.core.TirExpression;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The edges between a test's statements: value references and ordering dependencies. */
public final class DependencyGraph {
    private DependencyGraph() {
    }

    /**
     * Fills {@code forward} with what each statement needs (its operands and the statements it must
     * follow) and {@code reverse} with the statements that need each one.
     */
    public static void build(final List<TirExpression> statements, final Map<TirExpression, Set<TirExpression>> forward,
                             final Map<TirExpression, Set<TirExpression>> reverse) {
        ReferenceCollector.collect(statements, forward, reverse);
        for (final TirExpression e : statements) {
            for (final TirExpression dependency : e.getDependencies()) {
                forward.computeIfAbsent(e, k -> new HashSet<>()).add(dependency);
                reverse.computeIfAbsent(dependency, k -> new HashSet<>()).add(e);
            }
        }
    }
}
