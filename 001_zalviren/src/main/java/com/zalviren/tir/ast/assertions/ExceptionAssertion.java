/*
 * A thrown-exception check over one operand, the target call in slot 0, with the expected
 * exception type held as a field.
 */
package com.zalviren.tir.ast.assertions;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;
import java.util.List;

/** The target call throws an exception of exactly the expected type. */
public class ExceptionAssertion extends Assertion {
    private final ResolvedType expectedType;

    public ExceptionAssertion(final ResolvedType expectedType, final TirExpression target) {
        // Never negated and without a message; List.of throws when the target is null.
        super(null, false, List.of(target));
        this.expectedType = expectedType;
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.assertException;
    }

    public TirExpression getTarget() {
        return operand(0);
    }

    public ResolvedType getExpectedType() {
        return expectedType;
    }

    @Override
    protected Object keyData() {
        // Replaces Assertion's key data, so two such checks differ in their key data only by
        // expected type; a message, a negation flag or a comment never counts.
        return expectedType;
    }
}
