package com.zalviren.fuzztest.mockspec;

/**
 * Interface for visitors for the different type of actions in {@link Action}.
 * 
 * @param <T> type of the values allowed to be returned, thrown or executed from the method.
 * @param <U> type of the object visitors generate while visiting the actions.
 */
public interface ActionVisitor<T, U> {

  /**
   * One overload per Action class. Adding an Action kind needs a new overload here and in every
   * visitor.
   */
  U visit(CallRealMethod<T> action);

  U visit(DoNothing<T> action);

  U visit(Return<T> action);

  U visit(Throw<T> action);
}
