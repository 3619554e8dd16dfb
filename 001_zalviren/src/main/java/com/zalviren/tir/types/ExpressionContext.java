package com.zalviren.tir.types;

import com.zalviren.tir.TirException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Where the tests' names are resolved: types and executables through one class loader. */
public class ExpressionContext {
    private static final Map<String, Class<?>> PRIMITIVES = Map.of(
            "boolean", boolean.class, "char", char.class, "byte", byte.class, "short", short.class,
            "int", int.class, "long", long.class, "float", float.class, "double", double.class,
            "void", void.class);

    private final ClassLoader classLoader;

    public ExpressionContext(final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Reads a type name: a primitive, a binary or canonical class name (nested classes with
     * {@code $} or {@code .}), a descriptor-style array name, {@code T[]}, or source syntax with
     * type arguments such as {@code java.util.Map<java.lang.String, java.lang.Integer>}.
     *
     * @throws TirException when a class is unknown or the name is malformed
     */
    public ResolvedType resolveType(final String name) {
        final String text = name.trim();
        if (text.endsWith("[]")) {
            return ResolvedType.arrayOf(resolveType(text.substring(0, text.length() - 2)));
        }
        final int open = text.indexOf('<');
        if (open < 0) {
            return "?".equals(text) ? ResolvedType.OBJECT : ResolvedType.of(loadClass(text));
        }
        if (!text.endsWith(">")) {
            throw new TirException("Malformed type name: " + name);
        }
        final List<ResolvedType> arguments = new ArrayList<>();
        for (final String argument : splitArguments(text.substring(open + 1, text.length() - 1))) {
            arguments.add(resolveType(argument.replaceFirst("^\\?\\s+(extends|super)\\s+", "")));
        }
        return ResolvedType.of(loadClass(text.substring(0, open).trim()), arguments.toArray(new ResolvedType[0]));
    }

    /** Splits at the commas that are not inside nested angle brackets. */
    private static List<String> splitArguments(final String text) {
        final List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private Class<?> loadClass(final String name) {
        final Class<?> primitive = PRIMITIVES.get(name);
        if (primitive != null) {
            return primitive;
        }
        String candidate = name;
        while (true) {
            try {
                return Class.forName(candidate, false, classLoader);
            } catch (ClassNotFoundException e) {
                // a canonical nested name: try the last dot as '$'
                final int dot = candidate.lastIndexOf('.');
                if (dot < 0) {
                    throw new TirException("Unknown class: " + name, e);
                }
                candidate = candidate.substring(0, dot) + '$' + candidate.substring(dot + 1);
            }
        }
    }

    /**
     * The method (or constructor, named {@code <init>}) of {@code owner} with this name and JVM
     * descriptor, searched in the owner, its superclasses and its interfaces.
     *
     * @throws TirException when there is none
     */
    public ExecutableInstance resolveMethod(final ResolvedType owner, final String name, final String descriptor,
                                            final List<ResolvedType> methodTypeArguments) {
        final ResolvedType[] typeArguments = methodTypeArguments == null ? new ResolvedType[0]
                : methodTypeArguments.toArray(new ResolvedType[0]);
        final Executable found = findExecutable(owner.toClass(), name, descriptor);
        if (found == null) {
            throw new TirException("No executable " + owner.getName() + "." + name + descriptor);
        }
        return ExecutableInstance.of(owner, found, typeArguments);
    }

    private static Executable findExecutable(final Class<?> owner, final String name, final String descriptor) {
        if ("<init>".equals(name)) {
            for (final Constructor<?> constructor : owner.getDeclaredConstructors()) {
                if (org.objectweb.asm.Type.getConstructorDescriptor(constructor).equals(descriptor)) {
                    return constructor;
                }
            }
            return null;
        }
        final Deque<Class<?>> pending = new ArrayDeque<>();
        final Set<Class<?>> seen = new HashSet<>();
        pending.add(owner);
        while (!pending.isEmpty()) {
            final Class<?> cls = pending.poll();
            if (!seen.add(cls)) {
                continue;
            }
            for (final Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && org.objectweb.asm.Type.getMethodDescriptor(method).equals(descriptor)) {
                    return method;
                }
            }
            if (cls.getSuperclass() != null) {
                pending.add(cls.getSuperclass());
            }
            pending.addAll(List.of(cls.getInterfaces()));
            if (cls.isInterface()) {
                pending.add(Object.class);
            }
        }
        return null;
    }
}
