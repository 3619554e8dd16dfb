package com.zalviren.tir.types;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;
import java.util.Set;

/**
 * Fixed bindings of type variables (those of a parameterized type or a generic executable). A
 * variable it does not bind goes to the fallback, or stays free when there is none.
 */
final class Bindings extends TypeResolver {
    private final Map<TypeVariable<?>, ResolvedType> bound;
    private final TypeContext fallback;

    Bindings(final Map<TypeVariable<?>, ResolvedType> bound, final TypeContext fallback) {
        this.bound = bound;
        this.fallback = fallback;
    }

    @Override
    public TypeContext withFallback(final TypeContext next) {
        return new Bindings(bound, fallback == null ? next : fallback.withFallback(next));
    }

    @Override
    public ResolvedType resolveTypeVariable(final TypeVariable<?> variable, final Set<Type> seen) {
        final ResolvedType type = bound.get(variable);
        if (type != null) {
            return type;
        }
        return fallback == null ? ResolvedType.ofVariable(variable) : fallback.resolve(variable);
    }
}
