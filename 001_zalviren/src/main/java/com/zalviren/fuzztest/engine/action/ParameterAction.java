/*
 * Inserts a lazily built argument expression after the statement at its step, on a copy of the
 * test. name records the property being set; ActionExpander reads it to skip that property in the
 * next round.
 */
package com.zalviren.fuzztest.engine.action;

import com.zalviren.common.Equality;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.engine.TestRanking;
import com.zalviren.fuzztest.suggestion.LazyCandidate;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.TirExpression;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;

public class ParameterAction extends StepAction {

  private static final Logger LOG = LogFactory.getLogger(ParameterAction.class);

  private LazyCandidate argument;
  public final String name;

  public ParameterAction(
      TestCase tir,
      int testId,
      int depth,
      TirExpression.Step step,
      LazyCandidate argument,
      String name,
      int rank) {
    super(tir, testId, depth, rank, step);
    this.argument = argument;
    this.name = name;
  }

  @Override
  public final TestRanking apply() {
    TestCase test = this.tir.copy();
    Optional<Pair<TirExpression, Integer>> call = Equality.findStep(test, step);
    if (!call.isPresent()) {
      return TestRanking.EMPTY;
    }
    // The factory builds the value from the expression located in the copy.
    ExpressionArgument value = argument.factory.apply(call.get().first);
    test.getBuilder().insert(test, call.get().second + 1, value);
    return new TestRanking(test);
  }

  @Override
  protected final void describe(StringBuilder builder) {
    builder.append(argument);
    super.describe(builder);
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    // Beyond what super.equals checks, two actions are equal only when their arguments are sameAs
    // each other.
    return this.argument.sameAs(((ParameterAction) o).argument);
  }

  @Override
  public int hashCode() {
    // Equal actions need equal hashKey values for this hash to agree with equals.
    return Objects.hash(super.hashCode(), argument.hashKey());
  }
}
