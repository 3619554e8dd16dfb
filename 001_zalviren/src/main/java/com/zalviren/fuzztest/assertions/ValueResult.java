/*
 * Carries a replayed call's return value; exception and failure accessors return null.
 */
package com.zalviren.fuzztest.assertions;

final class ValueResult implements ReplayExecutor.Result {

  ValueResult(Object value) {
    this.value = value;
  }

  @Override
  public Object getValue() {
    return value;
  }

  private Object value;
}
