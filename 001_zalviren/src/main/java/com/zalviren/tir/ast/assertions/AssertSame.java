package com.zalviren.tir.ast.assertions;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.BinaryExpression;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import java.util.Arrays;

/** {@code assertSame(expected, actual)}: the same object. */
public class AssertSame extends Assertion implements BinaryExpression {
    public AssertSame(final TirExpression expected, final TirExpression actual, final String message, final boolean negated) {
        super(message, negated, Arrays.asList(expected, actual));
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.assertSame;
    }

    @Override
    public TirExpression getExpected() {
        return operand(0);
    }

    @Override
    public TirExpression getActual() {
        return operand(1);
    }
}
