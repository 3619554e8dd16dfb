/*
 * Models a fresh mock of a type: it has no operands, only the type, and as a ValueDefinition it
 * counts as making a value from nothing.
 */
package com.zalviren.tir.ast.mocks;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.values.ValueDefinition;
import com.zalviren.tir.types.ResolvedType;

/** A Mockito mock of a type, with default answers. */
public class MockExpression extends TirExpression implements ValueDefinition {
    public MockExpression(final ResolvedType type) {
        super(type);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.mock;
    }
}
