/*
 * Models assigning a static field: the value is its only operand, and the field is named by
 * declaring type and name with no owner operand. It yields no value and is a pruner root.
 */
package com.zalviren.tir.ast.fields;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.TirStatement;
import com.zalviren.tir.ast.effects.EffectExpression;
import com.zalviren.tir.types.ResolvedType;
import java.util.Arrays;

/** {@code Declaring.field = value}. */
public class StaticFieldStore extends TirStatement implements EffectExpression {
    private final ResolvedType declaringType;
    private final String fieldName;

    public StaticFieldStore(final ResolvedType declaringType, final String fieldName, final TirExpression value) {
        // Passing only the value keeps it at index 0, which getValue reads.
        super(value);
        this.declaringType = declaringType;
        this.fieldName = fieldName;
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.staticFieldSet;
    }

    public ResolvedType getDeclaringType() {
        return declaringType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public TirExpression getValue() {
        return operand(0);
    }

    @Override
    protected Object keyData() {
        // As in the other field nodes, the key data is the declaring type and field name only.
        return Arrays.asList(declaringType, fieldName);
    }
}
