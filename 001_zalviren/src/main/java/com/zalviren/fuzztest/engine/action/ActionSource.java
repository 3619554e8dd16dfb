/*
 * Callback that receives a test and one of its expressions and hands zero or more ranked actions
 * to the consumer.
 */
package com.zalviren.fuzztest.engine.action;

import com.zalviren.fuzztest.engine.RankedTest;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.TirExpression;

import java.util.function.Consumer;

public interface ActionSource {

  void forEachAction(
      TestCase tir,
      TirExpression expression,
      int testId,
      int depth,
      int rank,
      Consumer<RankedTest> consumer);
}
