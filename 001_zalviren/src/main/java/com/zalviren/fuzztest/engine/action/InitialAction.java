package com.zalviren.fuzztest.engine.action;

import com.zalviren.fuzztest.engine.RankedTest;
import com.zalviren.fuzztest.engine.TestRanking;
import com.zalviren.tir.TestCase;

import java.util.Collections;

/**
 * Seed action that wraps the starting test unchanged, with testId 0, depth 2 and rank 0.
 */
public final class InitialAction extends RankedTest {

  public InitialAction(TestCase state) {
    super(state, 0, 2, 0);
  }

  @Override
  public final TestRanking apply() {
    // Keeps the test as it is, with an empty list of follow-up actions.
    return new TestRanking(this.tir, Collections.emptyList());
  }

  @Override
  public final String toString() {
    return "InitialAction";
  }
}
