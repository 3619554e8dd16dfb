/*
 * Immutable outcome of running one ranked test: the resulting state and index, the action that
 * produced it, its classification, and optionally the recorded values and the thrown error.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.tir.TestCase;

public final class ExecutionResult {

  public enum Outcome {
    KEEP,
    INTERESTING,
    NOT_INTERESTING,
    NO_NEW_COVERAGE,
    FUZZTEST_EXCEPTION
  }

  public final TestCase state;
  public final int index;
  public final RankedTest action;
  public final Outcome outcome;
  public final RecordedValues recordedValues;
  public final Throwable error;

  public ExecutionResult(
      TestCase state,
      int index,
      RankedTest action,
      Outcome outcome,
      RecordedValues recordedValues,
      Throwable error) {
    this.state = state;
    this.index = index;
    this.action = action;
    this.outcome = outcome;
    this.recordedValues = recordedValues;
    this.error = error;
  }

  /**
   * Leaves recordedValues and error null, for results with no recording and no failure.
   */
  public ExecutionResult(TestCase state, int index, RankedTest action, Outcome outcome) {
    this.state = state;
    this.index = index;
    this.action = action;
    this.outcome = outcome;
    this.recordedValues = null;
    this.error = null;
  }
}
