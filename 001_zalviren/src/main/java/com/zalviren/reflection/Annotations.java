package com.zalviren.reflection;

import com.zalviren.tir.types.ResolvedType;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The annotations of a type. */
public final class Annotations {
    private Annotations() {
    }

    /** The types of the annotations present on the type's class, inherited ones included. */
    public static List<Class<? extends Annotation>> of(final ResolvedType type) {
        return Arrays.stream(type.toClass().getAnnotations()).map(Annotation::annotationType)
                .collect(Collectors.toList());
    }
}
