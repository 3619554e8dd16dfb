package com.zalviren.tir.ast.mocks;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

/** The address of a mock made by the agent; only read from files, not run. */
public class CreateMockAddress extends TirExpression {
    public CreateMockAddress(final ResolvedType type) {
        super(type);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.createMockAddress;
    }
}
