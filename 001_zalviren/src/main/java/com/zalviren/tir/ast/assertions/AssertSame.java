/*
 * An identity assertion with expected in slot 0 and actual in slot 1. Its kind, assertSame, keeps
 * its key apart from an AssertEquals over the same operands, message and flag.
 */
package com.zalviren.tir.ast.assertions;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;

/** {@code assertSame(expected, actual)}: the same object. */
public class AssertSame extends Comparison {
    public AssertSame(final TirExpression expected, final TirExpression actual, final String message, final boolean negated) {
        super(expected, actual, message, negated);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.assertSame;
    }
}
