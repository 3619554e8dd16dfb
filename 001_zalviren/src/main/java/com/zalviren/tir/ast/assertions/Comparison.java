package com.zalviren.tir.ast.assertions;

import com.zalviren.tir.ast.core.BinaryExpression;
import com.zalviren.tir.ast.core.TirExpression;
import java.util.Arrays;

/** An assertion that compares an expected value (its first operand) with an actual one. */
public abstract class Comparison extends Assertion implements BinaryExpression {
    protected Comparison(final TirExpression expected, final TirExpression actual, final String message, final boolean negated) {
        super(message, negated, Arrays.asList(expected, actual));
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
