package com.zalviren.tir.types;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A method or constructor on an owner type, with the method's own type arguments. Parameter and
 * return types are the generic ones bound in that context. A symbolic instance names a method by
 * owner, name and descriptor only, with no reflection object behind it.
 */
public final class ExecutableInstance {
    private static final ResolvedType[] NONE = new ResolvedType[0];

    private final ResolvedType owner;
    private final Executable executable;
    private final ResolvedType[] typeArguments;
    private final String name;
    private final String descriptor;
    /** Only for a symbolic instance. */
    private final ResolvedType[] symbolicParameters;
    private final ResolvedType symbolicReturn;
    private final boolean symbolicStatic;

    private ExecutableInstance(final ResolvedType owner, final Executable executable,
                               final ResolvedType[] typeArguments, final String name, final String descriptor,
                               final ResolvedType[] parameters, final ResolvedType returnType, final boolean isStatic) {
        this.owner = owner;
        this.executable = executable;
        this.typeArguments = typeArguments == null ? NONE : typeArguments.clone();
        this.name = name;
        this.descriptor = descriptor;
        this.symbolicParameters = parameters;
        this.symbolicReturn = returnType;
        this.symbolicStatic = isStatic;
    }

    public static ExecutableInstance of(final Executable executable) {
        return of(ResolvedType.of(executable.getDeclaringClass()), executable, NONE);
    }

    public static ExecutableInstance of(final Executable executable, final ResolvedType[] typeArguments) {
        return of(ResolvedType.of(executable.getDeclaringClass()), executable, typeArguments);
    }

    public static ExecutableInstance of(final ResolvedType owner, final Executable executable) {
        return of(owner, executable, NONE);
    }

    public static ExecutableInstance of(final ResolvedType owner, final Executable executable,
                                        final ResolvedType[] typeArguments) {
        final String name = executable instanceof Constructor ? "<init>" : executable.getName();
        final String descriptor = executable instanceof Constructor
                ? org.objectweb.asm.Type.getConstructorDescriptor((Constructor<?>) executable)
                : org.objectweb.asm.Type.getMethodDescriptor((Method) executable);
        return new ExecutableInstance(owner, executable, typeArguments, name, descriptor, null, null, false);
    }

    /** A call target known only by name and descriptor (it need not exist). */
    public static ExecutableInstance symbolic(final ResolvedType owner, final String name, final String descriptor,
                                              final ResolvedType[] parameterTypes, final ResolvedType returnType,
                                              final ResolvedType[] typeArguments, final boolean isStatic) {
        return new ExecutableInstance(owner, null, typeArguments, name, descriptor,
                parameterTypes.clone(), returnType, isStatic);
    }

    public ResolvedType getDeclaringType() {
        return owner;
    }

    /** Null for a symbolic instance. */
    public Executable getExecutable() {
        return executable;
    }

    /** Null for a constructor or a symbolic instance. */
    public Method getMethod() {
        return executable instanceof Method ? (Method) executable : null;
    }

    /** The method name, {@code <init>} for a constructor. */
    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    /** The method's own type arguments (empty when none). */
    public ResolvedType[] getTypeArguments() {
        return typeArguments.clone();
    }

    /** {@code owner.name(descriptor)return}, the form {@code Mutant.parse} reads. */
    public String getSignature() {
        return owner.getName() + "." + name + descriptor;
    }

    /** For people: {@code Owner.name(ParamType, ...)}. */
    public String getDescription() {
        return owner.getSimpleName() + "." + name + Arrays.stream(getParameterTypes())
                .map(ResolvedType::getSimpleName).collect(Collectors.joining(", ", "(", ")"));
    }

    public int getId() {
        return getSignature().hashCode();
    }

    /**
     * The names that lead to this member, outermost first: the owner's package and class names,
     * the member's name, its parameter types and its return type. The same for the same member in
     * every run.
     */
    public List<String> getTrace() {
        final List<String> trace = new ArrayList<>(Arrays.asList(owner.getName().split("[.$]")));
        trace.add(name);
        for (final org.objectweb.asm.Type parameter : org.objectweb.asm.Type.getArgumentTypes(descriptor)) {
            trace.add(parameter.getClassName());
        }
        trace.add(org.objectweb.asm.Type.getReturnType(descriptor).getClassName());
        return trace;
    }

    /** Owner bindings, then the method's own type arguments. */
    private Bindings context() {
        ResolvedType declaring = owner.asSuperType(executable.getDeclaringClass());
        if (declaring == null) {
            declaring = owner;
        }
        final Map<TypeVariable<?>, ResolvedType> bound = new HashMap<>();
        final TypeVariable<?>[] variables = executable.getTypeParameters();
        for (int i = 0; i < variables.length && i < typeArguments.length; i++) {
            bound.put(variables[i], typeArguments[i]);
        }
        return new Bindings(bound, declaring.declaringContext());
    }

    public ResolvedType[] getParameterTypes() {
        if (executable == null) {
            return symbolicParameters.clone();
        }
        final Class<?>[] raw = executable.getParameterTypes();
        final Type[] generic = executable.getGenericParameterTypes();
        // An inner class constructor may leave the enclosing instance out of its generic types.
        final int skipped = raw.length - generic.length;
        final Bindings context = context();
        final ResolvedType[] types = new ResolvedType[raw.length];
        for (int i = 0; i < raw.length; i++) {
            types[i] = i < skipped ? ResolvedType.of(raw[i])
                    : context.resolveType(generic[i - skipped], new HashSet<>());
        }
        return types;
    }

    /** Parameter names when the class file keeps them, else null. */
    public List<String> getParameterNames() {
        if (executable == null) {
            return null;
        }
        final List<String> names = new ArrayList<>();
        for (final Parameter parameter : executable.getParameters()) {
            if (!parameter.isNamePresent()) {
                return null;
            }
            names.add(parameter.getName());
        }
        return names;
    }

    /** The owner type for a constructor. */
    public ResolvedType getReturnType() {
        if (executable == null) {
            return symbolicReturn;
        }
        if (executable instanceof Constructor) {
            return owner;
        }
        return context().resolveType(((Method) executable).getGenericReturnType(), new HashSet<>());
    }

    public boolean isStatic() {
        return executable == null ? symbolicStatic : Modifier.isStatic(executable.getModifiers());
    }

    public boolean isConstructor() {
        return "<init>".equals(name);
    }

    /** A real, concrete member written by the user (no bridge, synthetic or abstract method). */
    public boolean isTestable() {
        if (executable == null || executable.isSynthetic() || Modifier.isAbstract(executable.getModifiers())) {
            return false;
        }
        return !(executable instanceof Method) || !((Method) executable).isBridge();
    }

    /** Makes a non-public member callable through reflection. */
    public void prepare() {
        if (executable != null) {
            try {
                executable.setAccessible(true);
            } catch (RuntimeException e) {
                // inaccessible module member: the call itself reports it
            }
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExecutableInstance)) {
            return false;
        }
        final ExecutableInstance other = (ExecutableInstance) o;
        return owner.equals(other.owner) && name.equals(other.name) && descriptor.equals(other.descriptor)
                && Arrays.equals(typeArguments, other.typeArguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, name, descriptor, Arrays.hashCode(typeArguments));
    }

    @Override
    public String toString() {
        return getSignature();
    }
}
