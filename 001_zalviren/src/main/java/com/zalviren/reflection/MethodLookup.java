package com.zalviren.reflection;

import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/** Finds the public method a recorded call goes to. */
public final class MethodLookup {
    private MethodLookup() {
    }

    /**
     * The most specific public method {@code name} of {@code owner} whose parameters take the
     * erased types {@code erased} exactly or take values of {@code actual}; declared in a public
     * class or interface when one declares it, so that it can be called by reflection.
     *
     * @throws IllegalArgumentException when the class has no such method
     */
    public static Method findMethod(final Class<?> owner, final String name, final Class<?>[] erased,
            final ResolvedType[] actual) {
        Method best = null;
        for (final Method method : owner.getMethods()) {
            if (method.getName().equals(name) && accepts(method, erased, actual)
                    && (best == null || isBetter(method, best))) {
                best = method;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No public method " + name + Arrays.toString(erased)
                    + " in " + owner.getName());
        }
        return publicDeclaration(owner, best);
    }

    private static boolean accepts(final Method method, final Class<?>[] erased, final ResolvedType[] actual) {
        final Class<?>[] parameters = method.getParameterTypes();
        if (Arrays.equals(parameters, erased)) {
            return true;
        }
        if (parameters.length != actual.length) {
            return false;
        }
        for (int i = 0; i < parameters.length; i++) {
            if (!boxed(parameters[i]).isAssignableFrom(boxed(actual[i].toClass()))) {
                return false;
            }
        }
        return true;
    }

    /** More specific parameters win; among equal ones, a method that is not a bridge. */
    private static boolean isBetter(final Method candidate, final Method best) {
        final Class<?>[] mine = candidate.getParameterTypes();
        final Class<?>[] theirs = best.getParameterTypes();
        if (Arrays.equals(mine, theirs)) {
            return best.isBridge() && !candidate.isBridge();
        }
        for (int i = 0; i < mine.length; i++) {
            if (!theirs[i].isAssignableFrom(mine[i])) {
                return false;
            }
        }
        return true;
    }

    /** The same method as declared by the first public class or interface above a non-public one. */
    private static Method publicDeclaration(final Class<?> owner, final Method method) {
        if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
            return method;
        }
        final Deque<Class<?>> pending = new ArrayDeque<>();
        pending.add(owner);
        while (!pending.isEmpty()) {
            final Class<?> type = pending.poll();
            if (Modifier.isPublic(type.getModifiers())) {
                try {
                    return type.getMethod(method.getName(), method.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    // not declared along this branch
                }
            }
            if (type.getSuperclass() != null) {
                pending.add(type.getSuperclass());
            }
            pending.addAll(Arrays.asList(type.getInterfaces()));
        }
        return method;
    }

    private static Class<?> boxed(final Class<?> type) {
        return type.isPrimitive() ? org.apache.commons.lang3.ClassUtils.primitiveToWrapper(type) : type;
    }
}
