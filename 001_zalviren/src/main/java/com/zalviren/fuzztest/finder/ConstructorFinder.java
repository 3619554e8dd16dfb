package com.zalviren.fuzztest.finder;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.util.ClassNameFilter;
import com.zalviren.fuzztest.ranking.MemberRanker;
import com.zalviren.index.ClassIndex;
import com.zalviren.reflection.ReflectionUtils;
import com.zalviren.tir.types.ResolvedType;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.rmi.server.UID;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Find constructors for inserting a constructor invocation in a test.
 */
public final class ConstructorFinder {

  /**
   * Log for trace information during fuzz test generation.
   */
  private static final Logger LOG = LogFactory.getLogger(MethodFinder.class);

  /**
   * The index used to restrict the constructors found.
   */
  private final ClassIndex index;

  /**
   * Limit on the number of constructors returned by searching for constructors.
   */
  private final int limit;
  
  /**
   * Resolver used to rank the constructors, because we are not always interested in all of the
   * constructors for a specific type.
   */
  private final MemberRanker resolver;
  
  
  /**
   * Package prefix defining the scope of the constructor searches.
   */
  private final String packagePrefix;
  
  /**
   * Create useful constructor instances for specific types.
   */
  private static final Map<Class<?>, List<Constructor<?>>> CONSTRUCTORS_BY_CLASS;
  
  static {
    // Hand-picked constructors for library types, taking only primitives or a byte array. They are
    // used instead of searching the declared constructors of these classes.
    Map<Class<?>, List<Constructor<?>>> constructors = new HashMap<>();
    constructors.put(
        ByteArrayInputStream.class, 
        Arrays.asList(ReflectionUtils.getConstructor(
            ByteArrayInputStream.class, 
            new Class[] {byte[].class})));
    constructors.put(
        Date.class,
        Arrays.asList(ReflectionUtils.getConstructor(Date.class, new Class[] {long.class})));
    constructors.put(
        UID.class, 
        Arrays.asList(
            ReflectionUtils.getConstructor(UID.class, new Class[] {short.class}),
            ReflectionUtils.getConstructor(UID.class, new Class[] {int.class, long.class, short.class})));
    
    constructors.put(
        GregorianCalendar.class, 
        Arrays.asList(
            ReflectionUtils.getConstructor(
                GregorianCalendar.class, 
                new Class[] {int.class, int.class, int.class}),
            ReflectionUtils.getConstructor(
                GregorianCalendar.class, 
                new Class[] {int.class, int.class, int.class, int.class, int.class}), 
            ReflectionUtils.getConstructor(
                GregorianCalendar.class, 
                new Class[] {int.class, int.class, int.class, int.class, int.class, int.class})));
    constructors.put(
        SplittableRandom.class, 
        Arrays.asList(
            ReflectionUtils.getConstructor(
                SplittableRandom.class, 
                new Class[] {long.class})));
    // The map is read-only after class initialization. The lists it holds are returned directly
    // and shared by every caller.
    CONSTRUCTORS_BY_CLASS = Collections.unmodifiableMap(constructors);
  }


  /** 
   * Constructor for a constructor finder, which searches for constructors of a type.
   *
   * @param index the index used to check that found constructors are in scope
   * @param limit limit on the number of constructors being added
   * @param resolver used to rank the constructors
   * @param packagePrefix restriction on the packages found constructors of indexed classes are in
   */
  public ConstructorFinder(ClassIndex index, int limit, MemberRanker resolver, 
      String packagePrefix) {
    this.index = index;
    this.limit = limit;
    this.resolver = resolver;
    this.packagePrefix = packagePrefix;
  }



  /**
   * Find constructors for a type, either from the built-in table or from the declared
   * constructors of the type.
   * 
   * @param returnType the type whose constructors are searched
   *
   * @return a list of the constructor candidates found
   */
  public final List<Constructor<?>> findConstructors(ResolvedType returnType) {
    Class<?> returnClazz = returnType.toClass();
    // The built-in table wins. A listed class never has its declared constructors ranked, and
    // neither the limit nor the scope check applies to it.
    List<Constructor<?>> found = CONSTRUCTORS_BY_CLASS.get(returnClazz);
    if (found == null) {
      Constructor<?>[] all = null;
      
      // Any failure, including linkage errors, counts as having no constructors, so ranking runs
      // over an empty array instead of propagating.
      try {
        all = returnClazz.getDeclaredConstructors();
      } catch (Throwable x) {
        all = new Constructor<?>[0];
      }
      // Only constructors that pass the name filter and the index scope check are ranked. The
      // limit passes to rankConstructors to cap the result.
      found = MemberRanker.rankConstructors(all, ctor -> {
        if (!isUsable(ctor, returnClazz)) {
          return false;
        }
        return index.isInScope(ctor, packagePrefix);
      }, limit);
    }

    return found;
  }

  /**
   * Test if a constructor might be useful for finding instances.
   *
   * @param ctor the constructor that might be useful for generating instances of the type
   * @param returnClazz the class declaring the constructor
   *
   * @return true if a given constructor might be worth using to create instances of the type 
   */
  private static boolean isUsable(Constructor<?> ctor, Class<?> returnClazz) {
    // The declaring class is checked first, so a disallowed class rejects all its constructors
    // whatever their parameters.
    if (!ClassNameFilter.isAllowed(returnClazz.getName())) {
      return false;
    }

    // A single disallowed parameter type rejects the constructor. A constructor with no parameters
    // always passes, because allMatch on an empty stream is true.
    if (ctor.getParameterTypes() != null
        && !Stream.of(ctor.getParameterTypes())
        .allMatch(param -> ClassNameFilter.isAllowed(param.getName()))) {
      return false;
    }
    
    return true;
  }

}
