package com.zalviren.fuzztest.finder;

/**
 * An object that generates a some type of object with a hint to what the returned object should be
 * used for.
 *
 * @param <T> type of the returned objects 
 */
public interface Generator<T> {
  /**
   * Implementations receive the request's depth, name, kind and type through the hint.
   */
  T get(GenerationHint<T> hint);
}
