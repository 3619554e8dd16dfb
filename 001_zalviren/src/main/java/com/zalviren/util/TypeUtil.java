package com.zalviren.util;

import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Type helpers over tir types. */
public final class TypeUtil {
    private TypeUtil() {
    }

    /**
     * Every superclass and interface of the type, each once and nearest first, with its type
     * arguments bound as the type sees them; the type itself is not among them.
     */
    public static List<ResolvedType> getAllSupertypes(final ResolvedType type) {
        final Set<Class<?>> seen = new LinkedHashSet<>();
        final Deque<Class<?>> pending = new ArrayDeque<>();
        pending.add(type.toClass());
        while (!pending.isEmpty()) {
            final Class<?> current = pending.poll();
            final List<Class<?>> direct = new ArrayList<>(Arrays.asList(current.getInterfaces()));
            if (current.getSuperclass() != null) {
                direct.add(0, current.getSuperclass());
            }
            for (final Class<?> supertype : direct) {
                if (seen.add(supertype)) {
                    pending.add(supertype);
                }
            }
        }
        final List<ResolvedType> supertypes = new ArrayList<>();
        for (final Class<?> supertype : seen) {
            supertypes.add(type.asSuperType(supertype));
        }
        return supertypes;
    }
}
