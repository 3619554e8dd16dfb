package com.zalviren.tir.utils;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.TirExpression;

/** Points uses of one node at another, in place. */
public final class ExpressionRewriter {
    private ExpressionRewriter() {
    }

    /** Every statement of the test but {@code replacement} itself now uses {@code replacement} for {@code old}. */
    public static void replace(final TestCase test, final TirExpression old, final TirExpression replacement) {
        for (final TirExpression e : test.getStatements()) {
            if (e != replacement) {
                e.replaceOperand(old, replacement);
            }
        }
    }

    /** {@code in} now uses {@code replacement} for {@code old}. */
    public static void rewrite(final TirExpression in, final TirExpression old, final TirExpression replacement) {
        in.replaceOperand(old, replacement);
    }
}
