/*
 * Allocation of a default-filled array whose length comes from the expression in slot 0. Unlike
 * ArrayExpression, it supplies no elements and is not a ValueDefinition.
 */
package com.zalviren.tir.ast.arrays;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

/** {@code new T[size]}; the node's type is the array type. */
public class NewEmptyArray extends TirExpression {
    public NewEmptyArray(final ResolvedType arrayType, final TirExpression size) {
        super(arrayType, size);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.newEmptyArray;
    }

    public TirExpression getSize() {
        return operand(0);
    }
}
