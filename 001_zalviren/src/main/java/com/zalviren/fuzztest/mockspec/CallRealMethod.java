package com.zalviren.fuzztest.mockspec;

/**
 * Call the method that would usually be called, i.e. do nothing special when the method is mocked.
 * 
 * @param <T> not used by this class but has to be used to be able to substitute for the generic 
 *            parent interface in terms of type being returned, thrown or executed by an action
 *            attached to an argument matcher.
 */
public final class CallRealMethod<T> implements Action<T> {

  /**
   * Accept action visitor.
   */
  @Override
  public final <U> U accept(ActionVisitor<T, U> visitor) {
    // Double dispatch: the compiler picks the CallRealMethod overload of visit from the static
    // type of this.
    return visitor.visit(this);
  }
}
