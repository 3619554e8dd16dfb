package com.zalviren.tir.ast;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.types.ResolvedType;

/** A null without a declared type (a placeholder a backend may replace, e.g. by a bean). */
public class NullValue extends Literal {
    public NullValue() {
        super(ResolvedType.OBJECT);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.nullValue;
    }

    @Override
    public boolean isNull() {
        return true;
    }
}
