/*
 * An array literal whose operands are exactly its elements, in order, from slot 0. It counts as a
 * ValueDefinition, and its key is kind, array type and elements, so two literals of the same type
 * over the same element nodes share a key.
 */
package com.zalviren.tir.ast.arrays;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.values.ValueDefinition;
import com.zalviren.tir.types.ResolvedType;
import java.util.List;

/** An array literal {@code new T[] {elements}}; the node's type is the array type. */
public class ArrayExpression extends TirExpression implements ValueDefinition {
    public ArrayExpression(final ResolvedType arrayType, final List<? extends TirExpression> elements) {
        super(arrayType, elements);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.newArray;
    }

    public List<TirExpression> getElements() {
        // A read-only view of the operand list from slot 0, so an empty literal gives an empty
        // list.
        return operandsFrom(0);
    }
}
