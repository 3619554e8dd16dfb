/*
 * Models assigning an instance field: operand 0 is the owner and operand 1 the value. As a
 * TirStatement it has no value of its own, and as an EffectExpression it is a pruner root.
 */
package com.zalviren.tir.ast.fields;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.TirStatement;
import com.zalviren.tir.ast.effects.EffectExpression;
import com.zalviren.tir.types.ResolvedType;
import java.util.Arrays;

/** {@code owner.field = value}. */
public class FieldWrite extends TirStatement implements EffectExpression {
    private final ResolvedType declaringType;
    private final String fieldName;

    public FieldWrite(final ResolvedType declaringType, final String fieldName, final TirExpression owner,
                      final TirExpression value) {
        // This order fixes the indexes that getOwner and getValue read; swapping the two arguments
        // swaps what they return.
        super(owner, value);
        this.declaringType = declaringType;
        this.fieldName = fieldName;
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.fieldSet;
    }

    public TirExpression getOwner() {
        return operand(0);
    }

    public TirExpression getValue() {
        return operand(1);
    }

    public ResolvedType getDeclaringType() {
        return declaringType;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    protected Object keyData() {
        // The key data names only the field, not the owner or value operands.
        return Arrays.asList(declaringType, fieldName);
    }
}
