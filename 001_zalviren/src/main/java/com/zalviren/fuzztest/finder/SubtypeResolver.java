package com.zalviren.fuzztest.finder;

import com.zalviren.fuzztest.ranking.MemberRanker;
import com.zalviren.index.Candidate;
import com.zalviren.index.ClassIndex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Resolver for subtypes to use in place of a type, taken from a built-in table or from the index.
 */
public final class SubtypeResolver {

  /**
   * Static subtypes to be used for specific types.
   */
  private static Map<String, List<String>> SUBTYPES;

  static {
    // Fixed choices for common library supertypes. These bypass the index, the scope and the
    // limit.
    Map<String, List<String>> subtypes = new HashMap<>();
    subtypes.put("java.io.InputStream", Arrays.asList("java.io.ByteArrayInputStream"));
    subtypes.put("java.io.OutputStream", Arrays.asList("java.io.ByteArrayOutputStream"));
    subtypes.put("java.io.Reader", Arrays.asList("java.io.StringReader"));
    subtypes.put("java.io.Writer", Arrays.asList("java.io.StringWriter"));
    subtypes.put("java.util.List", Arrays.asList("java.util.ArrayList"));
    subtypes.put("java.util.Set", Arrays.asList("java.util.HashSet"));
    // Collection lists two subtypes, giving both a list-based and a set-based choice.
    subtypes.put("java.util.Collection", Arrays.asList("java.util.ArrayList", "java.util.HashSet"));
    subtypes.put("java.util.Map", Arrays.asList("java.util.HashMap"));
    subtypes.put("java.lang.Iterable", Arrays.asList("java.util.ArrayList"));
    subtypes.put("java.lang.Number", Arrays.asList("java.lang.Integer"));
    subtypes.put("java.util.Deque", Arrays.asList("java.util.LinkedList"));
    subtypes.put("java.util.Queue", Arrays.asList("java.util.LinkedList"));
    subtypes.put("java.util.NavigableMap", Arrays.asList("java.util.TreeMap"));
    subtypes.put("java.util.SortedMap", Arrays.asList("java.util.TreeMap"));
    subtypes.put("java.util.NavigableSet", Arrays.asList("java.util.TreeSet"));
    subtypes.put("java.util.SortedSet", Arrays.asList("java.util.TreeSet"));
    subtypes.put("java.util.RandomAccess", Arrays.asList("java.util.ArrayList"));
    subtypes.put("java.util.Map$Entry", Arrays.asList("java.util.AbstractMap$SimpleEntry"));
    subtypes.put(
        "java.util.AbstractCollection",
        Arrays.asList("java.util.ArrayList", "java.util.HashSet"));
    subtypes.put("java.util.AbstractList", Arrays.asList("java.util.ArrayList"));
    subtypes.put("java.util.AbstractSequentialList", Arrays.asList("java.util.LinkedList"));
    subtypes.put("java.util.AbstractMap", Arrays.asList("java.util.HashMap"));
    subtypes.put("java.util.AbstractSet", Arrays.asList("java.util.HashSet"));
    subtypes.put("java.util.AbstractQueue", Arrays.asList("java.util.concurrent.ArrayBlockingQueue"));
    subtypes.put("java.util.Dictionary", Arrays.asList("java.util.Hashtable"));
    subtypes.put("org.xml.sax.ContentHandler", Arrays.asList("org.xml.sax.helpers.DefaultHandler"));
    // Read-only after initialization. findSubtypes hands these lists out directly.
    SUBTYPES = Collections.unmodifiableMap(subtypes);
  }

  /**
   * The index to find subtypes in.
   */
  private final ClassIndex index;
  
  /**
   * Resolver used to rank the subtypes, because we are not always interested in all of the
   * subtypes of a specific type.
   */
  private final MemberRanker resolver;
  
  /**
   * Limits the packages subtypes can be in.
   */
  private final String scope;

  /**
   * Constructor for a resolver of subtypes that should be used as implementations of a type.
   *
   * @param index containing the actual subclasses
   * @param resolver ranking and selecting which subtypes to use
   * @param scope of the packages where the classes should be
   */
  public SubtypeResolver(ClassIndex index, MemberRanker resolver, String scope) {
    this.index = index;
    this.resolver = resolver;
    this.scope = scope;
  }
  
  /**
   * The cache of calculated subtypes by parent type.
   */
  private Map<String, List<String>> subtypeCache = new HashMap<>();
  
  /**
   * Find known subtypes of a specific superclass type.
   * 
   * @param type the supertype to find subtypes for
   * @param limit The limit.
   *
   * @return a list of subtype class names
   */
  public final List<String> findSubtypes(Class<?> type, int limit) {
    String typeName = type.getName();
    List<String> implementations = SUBTYPES.get(typeName);
    // A table hit returns the full list without applying limit.
    if (implementations != null) {
      return implementations;
    }
    
    Function<String, List<String>> fetcher = (name) -> {
      // Subclasses come from the index restricted to scope, then are ranked and cut to limit.
      List<Candidate> allSubclasses = index.findSubclasses(name, scope);
      return MemberRanker.topClassNames(name, allSubclasses, limit);
    };
    
    // The cache key is the type name only. The limit of the first call for a type decides the
    // cached list for all later calls, whatever limit they pass.
    return subtypeCache.computeIfAbsent(typeName, fetcher);
  }

}
