/*
 * A length read whose type is fixed to int, whatever the source's type. The array expression is
 * its one operand, in slot 0.
 */
package com.zalviren.tir.ast.arrays;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

/** {@code source.length}. */
public class ArrayLength extends TirExpression {
    public ArrayLength(final TirExpression source) {
        super(ResolvedType.of(int.class), source);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.arrayLength;
    }

    public TirExpression getSource() {
        return operand(0);
    }
}
