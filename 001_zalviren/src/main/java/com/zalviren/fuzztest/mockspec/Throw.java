package com.zalviren.fuzztest.mockspec;

/**
 * Throw an exception from a mocked method.
 * 
 * @param <T> type of the exception to be thrown from the method.
 */
public final class Throw<T> implements Action<T> {

  /**
   * The throwable object to be thrown from the mocked methods.
   */
  public final T throwable;
  
  /**
   * Constructor for an action of throw kind.
   *
   * @param throwable the exception or throwable instance to throw from a mocked method
   */
  public Throw(T throwable) {
    // T is not bounded to Throwable. Only OngoingStubbingVisitor needs a real Throwable here, and
    // it casts the field at that point.
    this.throwable = throwable;
  }

  /**
   * Accept action visitor.
   */
  @Override
  public final <U> U accept(ActionVisitor<T, U> visitor) {
    return visitor.visit(this);
  }
}
