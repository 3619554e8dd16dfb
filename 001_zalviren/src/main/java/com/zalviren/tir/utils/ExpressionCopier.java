package com.zalviren.tir.utils;

import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.core.TirExpression;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Copies of values with their statements. */
public final class ExpressionCopier {
    private ExpressionCopier() {
    }

    /** How to copy; there are no choices yet. */
    public static final class Options {
    }

    /**
     * New nodes for the argument's statements, wired to each other; operands from outside the
     * argument are shared. Unless {@code keepSteps}, each copy is a new statement with its own step,
     * so the copy can stand in the same test as the original.
     */
    public static ExpressionArgument copy(final ExpressionArgument argument, final ExpressionBuilder builder,
                                          final Options options, final boolean keepSteps) {
        final Map<TirExpression, TirExpression> copies = new IdentityHashMap<>();
        final List<TirExpression> statements = new ArrayList<>();
        for (final TirExpression e : argument.getStatements()) {
            final TirExpression copy = keepSteps ? e.copy(copies) : e.fresh(copies);
            copies.put(e, copy);
            statements.add(copy);
        }
        final TirExpression value = argument.getExpression();
        return new ExpressionArgument(statements, copies.getOrDefault(value, value));
    }
}
