package com.zalviren.fuzztest.mockspec;

/**
 * Matcher matching an argument of the method equal to a specific value.
 * 
 * @param <T> type of the argument being matched.
 */
public final class EqualsMatcher<T> implements ArgumentMatcher<T> {

  /**
   * The value to match the method arguments to.
   */
  public final T value;

  /**
   * Constructor for the matcher by value.
   *
   * @param value matches all arguments equal to this value
   */
  public EqualsMatcher(T value) {
    // The mappers cast this value to their stage's form, ReflectiveResult or StringConstant. A
    // mismatch surfaces as ClassCastException.
    this.value = value;
  }

  /**
   * API for a visitor visiting this specific kind of matcher.
   */
  @Override
  public final <U> U accept(MatcherVisitor<T, U> visitor) {
    return visitor.visit(this);
  }
}
