package com.zalviren.tir.utils;

import com.zalviren.tir.types.ResolvedType;

import org.apache.commons.lang3.ClassUtils;

/** Conversions between types. */
public final class TypeUtils {
    private TypeUtils() {
    }

    /** The primitive type of a boxed type; any other type as it is. */
    public static ResolvedType unboxed(final ResolvedType type) {
        return type.isBoxed() ? ResolvedType.of(ClassUtils.wrapperToPrimitive(type.toClass())) : type;
    }
}
