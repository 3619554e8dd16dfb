package com.zalviren.tir.ast;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.types.ResolvedType;

import java.util.Arrays;
import java.util.Map;

/**
 * A constant of any type: a String, a primitive or boxed value, an enum constant (or its name),
 * null, or a placeholder that stands for "some value of the type" filled in by the backend.
 */
public class StringConstant extends Literal {
    private final Object value;
    private final boolean placeholder;

    public StringConstant(final ResolvedType type, final Object value) {
        this(type, value, false);
    }

    public StringConstant(final ResolvedType type, final Object value, final boolean placeholder) {
        super(type);
        this.value = value;
        this.placeholder = placeholder;
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.constant;
    }

    public Object getValue() {
        return value;
    }

    /** The enum constant of an enum-typed constant, held either as the constant or by name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object getEnumConstant() {
        if (value == null || value instanceof Enum) {
            return value;
        }
        Class enumClass = getType().toClass();
        while (!enumClass.isEnum()) {
            enumClass = enumClass.getSuperclass();
        }
        return Enum.valueOf(enumClass, value.toString());
    }

    /** Made by {@code ExpressionBuilder.typeReference}: the backend supplies the value. */
    public boolean isPlaceholder() {
        return placeholder;
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    /** Null or the empty string. */
    public boolean isEmpty() {
        return value == null || "".equals(value);
    }

    /** The same constant as a new statement. */
    public StringConstant copy() {
        return (StringConstant) fresh(Map.of());
    }

    @Override
    protected Object keyData() {
        return Arrays.asList(value, placeholder);
    }
}
