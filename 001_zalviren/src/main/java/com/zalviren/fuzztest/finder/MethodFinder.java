package com.zalviren.fuzztest.finder;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.util.ClassNameFilter;
import com.zalviren.cover.util.Optionals;
import com.zalviren.fuzztest.ranking.MemberRanker;
import com.zalviren.index.ClassIndex;
import com.zalviren.mutation.Mutant;
import com.zalviren.reflection.ReflectionUtils;
import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Find methods that produce values of a given type.
 */
public class MethodFinder {

  /**
   * Log for trace information during fuzz test generation.
   */
  private static final Logger LOG = LogFactory.getLogger(MethodFinder.class);

  /**
   * The index to find methods in.
   */
  private final ClassIndex index;
  
  
  /**
   * Limit on the number of methods returned by searching for methods.
   */
  private final int limit;
  
  /**
   * Resolver used to rank the methods, because we are not always interested in all of the methods
   * for a specific type.
   */
  private final MemberRanker resolver;

  /**
   * Package prefix defining the scope of the method searches.
   */
  private final String packagePrefix;

  /**
   * Class loader that sees the subject's classes, used to load the methods found in the index.
   */
  private final ClassLoader classLoader;


  /** 
   * Constructor for a method finder, which searches for methods in the system under test or
   * the code base of the system under test.
   *
   * @param index the index containing the subject's types and all of their methods, used to find
   *        methods by their return type
   * @param limit of the number of methods being added
   * @param resolver used to rank and choose which methods to use
   * @param packagePrefix limit to classes in package or inner package
   * @param classLoader loads the subject's classes that declare the methods found
   */
  public MethodFinder(ClassIndex index, int limit, MemberRanker resolver, String packagePrefix,
      ClassLoader classLoader) {
    this.index = index;
    this.limit = limit;
    this.resolver = resolver;
    this.packagePrefix = packagePrefix;
    this.classLoader = classLoader;
  }

  /**
   * Find the `valueOf(long)` method of {@link BigDecimal} or {@link BigInteger}.
   *
   * @param returnType the type to find the method for
   *
   * @return the `valueOf` method, or empty for any other type
   */
  private Optional<Method> findValueOfMethod(ResolvedType returnType) {
    // Only BigDecimal and BigInteger get the valueOf(long) shortcut. Any other type yields empty,
    // so the index search runs alone.
    List<Class<?>> supportedClasses = Arrays.asList(BigDecimal.class, BigInteger.class);
    Class<?> returnClass = returnType.toClass();
    if (!supportedClasses.contains(returnClass)) {
      return Optional.empty();
    }
    // This method is looked up directly, bypassing the index, the scope check and ClassNameFilter.
    return Optional.of(ReflectionUtils.getMethod(returnClass, "valueOf", new Class[] { long.class }));
  }

  /**
   * Helper method. Loads a mutant, handling any exceptions if necessary.
   * 
   * @param given A mutant to load.
   * @param classLoader the class loader to load the method with.
   * 
   * @return The method found, or empty if something went wrong loading the method.
   */
  private static Optional<Method> loadMethod(Mutant given, ClassLoader classLoader) {
    // Any Exception while resolving, including a failed cast to Method, becomes empty. One
    // unloadable entry therefore does not abort the search.
    try {
      return Optional.of((Method) given.resolve(classLoader));

    } catch (Exception x) {
      return Optional.empty();
    }
  }

  /**
   * Find methods in the index based on the return type of the methods.
   * 
   * @param returnType the type to search return types by
   *
   * @return the first of the ranked method candidates found in the index, or empty
   */
  private Optional<Method> findMethodsByReturnType(ResolvedType returnType) {
    List<Method> found = null;
    // void has no values to produce, so no producer method is searched.
    if (ResolvedType.VOID.equals(returnType)) {
      return Optional.empty();
    }
    
    // Methods are resolved with the subject's class loader, and entries that fail to load are
    // dropped.
    found = index.findMethodsByReturnType(returnType.toClass().getName()).stream()
        .flatMap(i -> Optionals.stream(loadMethod(i, classLoader)))
        .collect(Collectors.toList());
    
    // The declaring class and every parameter type must pass ClassNameFilter, then the index scope
    // check. The same rule applies to constructors.
    found = MemberRanker.rankMethods(found, method -> {
      if (!ClassNameFilter.isAllowed(method.getDeclaringClass().getName())) {
        return false;
      }
      if (method.getParameterTypes() != null
          && !Stream.of(method.getParameterTypes())
          .allMatch(param -> ClassNameFilter.isAllowed(param.getName()))) {
        return false;
      }
      return index.isInScope(method, packagePrefix);
    }, limit);
    
    if (found.isEmpty()) {
      return Optional.empty();
    }
    
    // Only the top-ranked method is returned, even though up to limit methods were ranked.
    return Optional.of(found.get(0));
  }

  /**
   * Find methods to use for a specific argument/return type.
   *
   * @param returnType to find methods for
   *
   * @return the usable methods.
   */
  public final Stream<Method> findMethods(ResolvedType returnType) {
    // Finders run in order, so for BigDecimal and BigInteger valueOf comes before any index
    // result. Each finder contributes at most one method.
    return Stream.<Function<ResolvedType, Optional<Method>>>of(
        this::findValueOfMethod,
        this::findMethodsByReturnType)
        .flatMap(finder -> Optionals.stream(finder.apply(returnType)));
  }
}
