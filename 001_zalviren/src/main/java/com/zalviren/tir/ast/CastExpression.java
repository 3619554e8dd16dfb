/*
 * A cast node with its single operand in slot 0. The target type is the node's own type, which
 * enters getKey, so casts of one operand to different types keep different keys.
 */
package com.zalviren.tir.ast;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

/** {@code (T) operand}; the node's type is the target type. */
public class CastExpression extends TirExpression {
    public CastExpression(final ResolvedType type, final TirExpression operand) {
        super(type, operand);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.cast;
    }

    public TirExpression getOperand() {
        return operand(0);
    }
}
