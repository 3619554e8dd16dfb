package com.zalviren.fuzztest.finder;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractQueue;
import java.util.AbstractSequentialList;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TransferQueue;

/**
 * Map of default implementations to be used for interfaces during generation of test fixtures.
 */
public final class ImplementationMap {

  /**
   * Mapping from interface to implementation.
   */
  private static Map<String, String> IMPLEMENTATIONS;

  static {
    // Keys and values are binary class names from getName(). Lookups must use the same form, for
    // example java.util.Map$Entry rather than java.util.Map.Entry.
    IMPLEMENTATIONS = new HashMap<>();

    // Register implementation types for Java Collections interfaces
    register(Iterable.class, ArrayList.class);
    register(Collection.class, ArrayList.class);
    register(AbstractCollection.class, ArrayList.class);
    register(List.class, ArrayList.class);
    register(AbstractList.class, ArrayList.class);
    register(Set.class, HashSet.class);
    register(AbstractSet.class, HashSet.class);
    register(Map.class, HashMap.class);
    register(AbstractMap.class, HashMap.class);
    // Both classes here are nested, so they are stored as java.util.Map$Entry and
    // java.util.AbstractMap$SimpleEntry.
    register(Map.Entry.class, AbstractMap.SimpleEntry.class);
    register(Dictionary.class, Hashtable.class);
    register(Queue.class, LinkedList.class);
    register(Deque.class, LinkedList.class);
    register(AbstractSequentialList.class, LinkedList.class);
    // ArrayBlockingQueue has no no-argument constructor. Creating it needs a capacity.
    register(AbstractQueue.class, ArrayBlockingQueue.class);
    register(NavigableSet.class, TreeSet.class);
    register(SortedSet.class, TreeSet.class);
    register(NavigableMap.class, TreeMap.class);
    register(SortedMap.class, TreeMap.class);

    // Register implementation types for Java Concurrency interfaces
    register(BlockingDeque.class, LinkedBlockingDeque.class);
    // Same choice as for AbstractQueue, so it also needs a capacity.
    register(BlockingQueue.class, ArrayBlockingQueue.class);
    register(ConcurrentMap.class, ConcurrentHashMap.class);
    register(ConcurrentNavigableMap.class, ConcurrentSkipListMap.class);
    register(TransferQueue.class, LinkedTransferQueue.class);
  }

  /**
   * Register a mapping between an abstract type and the concrete class that should be instantiated
   * when the type is requested during type instantiation.
   *
   * @param <T> the abstract type
   * @param superType the abstract type to register
   * @param subType the concrete class to use for the abstract type
   */
  private static <T> void register(Class<T> superType, Class<? extends T> subType) {
    // The bound Class<? extends T> makes the compiler reject a subType that does not extend or
    // implement superType. Registering the same type twice keeps the last mapping.
    ImplementationMap.IMPLEMENTATIONS.put(superType.getName(), subType.getName());
  }

  /**
   * Find a name of a superclass in the built-in map of superclass to implementation.
   * 
   * @param typeName the name of the superclass to find implementation for
   * 
   * @return empty or the implementation name of the type provided
   */
  public static Optional<String> findImplementation(String typeName) {
    // Lookup is by exact name only. Subclasses of registered types and unregistered names all give
    // empty.
    String entry = IMPLEMENTATIONS.get(typeName);
    if (entry == null) {
      return Optional.empty(); 
    }

    return Optional.of(entry);
  }
}
