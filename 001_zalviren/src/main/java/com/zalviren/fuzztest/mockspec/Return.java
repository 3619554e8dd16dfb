package com.zalviren.fuzztest.mockspec;

/**
 * Return a value from a mocked method.
 * 
 * @param <T> type of the value being returned from the method.
 */
public final class Return<T> implements Action<T> {

  /**
   * The value to return from the mocked methods.
   */
  public final T value;

  /**
   * Constructor for an action of return kind.
   *
   * @param result value to return from the mocked method
   */
  public Return(T result) {
    // No check is made here. Each visitor casts the value to the form its stage expects, such as
    // ReflectiveResult or TirExpression.
    this.value = result;
  }

  /**
   * Accept action visitor.
   */
  @Override
  public final <U> U accept(ActionVisitor<T, U> visitor) {
    return visitor.visit(this);
  }
}
