/*
 * Finds the data repositories a target type reaches and builds a DataRepository for each one,
 * keyed by the repository's resolved type. The scan walks the type's superclass chain, its
 * declared fields, its method return types and its method parameter types. Interfaces that
 * MockBeanInjector.hasAnnotation accepts are handed to a RepositoryCollector. Types the context's
 * object constructor reports as Spring Boot controllers are scanned in turn, and one examined-type
 * set is shared across the whole walk. A separate static search walks package names from the given
 * one toward the root to pick a single Spring startup class.
 */
package com.zalviren.fuzztest.spring;

import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.fuzztest.hints.GenericTypeResolver;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.util.IndentationUtil;
import com.zalviren.util.TypeUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scanner that will go through entity classes to find repositories.
 *
 */
public class RepositoryScanner {
    /**
     * Used only for the ambiguity warning in resolveStartupClass.
     */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(SpringMvcTestsBuilder.class);
    /**
     * Set only through forContext, and every scan dereferences it for the object constructor and
     * the isolated types.
     */
    private SpringContext springContext;

    /**
     * The only way shown to give a scanner its context, so instances must come from here before
     * findRepositories is called.
     */
    public static RepositoryScanner forContext(SpringContext springContext) {
        RepositoryScanner scanner = new RepositoryScanner();
        scanner.springContext = springContext;
        return scanner;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<ResolvedType, DataRepository> collectRepositories(ResolvedType current,
        Set<ResolvedType> examinedTypes, ClassIndex index) {
        // Insertion order puts superclass repositories first, then those from fields, then those
        // from methods.
        Map<ResolvedType, DataRepository> collected = new LinkedHashMap<>();
        // Cycle guard: a type already visited anywhere in this walk contributes nothing, so
        // mutually referencing controllers end the recursion.
        if (examinedTypes.contains(current)) {
            return collected;
        }
        examinedTypes.add(current);
        // The superclass shares the examined set, so a superclass member typed as the subclass
        // ends the walk; a LinkageError in it drops only what the superclass adds.
        if (current.getSuperclass() != null && !current.getSuperclass().toClass().equals(Object.class)) {
            try {
                collected.putAll(collectRepositories(current.getSuperclass(), examinedTypes, index));
            } catch (LinkageError e) {
                // As in findRepositories: a superclass that cannot be inspected adds no repositories.
            }
        }
        // An array field is judged by its component type, so a field of type Repo[] is treated
        // like a field of type Repo.
        for (Field f : current.toClass().getDeclaredFields()) {
            ResolvedType fieldType =
                f.getType().isArray() ? ResolvedType.of(f.getType().getComponentType())
                    : ResolvedType.of(f.getType());
            // A type without the annotation is scanned further only when it is a controller; any
            // other type is skipped.
            if (!MockBeanInjector.hasAnnotation(fieldType)) {
                if (this.springContext.getObjectConstructor().isSpringBootController(fieldType.toClass())) {
                    collected.putAll(collectRepositories(fieldType, examinedTypes, index));
                }
                continue;
            }
            // collectInto never replaces an existing key, so the first source that yields a
            // repository type keeps its entry.
            new RepositoryCollector(fieldType.toClass(), index).collectInto(collected);
        }
        for (Method m : current.toClass().getDeclaredMethods()) {
            ResolvedType returnType = m.getReturnType().isArray() ? ResolvedType.of(m.getReturnType().getComponentType())
                : ResolvedType.of(m.getReturnType());
            if (!MockBeanInjector.hasAnnotation(returnType)) {
                if (this.springContext.getObjectConstructor().isSpringBootController(returnType.toClass())) {
                    collected.putAll(collectRepositories(returnType, examinedTypes, index));
                }
            } else {
                new RepositoryCollector(returnType.toClass(), index).collectInto(collected);
            }
            // Parameter types are not unwrapped from arrays, unlike field and return types.
            for (Class param : m.getParameterTypes()) {
                ResolvedType paramType = ResolvedType.of(param);
                if (!MockBeanInjector.hasAnnotation(paramType)) {
                    if (this.springContext.getObjectConstructor().isSpringBootController(paramType.toClass())) {
                        collected.putAll(collectRepositories(paramType, examinedTypes, index));
                    }
                } else {
                    new RepositoryCollector(paramType.toClass(), index).collectInto(collected);
                }
            }
        }
        return collected;
    }

    /**
     * Each call starts with a fresh examined set, so results never depend on earlier calls.
     */
    public final Map<ResolvedType, DataRepository> findRepositories(
        ResolvedType currentType, ClassIndex index) {
        try {
            return collectRepositories(currentType, new HashSet<>(), index);
        } catch (LinkageError e) {
            // A target that cannot be inspected is treated as having no repositories.
            return new HashMap<>();
        }
    }

    /**
     * Try to find a Spring context startup class for the given package name. This
     * method starts from the most specific package name (i.e., the whole given name)
     * and strips off the final package name until a single matching class is found.
     * If no such class is found, or more than one class matches the same package
     * name, {@code null} is returned.
     *
     * @param packageName the package name to start the search from
     * @param candidates the names of the available classes
     * @param classLoader the class loader to load classes
     * @return the startup class for the given package, or {@code null} if no
     *         appropriate class could be found
     */
    public static Class<?> findSpringStartupClass(String packageName,
        Collection<String> candidates, ClassLoader classLoader) {
        // The empty package is not searched at all.
        if (packageName.isEmpty()) {
            return null;
        }
        String currentPackage = packageName;
        // A second value of true means keep climbing, because no candidate matched or it failed to
        // load. False means stop and return the first value, which is null when the match was
        // ambiguous. For example, from "com.a.b" with no class there and one class in "com.a", the
        // second pass returns that class.
        while (currentPackage != null) {
            Pair<Class<?>, Boolean> result =
                resolveStartupClass(currentPackage, candidates, classLoader);
            if (!result.second) {
                return result.first;
            }
            currentPackage = IndentationUtil.parentPackageOf(currentPackage);
        }
        return null;
    }

    private static Pair<Class<?>, Boolean> resolveStartupClass(
        String packageName, Collection<String> candidates, ClassLoader classLoader) {
        // Candidate names may use '/' separators and are converted to dotted form. The package
        // must match exactly, so classes in subpackages are not counted.
        Set<String> matchingCandidates =
            candidates.stream().map(name -> name.replace('/', '.'))
                .filter(name -> IndentationUtil.packageOf(name).equals(packageName))
                .collect(Collectors.toSet());
        if (matchingCandidates.isEmpty()) {
            return Pair.of(null, true);
        }
        // Ambiguity ends the whole search with null instead of trying parent packages.
        if (matchingCandidates.size() > 1) {
            LOGGER.warn("Found " + matchingCandidates.size()
                + " classes that could be used to start Spring with. "
                + "It is not clear which one we should use, so we give up here.");
            return Pair.of(null, false);
        }
        try {
            String startupClassName = matchingCandidates.iterator().next();
            return Pair
                .of(Class.forName(startupClassName, false, classLoader), false);
        } catch (ClassNotFoundException e) {
            // A matching name that cannot be loaded lets the search continue with the parent
            // package.
            return new Pair<>(null, true);
        }
    }

    /**
     * Inner class, so it can reach the enclosing scanner's springContext.
     */
    final class RepositoryCollector {
        private final GenericTypeResolver typeResolver;
        private final ResolvedType repositoryType;
        /**
         * The checks below throw AssertionError only when assertions are enabled for
         * RepositoryScanner.
         */
        private static boolean ASSERTIONS_DISABLED =
            !RepositoryScanner.class.desiredAssertionStatus();

        RepositoryCollector(Class<?> repositoryInterface, ClassIndex index) {
            // Precondition: the repository type must be an interface.
            if (!ASSERTIONS_DISABLED && !repositoryInterface.isInterface()) {
                throw new AssertionError();
            }
            this.typeResolver =
                new GenericTypeResolver(IndentationUtil.nameOf(repositoryInterface),
                    repositoryInterface.getClassLoader(), index);
            this.repositoryType = this.typeResolver.resolveType(repositoryInterface, 0);
        }

        final void collectInto(Map<ResolvedType, DataRepository> results) {
            // Neither the base Repository type itself nor a type whose declaringContext is null
            // produces a repository.
            if (this.repositoryType.toClass().equals(springContext.getIsolatedTypes().Repository())
                || this.repositoryType.declaringContext() == null) {
                return;
            }

            List<ResolvedType> repositoryTypes = new ArrayList<>();
            // Fills repositoryTypes with this interface and its annotated supertypes, and returns
            // the supertype equal to the isolated Repository type.
            ResolvedType bestBaseType = findRepositoryTypes(repositoryTypes);

            if (!ASSERTIONS_DISABLED && (bestBaseType == null || repositoryTypes.isEmpty())) {
                throw new AssertionError();
            }
            // The base type must carry exactly two type arguments, and the first must be an entity
            // class. buildRepository reads both of them.
            if (!ASSERTIONS_DISABLED && bestBaseType.getTypeArguments().length != 2) {
                throw new AssertionError();
            }
            if (!ASSERTIONS_DISABLED
                && !springContext.getObjectConstructor().isSpringEntityClass(bestBaseType.getTypeArguments()[0].toClass())) {
                throw new AssertionError();
            }

            // Every collected type is built against the same base type. Keys already present are
            // left untouched.
            for (ResolvedType typeToBuild : repositoryTypes) {
                if (!results.containsKey(typeToBuild)) {
                    results.put(typeToBuild, buildRepository(typeToBuild, bestBaseType));
                }
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private DataRepository buildRepository(ResolvedType managedRepository,
            ResolvedType direct) {
            // Only methods declared directly on the interface are listed, not inherited ones.
            List implementedMethods = new ArrayList<>();
            for (Method m : managedRepository.toClass().getDeclaredMethods()) {
                implementedMethods.add(this.typeResolver.resolveExecutable(managedRepository, m, 0).getSignature());
            }
            // Passes the interface class together with the classes of the base type's first and
            // second type arguments.
            return springContext.getObjectConstructor().buildDataRepository(managedRepository.toClass(),
                direct.getTypeArguments()[0].toClass(), direct.getTypeArguments()[1].toClass(), implementedMethods);
        }

        private ResolvedType findRepositoryTypes(List<ResolvedType> outRepositoryTypes) {
            ResolvedType bestBaseType = null;
            // The scanned interface itself always comes first in the list.
            outRepositoryTypes.add(this.repositoryType);
            for (ResolvedType resolved : TypeUtil.getAllSupertypes(this.repositoryType)) {
                if (resolved.toClass().equals(springContext.getIsolatedTypes().Repository())) {
                    // At most one supertype may be the Repository type.
                    if (!ASSERTIONS_DISABLED && bestBaseType != null) {
                        throw new AssertionError();
                    }
                    bestBaseType = resolved;
                } else if (MockBeanInjector.hasAnnotation(resolved)) {
                    outRepositoryTypes.add(resolved);
                }
            }
            return bestBaseType;
        }
    }
}
