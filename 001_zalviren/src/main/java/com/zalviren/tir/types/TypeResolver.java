/*
 * Converts reflection types into ResolvedType values. resolveType dispatches on the kind of type
 * and recurses into its parts. resolveTypeVariable records the variables currently being expanded
 * in a shared seen set, so a self-referential bound stops instead of looping. Callers pass one set
 * through the whole walk, and resolve starts with an empty one.
 */
package com.zalviren.tir.types;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns reflection types into resolved types. A type variable is resolved to its first bound, so
 * this context binds every variable itself; subclasses pick other candidates.
 */
public class TypeResolver implements TypeContext {
    public TypeResolver() {
    }

    @Override
    public ResolvedType resolve(final TypeVariable<?> variable) {
        return resolveTypeVariable(variable, new HashSet<>());
    }

    /** Every variable is bound here, so the fallback is never asked. */
    @Override
    public TypeContext withFallback(final TypeContext fallback) {
        return this;
    }

    /** The first bound; a variable met again inside its own bound stays a free variable. */
    public ResolvedType resolveTypeVariable(final TypeVariable<?> variable, final Set<Type> seen) {
        // If the variable is already being expanded, as the inner T in T extends Comparable<T>, it
        // comes back as a free variable instead of recursing forever.
        if (!seen.add(variable)) {
            return ResolvedType.ofVariable(variable);
        }
        try {
            return resolveType(variable.getBounds()[0], seen);
        } finally {
            // Removing it in finally lets the same variable expand again in a sibling branch, such
            // as both arguments of Map<T, T>, and keeps the set unchanged if resolution throws.
            seen.remove(variable);
        }
    }

    public ResolvedType resolveType(final Type type, final Set<Type> seen) {
        if (type instanceof Class) {
            return ResolvedType.of((Class<?>) type);
        }
        if (type instanceof ParameterizedType) {
            final ParameterizedType parameterized = (ParameterizedType) type;
            final Type[] actual = parameterized.getActualTypeArguments();
            final ResolvedType[] args = new ResolvedType[actual.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = resolveType(actual[i], seen);
            }
            final Class<?> raw = (Class<?>) parameterized.getRawType();
            final Type owner = parameterized.getOwnerType();
            // Only a non-static inner class keeps its owner type; for a static nested class the
            // owner is dropped, leaving a plain parameterized type.
            if (owner != null && ResolvedType.isInner(raw)) {
                return ResolvedType.ofNested(raw, resolveType(owner, seen), args);
            }
            return ResolvedType.of(raw, args);
        }
        if (type instanceof GenericArrayType) {
            return ResolvedType.arrayOf(resolveType(((GenericArrayType) type).getGenericComponentType(), seen));
        }
        if (type instanceof WildcardType) {
            final WildcardType wildcard = (WildcardType) type;
            // A lower bound wins, so ? super Integer resolves to Integer; otherwise the first
            // upper bound is used, which is Object for a bare ?.
            final Type[] lower = wildcard.getLowerBounds();
            return resolveType(lower.length > 0 ? lower[0] : wildcard.getUpperBounds()[0], seen);
        }
        if (type instanceof TypeVariable) {
            return resolveTypeVariable((TypeVariable<?>) type, seen);
        }
        throw new IllegalArgumentException("Unknown kind of type: " + type);
    }
}
