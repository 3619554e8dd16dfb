package com.zalviren.fuzztest.mockspec;

import com.zalviren.tir.types.ResolvedType;

/**
 * Matches all objects of a specific type.
 * 
 * @param <T> type of the argument being matched - not used by instances of this class but
 *            useful for the visitor methods handling this matcher.
 */
public final class TypeMatcher<T> implements ArgumentMatcher<T> {

  /**
   * The type of the method argument to be matched by the matcher.
   */
  public final ResolvedType type;

  /**
   * Constructor for a matcher of a specific type.
   *
   * @param matchedType type of argument matched by the type matcher
   */
  public TypeMatcher(ResolvedType matchedType) {
    // Only the resolved type is stored and there is no value. Every mapper therefore copies the
    // type across unchanged.
    this.type = matchedType;
  }

  /**
   * API for a visitor visiting this particular kind of matcher.
   */
  @Override
  public final <U> U accept(MatcherVisitor<T, U> visitor) {
    return visitor.visit(this);
  }
}
