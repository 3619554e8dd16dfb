/*
 * Models reading a static field: it has no operands, and its type is looked up from the declaring
 * type by field name when the node is built.
 */
package com.zalviren.tir.ast.fields;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;
import java.util.Arrays;

/** {@code Declaring.field}. */
public class StaticFieldLoad extends TirExpression {
    private final ResolvedType declaringType;
    private final String fieldName;

    public StaticFieldLoad(final ResolvedType declaringType, final String fieldName) {
        // The type is needed before super runs, when no instance method may be called, so a static
        // helper computes it.
        super(fieldType(declaringType, fieldName));
        this.declaringType = declaringType;
        this.fieldName = fieldName;
    }

    private static ResolvedType fieldType(final ResolvedType declaringType, final String fieldName) {
        final ResolvedType type = declaringType.typeOfFieldNamed(fieldName);
        // If the declaring type reports no such field, the node is typed as Object; for example,
        // an unknown name gives ResolvedType.OBJECT rather than null.
        return type == null ? ResolvedType.OBJECT : type;
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.staticFieldGet;
    }

    public ResolvedType getDeclaringType() {
        return declaringType;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public boolean isStatic() {
        return true;
    }

    @Override
    protected Object keyData() {
        return Arrays.asList(declaringType, fieldName);
    }
}
