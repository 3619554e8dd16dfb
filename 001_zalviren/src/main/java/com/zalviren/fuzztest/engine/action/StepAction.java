/*
 * Base for actions that edit the statement at a fixed step; the step takes part in equality and
 * hashing and is appended by describe.
 */
package com.zalviren.fuzztest.engine.action;

import com.zalviren.fuzztest.engine.RankedTest;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.TirExpression;

import java.util.Objects;

public abstract class StepAction extends RankedTest {

  protected final TirExpression.Step step;

  protected StepAction(
      TestCase tir, int testId, int depth, int rank, TirExpression.Step step) {
    super(tir, testId, depth, rank);
    this.step = step;
  }

  public final TirExpression.Step getStep() {
    return step;
  }

  @Override
  protected void describe(StringBuilder builder) {
    // Subclasses append their own text first. A separating space is added only when that text does
    // not already end in whitespace, and an empty builder would make charAt throw.
    if (!Character.isWhitespace(builder.charAt(builder.length() - 1))) {
      builder.append(" ");
    }
    builder.append("at step ").append(step);
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    StepAction other = (StepAction) o;
    return step.equals(other.step);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), step.hashCode());
  }
}
