package com.zalviren.fuzztest.mockspec;

/**
 * Do nothing when the mocked method is called.
 * 
 * @param <T> not used by this class but has to be used to be able to substitute for the generic 
 *            parent interface in terms of type being returned, thrown or executed by an action
 *            attached to an argument matcher.
 */
public final class DoNothing<T> implements Action<T> {

  /**
   * Accept action visitor.
   */
  @Override
  public final <U> U accept(ActionVisitor<T, U> visitor) {
    // DoNothing carries no data, so visitors build their result from the action kind alone.
    return visitor.visit(this);
  }
}
