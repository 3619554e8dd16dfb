/*
 * An instanceof assertion over one operand, the actual value in slot 0. The expected type is held
 * as a field rather than an operand, so no replaceOperand or copy mapping ever touches it.
 */
package com.zalviren.tir.ast.assertions;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;
import java.util.Arrays;
import java.util.List;

/** {@code assertInstanceOf(expectedType, actual)}. */
public class AssertInstanceOf extends Assertion {
    private final ResolvedType expectedType;

    public AssertInstanceOf(final ResolvedType expectedType, final TirExpression actual, final String message,
                            final boolean negated) {
        // List.of rejects null, so the actual expression must be present.
        super(message, negated, List.of(actual));
        this.expectedType = expectedType;
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.assertInstanceOf;
    }

    public TirExpression getActual() {
        return operand(0);
    }

    public ResolvedType getExpectedType() {
        return expectedType;
    }

    @Override
    protected Object keyData() {
        // Adds the expected type to the message and negation key, so checks of one value against
        // different types keep distinct keys.
        return Arrays.asList(super.keyData(), expectedType);
    }
}
