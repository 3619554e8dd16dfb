package com.zalviren.tir.ast.mocks;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

/** A recorded null that was never abstracted into a value; only read from files, not run. */
public class UnabstractedNull extends TirExpression {
    public UnabstractedNull(final ResolvedType type) {
        super(type);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.unabstractedNull;
    }
}
