/*
 * An element read holding the array in slot 0 and the index in slot 1, read back by getArray and
 * getIndex.
 */
package com.zalviren.tir.ast.arrays;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

/** {@code array[index]}. */
public class ArrayLoad extends TirExpression {
    public ArrayLoad(final TirExpression array, final TirExpression index) {
        // The element type comes from the array's type. When that type is not an array, for
        // example an Object-typed value, the load falls back to Object.
        super(array.getType().isArray() ? array.getType().getComponentType() : ResolvedType.OBJECT, array, index);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.arrayGet;
    }

    public TirExpression getArray() {
        return operand(0);
    }

    public TirExpression getIndex() {
        return operand(1);
    }
}
