/*
 * Models reading an instance field as a node whose only operand is the owner object, with the
 * declaring type and field name kept beside it. The result type comes from the caller, not from
 * the field.
 */
package com.zalviren.tir.ast.fields;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.assign.FieldAssignExpression;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.objects.DependentExpression;
import com.zalviren.tir.types.ResolvedType;
import java.util.Arrays;

/** {@code owner.field}: a read of an instance field. */
public class FieldAccess extends TirExpression implements DependentExpression, FieldAssignExpression {
    private final ResolvedType declaringType;
    private final String fieldName;

    /**
     * The argument order differs from FieldWrite: here the owner comes before the field name.
     */
    public FieldAccess(final ResolvedType declaringType, final TirExpression owner, final String fieldName,
                       final ResolvedType type) {
        super(type, owner);
        this.declaringType = declaringType;
        this.fieldName = fieldName;
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.fieldGet;
    }

    @Override
    public TirExpression getOwner() {
        // The owner is operand 0, and DependentExpression exposes it as the node this read depends
        // on.
        return operand(0);
    }

    public ResolvedType getDeclaringType() {
        return declaringType;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    protected Object keyData() {
        return Arrays.asList(declaringType, fieldName);
    }
}
