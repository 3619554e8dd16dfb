/*
 * Carries the exception a replayed call threw; value and failure accessors stay null.
 */
package com.zalviren.fuzztest.assertions;

final class ExceptionResult implements ReplayExecutor.Result {

  ExceptionResult(Throwable targetException) {
    this.exception = targetException;
  }

  @Override
  public Throwable getTargetException() {
    return exception;
  }

  private Throwable exception;
}
