package com.zalviren.reflection;

import com.zalviren.fuzztest.generator.FuzzException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/** Reflective look-ups by name, searching superclasses where the JDK does not. */
public final class ReflectionUtils {
    private static final Map<String, String> BOXES = Map.of(
            "boolean", "java.lang.Boolean", "byte", "java.lang.Byte", "char", "java.lang.Character",
            "short", "java.lang.Short", "int", "java.lang.Integer", "long", "java.lang.Long",
            "float", "java.lang.Float", "double", "java.lang.Double", "void", "java.lang.Void");

    /** Marks where a generated subclass's name starts: Mockito and Byte Buddy mocks, proxies, lambdas. */
    private static final String[] GENERATED_SUFFIXES = {"$MockitoMock$", "$ByteBuddy$", "$$"};

    private ReflectionUtils() {
    }

    /** The wrapper class name of a primitive type name; any other name unchanged. */
    public static String boxedName(final String typeName) {
        return BOXES.getOrDefault(typeName, typeName);
    }

    /**
     * The name of the class a generated class stands for: {@code a.B$MockitoMock$123} and
     * {@code a.B$$EnhancerBySpringCGLIB$$9f} give {@code a.B}; a primitive type name gives its
     * wrapper's, the class of its values; other names unchanged.
     */
    public static String normalizeName(final String className) {
        String name = boxedName(className);
        for (final String suffix : GENERATED_SUFFIXES) {
            final int at = name.indexOf(suffix);
            if (at > 0) {
                name = name.substring(0, at);
            }
        }
        return name;
    }

    public static Class<?> loadClass(final String name, final ClassLoader loader)
            throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /**
     * A public method, inherited or not, or else one declared by the class or a superclass; null
     * when there is none.
     */
    public static Method findMethod(final Class<?> type, final String name, final Class<?>[] parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException e) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    return c.getDeclaredMethod(name, parameters);
                } catch (NoSuchMethodException notHere) {
                    // look in the superclass
                }
            }
            return null;
        }
    }

    /** As {@link #findMethod}, but throws the unchecked FuzzException when there is none. */
    public static Method getMethod(final Class<?> type, final String name, final Class<?>... parameters) {
        final Method method = findMethod(type, name, parameters);
        if (method == null) {
            throw new FuzzException("No method " + name + " in " + type.getName(),
                    new NoSuchMethodException(type.getName() + "." + name));
        }
        return method;
    }

    /** A field declared by the class or a superclass. */
    public static Field getField(final Class<?> type, final String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException notHere) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /** A declared constructor; throws the unchecked FuzzException when there is none. */
    public static Constructor<?> getConstructor(final Class<?> type, final Class<?>[] parameters) {
        try {
            return type.getDeclaredConstructor(parameters);
        } catch (NoSuchMethodException e) {
            throw new FuzzException("No constructor in " + type.getName(), e);
        }
    }
}
