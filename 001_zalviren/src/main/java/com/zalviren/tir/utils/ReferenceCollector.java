package com.zalviren.tir.utils;

import com.zalviren.tir.ast.core.TirExpression;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Who uses whose value among a test's statements. */
public final class ReferenceCollector {
    private ReferenceCollector() {
    }

    /**
     * Adds, for every statement, its operands to {@code operands} (when not null) and the statement
     * to the {@code users} of each of its operands. Ordering-only dependencies are not references.
     */
    public static void collect(final List<TirExpression> statements,
                               final Map<TirExpression, Set<TirExpression>> operands,
                               final Map<TirExpression, Set<TirExpression>> users) {
        for (final TirExpression e : statements) {
            for (final TirExpression operand : e.getOperands()) {
                if (operands != null) {
                    operands.computeIfAbsent(e, k -> new HashSet<>()).add(operand);
                }
                users.computeIfAbsent(operand, k -> new HashSet<>()).add(e);
            }
        }
    }
}
