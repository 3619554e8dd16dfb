/*
 * An equality assertion with expected in slot 0 and actual in slot 1. The negated flag turns it
 * into a not-equal check, and its key includes the message, where a null message becomes the
 * string null.
 */
package com.zalviren.tir.ast.assertions;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;

/** {@code assertEquals(expected, actual)}. */
public class AssertEquals extends Comparison {
    public AssertEquals(final TirExpression expected, final TirExpression actual, final String message, final boolean negated) {
        super(expected, actual, message, negated);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.assertEquals;
    }
}
