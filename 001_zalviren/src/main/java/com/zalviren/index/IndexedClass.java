package com.zalviren.index;

import com.zalviren.index.model.MethodInfo;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;

/** The class index's record of one class. */
public class IndexedClass {
    /** Dotted names, as all names the index hands out. */
    public final String name;
    public final String superName;
    public final List<String> interfaces;
    /** The ASM access flags of the class file. */
    public final int access;
    public final boolean isPublic;
    /** True for a class of the application classpath, which the index reads in full. */
    public final boolean app;
    /** The declared methods and constructors. */
    public final Map<MethodKeys, MethodInfo> methods = new LinkedHashMap<>();
    /** True for an application class a Spring context can be started from (a configuration). */
    public boolean startup;
    /** Declared fields that assertions skip: transient, synthetic, caches, time and randomness. */
    public final List<String> excludedFields = new ArrayList<>();
    /** The constants the class uses, by the name of their (primitive) type. */
    public final Map<String, List<Object>> values = new LinkedHashMap<>();
    /** Only set by {@link #of}: the class, or its primitive type if it is a wrapper. */
    public transient Class<?> unboxedType;

    public IndexedClass(final String name, final String superName, final List<String> interfaces,
            final int access, final boolean app) {
        this.name = name;
        this.superName = superName;
        this.interfaces = interfaces;
        this.access = access;
        this.isPublic = Modifier.isPublic(access);
        this.app = app;
    }

    /** A record naming the given class, e.g. {@code of(Integer.class).unboxedType == int.class}. */
    public static IndexedClass of(final Class<?> type) {
        final IndexedClass record = new IndexedClass(type.getName(), null, Collections.emptyList(),
                type.getModifiers(), false);
        final Class<?> primitive = ClassUtils.wrapperToPrimitive(type);
        record.unboxedType = primitive == null ? type : primitive;
        return record;
    }

    /** True when the class uses constants of the (unboxed) type. */
    public boolean accepts(final Class<?> rawType) {
        return values.containsKey(of(rawType).unboxedType.getName());
    }

    /** The constants of the (unboxed) type that the class uses, in the order first met. */
    public Collection<?> getValues(final Class<?> rawType) {
        final Class<?> type = of(rawType).unboxedType;
        return values.getOrDefault(type.getName(), Collections.emptyList()).stream()
                .map(value -> parse(type, value.toString()))
                .collect(Collectors.toList());
    }

    /** Stored numbers may come back from JSON as other number types; their text is exact. */
    private static Object parse(final Class<?> type, final String text) {
        if (type == int.class) {
            return Integer.valueOf(text);
        } else if (type == long.class) {
            return Long.valueOf(text);
        } else if (type == float.class) {
            return Float.valueOf(text);
        } else if (type == double.class) {
            return Double.valueOf(text);
        }
        return text;
    }
}
