/*
 * Inserts a mock setup right after the statement at its step, working on the copy made by
 * tir.copy().
 */
package com.zalviren.fuzztest.engine.action;

import com.zalviren.common.Equality;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.fuzztest.engine.TestRanking;
import com.zalviren.fuzztest.suggestion.DepthCandidate;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.mocks.MockSetupExpression;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallAction extends StepAction {

  private static final Logger LOG = LoggerFactory.getLogger(CallAction.class);

  private final DepthCandidate call;

  public CallAction(
      TestCase tir, int testId, int depth, TirExpression.Step step, DepthCandidate call, int rank) {
    super(tir, testId, depth, rank, step);
    this.call = call;
  }

  @Override
  public final TestRanking apply() {
    TestCase test = this.tir.copy();
    Optional<Pair<TirExpression, Integer>> callTarget = Equality.findStep(test, step);
    if (!callTarget.isPresent()) {
      // The step may be missing from the copy; the action then yields an empty ranking.
      return TestRanking.EMPTY;
    }
    ((MockSetupExpression) call.candidate.getExpression()).setMockedInstance(callTarget.get().first);
    // The candidate's expression, cast to MockSetupExpression and bound to the located instance
    // just above, is inserted at the next index so it follows that statement.
    test.getBuilder().insert(test, callTarget.get().second + 1, call.candidate);
    return new TestRanking(test);
  }

  @Override
  protected final void describe(StringBuilder builder) {
    builder.append(call);
    super.describe(builder);
  }
}
