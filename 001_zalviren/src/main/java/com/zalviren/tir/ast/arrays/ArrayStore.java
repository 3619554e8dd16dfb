/*
 * An element write built as a TirStatement and marked as an EffectExpression. It holds array,
 * index and value in slots 0, 1 and 2, and the three getters read those fixed slots. Passing the
 * arguments in another order would make getArray, getIndex and getValue return the wrong parts.
 */
package com.zalviren.tir.ast.arrays;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.TirStatement;
import com.zalviren.tir.ast.effects.EffectExpression;

/** {@code array[index] = value}. */
public class ArrayStore extends TirStatement implements EffectExpression {
    public ArrayStore(final TirExpression array, final TirExpression index, final TirExpression value) {
        super(array, index, value);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.arraySet;
    }

    public TirExpression getArray() {
        return operand(0);
    }

    public TirExpression getIndex() {
        return operand(1);
    }

    public TirExpression getValue() {
        return operand(2);
    }
}
