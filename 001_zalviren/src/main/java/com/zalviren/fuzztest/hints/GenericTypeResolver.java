/*
 * Turns raw classes, methods and constructors into resolved types whose type parameters are bound,
 * and finds loadable concrete subtypes for a resolved type. resolveType resolves the enclosing
 * class of an inner class first, then binds the class's own type parameters through a TypeContext
 * built once in the constructor. resolveExecutable binds an executable's type parameters against
 * the declaring type's context, with that shared context as fallback. findInstantiableSubtypes
 * unwraps Comparable, then tries a fixed implementation map, then the class index, loading classes
 * through the given loader without running static initializers.
 */
package com.zalviren.fuzztest.hints;

import com.zalviren.cover.util.ClassNameFilter;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.sandboxing.ForbiddenByPolicyException;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.generator.FuzzException;
import com.zalviren.fuzztest.finder.ImplementationMap;
import com.zalviren.index.ClassIndex;
import com.zalviren.util.IndentationUtil;
import com.zalviren.tir.TirException;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.types.TypeContext;
import com.zalviren.tir.types.TypeVariableResolver;

import java.lang.reflect.Executable;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class GenericTypeResolver {
    private static final Logger LOG = LogFactory.getLogger(GenericTypeResolver.class);

    private final String source;
    private final ClassLoader classLoader;
    private final ClassIndex index;
    private final TypeContext typeContext;

    public GenericTypeResolver(String source, ClassLoader classLoader, ClassIndex index) {
        this.source = source;
        this.classLoader = classLoader;
        this.index = index;
        // This shared context is the fallback for every binding, built once from the same source,
        // loader and index.
        this.typeContext = new TypeVariableResolver(source, classLoader, index);
    }

    /**
     * Resolves a class to a resolved type, resolving its type parameters and, for inner classes,
     * its enclosing class.
     *
     * @param declaringClass The raw class of the target type.
     * @return The resolved type for the class.
     */
    public final ResolvedType resolveType(Class<?> declaringClass, int recursionDepth) {
        // Callers must pass a plain reference class, since primitives and arrays have no type
        // parameters or enclosing class to resolve here.
        assert !declaringClass.isPrimitive();
        assert !declaringClass.isArray();

        ResolvedType declaringType = null;

        Class<?> enclosingClass = declaringClass.getEnclosingClass();
        // Only inner (non-static) classes get their enclosing class resolved, at the same depth;
        // static nested and top-level classes are resolved alone. For Outer<T>.Inner<U>, Outer<T>
        // is resolved first, then U, giving a nested type with one argument.
        if (enclosingClass != null && !Modifier.isStatic(declaringClass.getModifiers())) {
            declaringType = resolveType(enclosingClass, recursionDepth);
        }

        TypeVariable<?>[] parameters = declaringClass.getTypeParameters();
        traceResolution(
                recursionDepth,
                "class '{}' has {} type parameters{}",
                declaringClass.getName(),
                parameters.length,
                declaringType == null ? "" : " and an enclosing class");

        // Without type parameters of its own, a nested type gets a null argument array rather than
        // an empty one.
        if (parameters.length == 0) {
            return declaringType == null
                    ? ResolvedType.of(declaringClass)
                    : ResolvedType.ofNested(declaringClass, declaringType, null);
        }

        ResolvedType[] subjectArguments = resolveTypeParameters(typeContext, declaringClass, recursionDepth);
        if (declaringType == null) {
            return ResolvedType.of(declaringClass, subjectArguments);
        } else {
            return ResolvedType.ofNested(declaringClass, declaringType, subjectArguments);
        }
    }

    /**
     * Resolves the class from scratch and then the executable against it, both at depth 0.
     */
    public final ExecutableInstance resolveExecutableOf(Class<?> declaringClass, Executable executable, int recursionDepth) {
        ResolvedType declaringType = resolveType(declaringClass, 0);
        return resolveExecutable(declaringType, executable, 0);
    }

    public final ExecutableInstance resolveExecutable(ResolvedType declaringType, Executable executable, int recursionDepth) {
        assert (declaringType != null);
        assert (executable != null);

        TypeVariable<?>[] parameters = executable.getTypeParameters();
        traceResolution(
                recursionDepth,
                "fun '{}' has {} type parameters",
                executable.getName(),
                parameters.length);
        // A non-generic method or constructor gets an empty argument array, not null.
        if (parameters.length == 0) {
            return ExecutableInstance.of(declaringType, executable, new ResolvedType[0]);
        }

        // Prefer the declaring type's own bindings, falling back to the shared context.
        TypeContext parentContext = declaringType.declaringContext();
        // Bindings from the declaring type are looked up first, and the shared context answers
        // only what they lack.
        TypeContext context = parentContext == null ? typeContext : parentContext.withFallback(typeContext);
        ResolvedType[] funArguments = resolveTypeParameters(context, executable, recursionDepth);
        return ExecutableInstance.of(declaringType, executable, funArguments);
    }

    /**
     * Binds each type variable in declaration order and normalizes it, so the result lines up
     * index for index with getTypeParameters(); callers use it only for declarations with at least
     * one type parameter.
     */
    private static ResolvedType[] resolveTypeParameters(
            TypeContext decoratedContext, GenericDeclaration declaration, int recursionDepth) {

        TypeVariable<?>[] structural = declaration.getTypeParameters();
        ResolvedType[] args = new ResolvedType[structural.length];
        assert (structural.length > 0);

        for (int i = 0; i < args.length; i++) {
            assert (decoratedContext != null);
            args[i] = decoratedContext.resolve(structural[i]).normalized();
            traceResolution(recursionDepth, "type param '{}', using '{}'", structural[i], args[i]);
        }
        return args;
    }

    public final Stream<ResolvedType> findInstantiableSubtypes(ResolvedType type) {
        // Loops only so that Comparable of a concrete interface can restart with that interface;
        // every other path returns. Comparable<SomeInterface> restarts with SomeInterface,
        // Comparable<SomeClass> returns just SomeClass, and a non-concrete interface argument
        // throws a FuzzException.
        while (true) {
            assert !type.isPrimitive();
            assert !type.isArray();
            assert type.isConcrete();

            // The lambda below needs an effectively final variable, while type may be reassigned
            // in the loop.
            ResolvedType last = type;

            ResolvedType[] typeArguments = type.getTypeArguments();
            Class<?> rawSuper = type.toClass();

            // Recursively specialize comparables.

            if (rawSuper.equals(Comparable.class)) {
                if (!type.isConcrete()) {
                    return Stream.of(ResolvedType.STRING);
                }

                ResolvedType comparedType = type.getTypeArguments()[0];
                if (comparedType.isInterface() && comparedType.isConcrete()) {
                    type = comparedType;
                    continue;
                }

                if (comparedType.isInterface()) {
                    throw new FuzzException("Can't instantiate an interface nested inside Comparable");
                }

                return Stream.of(comparedType);
            }

            // A name from the implementation map wins over the index; that class is loaded and
            // given the original type arguments unchanged.
            Optional<String> known = ImplementationMap.findImplementation(rawSuper.getName());
            if (known.isPresent()) {
                return Stream.of(
                        ResolvedType.of(loadClass(known.get(), false), typeArguments));
            }

            // Otherwise use the subtypes known to the class index.

            return index.findSubclasses(rawSuper.getName(), source).stream()
                    .map(t -> {
                        try {
                            // The stream is lazy, so filtering, loading and subtype lookup run for
                            // each index entry only as the caller consumes it. Names rejected by
                            // ClassNameFilter are dropped before any load attempt.
                            if (!ClassNameFilter.isAllowed(t.className)) {
                                return null;
                            }
                            Class<?> cls = Class.forName(t.className, false, classLoader);
                            // A null result means the loaded class is not kept as a subtype.
                            ResolvedType subtype = last.findSubtype(cls);
                            if (subtype == null) {
                                return null;
                            }
                            if (subtype.isConcrete() && subtype.getTypeArguments() == null) {
                                // Technically, this is erased generic. Ignore it.
                                return null;
                            }
                            return subtype;
                        } catch (ClassNotFoundException
                                 | NoClassDefFoundError
                                 | ExceptionInInitializerError
                                 | TypeNotPresentException
                                 | ForbiddenByPolicyException e) {
                            // Subtypes that cannot be loaded are skipped.
                            return null;
                        }
                    }).filter(Objects::nonNull);
        }
    }

    /**
     * Loads without running static initializers and turns each failure into its ErrorFactory
     * error: missing classes or definitions into a load failure, initializer errors into a
     * static-initializer failure, TirException into a reflection failure.
     */
    private Class<?> loadClass(String className, boolean initialize) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (TypeNotPresentException | NoClassDefFoundError | ClassNotFoundException ex) {
            throw ErrorFactory.cannotLoadClass(ex.getMessage(), ex);
        } catch (ExceptionInInitializerError ex) {
            throw ErrorFactory.staticInitializerFailed(ex);
        } catch (TirException ex) {
            throw ErrorFactory.reflectionOperationFailure(ex.getMessage(), ex);
        }
    }

    private static void traceResolution(int recursionDepth, String template, Object... args) {
        if (LOG.isTraceEnabled()) {
            new StringBuilder()
                    .append("  d ")
                    .append(recursionDepth)
                    .append(": ")
                    .append(IndentationUtil.indent(recursionDepth))
                    .append(template);
        }
    }
}
