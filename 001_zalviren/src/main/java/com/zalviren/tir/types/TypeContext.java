package com.zalviren.tir.types;

import java.lang.reflect.TypeVariable;

/** Binds type variables to types. */
public interface TypeContext {
    ResolvedType resolve(TypeVariable<?> variable);

    /** This context, asking {@code fallback} for the variables it does not bind itself. */
    TypeContext withFallback(TypeContext fallback);
}
