package com.zalviren.mutation;

import java.lang.reflect.Executable;
import java.util.Objects;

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
