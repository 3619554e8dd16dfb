package com.zalviren.tir.types;

import com.zalviren.cover.common.tuple.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A Java type as the tests use it: a raw class with its type arguments (and, for an inner class,
 * the enclosing type), an array of a component type, or a free type variable (raw class = its
 * erasure). Immutable; equal types are equal values.
 */
public final class ResolvedType {
    private static final ResolvedType[] NONE = new ResolvedType[0];
    private static final List<Class<?>> BOXES = Arrays.asList(Boolean.class, Character.class,
            Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class);
    private static final List<Class<?>> PRIMITIVES = Arrays.asList(boolean.class, char.class,
            byte.class, short.class, int.class, long.class, float.class, double.class);

    public static final ResolvedType OBJECT = of(Object.class);
    public static final ResolvedType STRING = of(String.class);
    public static final ResolvedType VOID = of(void.class);
    public static final ResolvedType DEFAULT = OBJECT;

    private final Class<?> raw;
    /** Empty when there are none; null for a generic class whose arguments could not be bound. */
    private final ResolvedType[] arguments;
    private final ResolvedType enclosing;
    private final ResolvedType component;
    private final TypeVariable<?> variable;

    private ResolvedType(final Class<?> raw, final ResolvedType[] arguments, final ResolvedType enclosing,
                         final ResolvedType component, final TypeVariable<?> variable) {
        this.raw = raw;
        this.arguments = arguments;
        this.enclosing = enclosing;
        this.component = component;
        this.variable = variable;
    }

    public static ResolvedType of(final Class<?> cls) {
        if (cls.isArray()) {
            return arrayOf(cls.getComponentType());
        }
        return new ResolvedType(cls, NONE, null, null, null);
    }

    public static ResolvedType of(final Class<?> cls, final ResolvedType... arguments) {
        return new ResolvedType(cls, arguments == null ? null : arguments.clone(), null, null, null);
    }

    /** An inner class of {@code enclosing}; null arguments mean none. */
    public static ResolvedType ofNested(final Class<?> cls, final ResolvedType enclosing, final ResolvedType[] arguments) {
        return new ResolvedType(cls, arguments == null ? NONE : arguments.clone(), enclosing, null, null);
    }

    public static ResolvedType arrayOf(final Class<?> component) {
        return arrayOf(of(component));
    }

    public static ResolvedType arrayOf(final ResolvedType component) {
        return new ResolvedType(java.lang.reflect.Array.newInstance(component.raw, 0).getClass(),
                NONE, null, component, null);
    }

    static ResolvedType ofVariable(final TypeVariable<?> variable) {
        final Type bound = variable.getBounds()[0];
        final Class<?> erasure = bound instanceof Class ? (Class<?>) bound
                : org.apache.commons.lang3.reflect.TypeUtils.getRawType(bound, null);
        return new ResolvedType(erasure == null ? Object.class : erasure, NONE, null, null, variable);
    }

    static boolean isInner(final Class<?> cls) {
        return cls.getEnclosingClass() != null && !Modifier.isStatic(cls.getModifiers());
    }

    public Class<?> toClass() {
        return raw;
    }

    /** False for a free type variable, whose class is not known until run time. */
    public boolean hasRuntimeClass() {
        return variable == null;
    }

    /** The binary name, as {@link Class#getName()}. */
    public String getName() {
        return raw.getName();
    }

    public String getSimpleName() {
        return raw.getSimpleName();
    }

    public String getInternalName() {
        return raw.getName().replace('.', '/');
    }

    public String getDescriptor() {
        return org.objectweb.asm.Type.getDescriptor(raw);
    }

    /** Empty when the type has none; null for an erased generic made by {@link #findSubtype}. */
    public ResolvedType[] getTypeArguments() {
        return arguments == null ? null : arguments.clone();
    }

    public boolean isParameterized() {
        return arguments != null && arguments.length > 0;
    }

    /** The bindings of this type's own variables (and its enclosing type's), or null if none. */
    public TypeContext declaringContext() {
        final TypeContext outer = enclosing == null ? null : enclosing.declaringContext();
        final TypeVariable<?>[] variables = raw.getTypeParameters();
        if (!isParameterized() || variables.length != arguments.length) {
            return outer;
        }
        final Map<TypeVariable<?>, ResolvedType> bound = new HashMap<>();
        for (int i = 0; i < variables.length; i++) {
            bound.put(variables[i], arguments[i]);
        }
        return new Bindings(bound, outer);
    }

    /** The same type with every free type variable replaced by its erasure. */
    public ResolvedType normalized() {
        if (variable != null) {
            return of(raw);
        }
        if (component != null) {
            return arrayOf(component.normalized());
        }
        if (!isParameterized() && enclosing == null) {
            return this;
        }
        final ResolvedType[] args = arguments == null ? null
                : Arrays.stream(arguments).map(ResolvedType::normalized).toArray(ResolvedType[]::new);
        return new ResolvedType(raw, args, enclosing == null ? null : enclosing.normalized(), null, null);
    }

    public ResolvedType getComponentType() {
        return component;
    }

    public boolean isArray() {
        return component != null;
    }

    /** The innermost element type and the number of array dimensions. */
    public Pair<ResolvedType, Integer> splitArrayType() {
        ResolvedType element = this;
        int dimensions = 0;
        while (element.isArray()) {
            element = element.component;
            dimensions++;
        }
        return Pair.of(element, dimensions);
    }

    public ResolvedType enclosingType() {
        return enclosing;
    }

    public boolean isInnerClass() {
        return !isArray() && isInner(raw);
    }

    /** A generic type met in this type's members, with this type's variables bound. */
    ResolvedType bind(final Type type) {
        final TypeContext context = declaringContext();
        final Bindings bindings = new Bindings(new HashMap<>(), context);
        return bindings.resolveType(type, new HashSet<>());
    }

    public ResolvedType getSuperclass() {
        final Type superclass = raw.getGenericSuperclass();
        return superclass == null ? null : bind(superclass);
    }

    /** This type seen as its supertype {@code target}, arguments bound; null if not a supertype. */
    public ResolvedType asSuperType(final Class<?> target) {
        if (raw == target) {
            return this;
        }
        if (!target.isAssignableFrom(raw)) {
            return null;
        }
        if (isArray() || raw.isPrimitive()) {
            return of(target);
        }
        final Type superclass = raw.getGenericSuperclass();
        if (superclass != null) {
            final ResolvedType found = bind(superclass).asSuperType(target);
            if (found != null) {
                return found;
            }
        }
        for (final Type face : raw.getGenericInterfaces()) {
            final ResolvedType found = bind(face).asSuperType(target);
            if (found != null) {
                return found;
            }
        }
        return of(target);
    }

    /**
     * The subclass {@code sub} with the type arguments that make it a subtype of this type; null
     * if it is not one. A generic subclass whose variables this type does not fix comes back with
     * null arguments (an erased generic).
     */
    public ResolvedType findSubtype(final Class<?> sub) {
        if (!raw.isAssignableFrom(sub)) {
            return null;
        }
        final TypeVariable<?>[] variables = sub.getTypeParameters();
        if (variables.length == 0) {
            return of(sub);
        }
        final ResolvedType[] own = Arrays.stream(variables).map(ResolvedType::ofVariable).toArray(ResolvedType[]::new);
        final ResolvedType pattern = of(sub, own).asSuperType(raw);
        final Map<TypeVariable<?>, ResolvedType> bound = new HashMap<>();
        if (pattern != null && isParameterized() && !unify(pattern, this, bound)) {
            return null;
        }
        final ResolvedType[] args = new ResolvedType[variables.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = bound.get(variables[i]);
            if (args[i] == null) {
                return of(sub, (ResolvedType[]) null);
            }
        }
        return of(sub, args);
    }

    private static boolean unify(final ResolvedType pattern, final ResolvedType actual,
                                 final Map<TypeVariable<?>, ResolvedType> bound) {
        if (pattern.variable != null) {
            final ResolvedType previous = bound.putIfAbsent(pattern.variable, actual);
            return previous == null || previous.equals(actual);
        }
        if (actual.variable != null) {
            return true;
        }
        if (pattern.raw != actual.raw) {
            return false;
        }
        if (pattern.isArray()) {
            return unify(pattern.component, actual.component, bound);
        }
        if (!pattern.isParameterized() || !actual.isParameterized()) {
            return true;
        }
        for (int i = 0; i < pattern.arguments.length && i < actual.arguments.length; i++) {
            if (!unify(pattern.arguments[i], actual.arguments[i], bound)) {
                return false;
            }
        }
        return true;
    }

    public boolean isAssignableFrom(final Class<?> cls) {
        return raw.isAssignableFrom(cls);
    }

    /** Raw classes compatible, and the type arguments of {@code type} seen as this class agree. */
    public boolean isAssignableFrom(final ResolvedType type) {
        if (!raw.isAssignableFrom(type.raw)) {
            return false;
        }
        if (isArray() && type.isArray()) {
            return component.isAssignableFrom(type.component);
        }
        if (!isParameterized()) {
            return true;
        }
        final ResolvedType seen = type.asSuperType(raw);
        if (seen == null || !seen.isParameterized()) {
            return true;
        }
        for (int i = 0; i < arguments.length; i++) {
            if (!arguments[i].isTypeVariable() && !seen.arguments[i].isTypeVariable()
                    && !arguments[i].equals(seen.arguments[i])) {
                return false;
            }
        }
        return true;
    }

    /** The type of a field of this type or of one of its supertypes, bound in this type. */
    public ResolvedType typeOfField(final Field field) {
        final ResolvedType owner = asSuperType(field.getDeclaringClass());
        return (owner == null ? this : owner).bind(field.getGenericType());
    }

    /** The type of the field named {@code name}, searched up the superclasses; null if none. */
    public ResolvedType typeOfFieldNamed(final String name) {
        for (Class<?> c = raw; c != null; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return typeOfField(field);
                }
            }
        }
        return null;
    }

    public boolean isPrimitive() {
        return raw.isPrimitive() && raw != void.class;
    }

    public boolean isBoxed() {
        return BOXES.contains(raw);
    }

    /** The primitive of a boxed type. */
    Class<?> unboxedClass() {
        return PRIMITIVES.get(BOXES.indexOf(raw));
    }

    public boolean isVoid() {
        return raw == void.class || raw == Void.class;
    }

    public boolean isBoolean() {
        return raw == boolean.class;
    }

    public boolean isChar() {
        return raw == char.class;
    }

    public boolean isByte() {
        return raw == byte.class;
    }

    public boolean isShort() {
        return raw == short.class;
    }

    public boolean isString() {
        return raw == String.class;
    }

    public boolean isObject() {
        return raw == Object.class && variable == null;
    }

    public boolean isEnum() {
        return Enum.class.isAssignableFrom(raw) && raw != Enum.class;
    }

    public boolean isInterface() {
        return raw.isInterface();
    }

    public boolean isAbstract() {
        return !raw.isPrimitive() && !isArray() && Modifier.isAbstract(raw.getModifiers());
    }

    public boolean isFinal() {
        return Modifier.isFinal(raw.getModifiers());
    }

    /** {@code Class} or {@code Class<T>}. */
    public boolean isClassType() {
        return raw == Class.class;
    }

    public boolean isTypeVariable() {
        return variable != null;
    }

    /** Any value fits: a variable or wildcard without a bound, or Object. */
    public boolean isUnbounded() {
        return raw == Object.class;
    }

    /** No free type variable in the type or in its arguments. */
    public boolean isConcrete() {
        if (variable != null) {
            return false;
        }
        if (component != null) {
            return component.isConcrete();
        }
        return arguments == null || Arrays.stream(arguments).allMatch(ResolvedType::isConcrete);
    }

    /** A primitive or a String. */
    public boolean isScalar() {
        return isPrimitive() || isString();
    }

    /** A primitive, a box, a String or an enum. */
    public boolean isValueType() {
        return isPrimitive() || isBoxed() || isString() || isEnum();
    }

    public boolean isImmutable() {
        return isValueType() || isClassType();
    }

    public boolean isNullable() {
        return !isPrimitive();
    }

    /** A type with inner structure the generator cannot see into: not a value type nor an array. */
    public boolean isOpaque() {
        return !isValueType() && !isArray();
    }

    /** No static method can produce a value of this type. */
    public boolean hasNoFactoryMethods() {
        return raw.isPrimitive() || isArray();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResolvedType)) {
            return false;
        }
        final ResolvedType other = (ResolvedType) o;
        return raw == other.raw && Arrays.equals(arguments, other.arguments)
                && Objects.equals(enclosing, other.enclosing) && Objects.equals(component, other.component)
                && Objects.equals(variable, other.variable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(raw, Arrays.hashCode(arguments), enclosing, component, variable);
    }

    /** Source syntax with type arguments, e.g. {@code java.util.Map<java.lang.String, int[]>}. */
    @Override
    public String toString() {
        if (variable != null) {
            return variable.getName();
        }
        if (component != null) {
            return component + "[]";
        }
        if (!isParameterized()) {
            return raw.getName();
        }
        return raw.getName() + Arrays.stream(arguments).map(String::valueOf)
                .collect(Collectors.joining(", ", "<", ">"));
    }
}
