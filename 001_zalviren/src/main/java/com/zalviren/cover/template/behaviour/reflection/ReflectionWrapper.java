package com.zalviren.cover.template.behaviour.reflection;

/**
 * What generated tests throw when a reflective call fails: it wraps the failure as its cause.
 * Callers recognise it by {@link #className()}, since a copy may come from another class loader.
 */
public class ReflectionWrapper extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ReflectionWrapper(final Throwable cause) {
        super(cause);
    }

    public static String className() {
        return ReflectionWrapper.class.getName();
    }
}
