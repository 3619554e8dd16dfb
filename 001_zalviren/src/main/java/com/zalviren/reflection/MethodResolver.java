package com.zalviren.reflection;

import java.lang.reflect.Method;

/** Resolves a method by name and parameter types on a class. */
public final class MethodResolver {
    private MethodResolver() {
    }

    /**
     * The method a call with these parameter types names: a public one, inherited or not, or else
     * one declared by the class or a superclass.
     *
     * @throws NoSuchMethodException when there is none
     */
    public static Method resolve(final Class<?> type, final String name, final Class<?>[] parameters)
            throws NoSuchMethodException {
        final Method method = ReflectionUtils.findMethod(type, name, parameters);
        if (method == null) {
            throw new NoSuchMethodException(type.getName() + "." + name);
        }
        return method;
    }
}
