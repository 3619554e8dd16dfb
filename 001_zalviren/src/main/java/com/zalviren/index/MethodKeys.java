package com.zalviren.index;

import com.zalviren.mutation.Mutant;

import java.lang.reflect.Method;
import java.util.Objects;

import org.objectweb.asm.Type;

/** A method or constructor of some class, named by its name and JVM descriptor. */
public class MethodKeys implements Comparable<MethodKeys> {
    public final String name;
    public final String descriptor;

    public MethodKeys(final String name, final String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    /** The name followed by the descriptor, e.g. {@code setName(Ljava/lang/String;)V}. */
    public static String keyOf(final Method method) {
        return method.getName() + Type.getMethodDescriptor(method);
    }

    public static MethodKeys fromMethod(final Method method) {
        return new MethodKeys(method.getName(), Type.getMethodDescriptor(method));
    }

    /** Reads {@code [owner.]name(desc)ret}; the owner, if any, is dropped. */
    public static MethodKeys fromSignature(final String signature) {
        final int paren = signature.indexOf('(');
        if (paren < 0) {
            throw new IllegalArgumentException("No descriptor in method signature: " + signature);
        }
        final int dot = signature.lastIndexOf('.', paren);
        return new MethodKeys(signature.substring(dot + 1, paren), signature.substring(paren));
    }

    /** This method as a member of the given class. */
    public Mutant forOwner(final String ownerClass) {
        return new Mutant(ownerClass, name, descriptor);
    }

    /** Orders by name, then by descriptor. */
    @Override
    public int compareTo(final MethodKeys other) {
        final int byName = name.compareTo(other.name);
        return byName != 0 ? byName : descriptor.compareTo(other.descriptor);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof MethodKeys)) {
            return false;
        }
        final MethodKeys other = (MethodKeys) o;
        return name.equals(other.name) && descriptor.equals(other.descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, descriptor);
    }

    /** The same text as {@link #keyOf}; the stored index writes it as a map key. */
    @Override
    public String toString() {
        return name + descriptor;
    }
}
