package com.zalviren.mutation;

import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import org.objectweb.asm.Type;

/**
 * A method of the user's code (or a whole class), named by its signature text
 * {@code a.b.C.name(desc)ret}; a class alone has no name and no descriptor.
 */
public class Mutant {
    public final String className;
    public final String name;
    public final String descriptor;
    public final String signature;

    public Mutant(final String className, final String name, final String descriptor) {
        this.className = className;
        this.name = name;
        this.descriptor = descriptor;
        this.signature = name == null ? className : className + "." + name + descriptor;
    }

    /** Reads {@code a.b.C.name(desc)ret}, or a class name alone; {@code /} may separate packages. */
    public static Mutant parse(final String signature) {
        final int paren = signature.indexOf('(');
        if (paren < 0) {
            return new Mutant(signature.replace('/', '.'), null, null);
        }
        final int dot = signature.lastIndexOf('.', paren);
        if (dot < 0) {
            throw new IllegalArgumentException("No class in method signature: " + signature);
        }
        return new Mutant(signature.substring(0, dot).replace('/', '.'),
                signature.substring(dot + 1, paren), signature.substring(paren));
    }

    /** The scope of a whole class: the class named alone. */
    public static Mutant of(final ResolvedType type) {
        return new Mutant(type.getName(), null, null);
    }

    /** True for a member written in the source, false for one the compiler generated. */
    public static boolean isInSource(final Executable executable) {
        return !executable.isSynthetic();
    }

    /**
     * The method or constructor ({@code <init>}) this names, found by name and JVM descriptor in
     * the class, its superclasses and then its interfaces. Throws IllegalArgumentException when
     * the class does not load or has no such member.
     */
    public Executable resolve(final ClassLoader loader) {
        final Class<?> owner;
        try {
            owner = Class.forName(className, false, loader);
        } catch (ClassNotFoundException e) {
            // Classified as a class that cannot load (MethodKey.callToResult), as is a LinkageError.
            throw new TypeNotPresentException(className, e);
        }
        if ("<init>".equals(name)) {
            for (final Constructor<?> constructor : owner.getDeclaredConstructors()) {
                if (Type.getConstructorDescriptor(constructor).equals(descriptor)) {
                    return constructor;
                }
            }
        } else if (name != null) {
            for (final Class<?> type : hierarchy(owner)) {
                for (final Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name)
                            && Type.getMethodDescriptor(method).equals(descriptor)) {
                        return method;
                    }
                }
            }
        }
        throw new IllegalArgumentException("No such method or constructor: " + signature);
    }

    /** The class, its superclasses, then every interface they implement, breadth first. */
    private static List<Class<?>> hierarchy(final Class<?> owner) {
        final List<Class<?>> types = new ArrayList<>();
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            types.add(type);
        }
        final Deque<Class<?>> pending = new ArrayDeque<>(types);
        while (!pending.isEmpty()) {
            for (final Class<?> implemented : pending.poll().getInterfaces()) {
                if (!types.contains(implemented)) {
                    types.add(implemented);
                    pending.add(implemented);
                }
            }
        }
        return types;
    }

    /** Readable form for messages: {@code a.b.C.name(int, java.lang.String)}. */
    public String describe() {
        if (name == null) {
            return className;
        }
        final List<String> parameters = new ArrayList<>();
        for (final Type parameter : Type.getArgumentTypes(descriptor)) {
            parameters.add(parameter.getClassName());
        }
        return className + "." + name + "(" + String.join(", ", parameters) + ")";
    }

    /** A Mutant holds nothing to free; callers release it once its scenario exists. */
    public void release() {
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Mutant && signature.equals(((Mutant) o).signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signature);
    }

    @Override
    public String toString() {
        return signature;
    }
}
