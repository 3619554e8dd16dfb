package com.zalviren.fuzztest.engine;

import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.suggestion.Suggester;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.d.recorded.RecordedValuesStore;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.TirExpression;

import java.util.Collection;

/**
 * Bundles arguments needed by {@link FuzzRunner}
 */
public interface FuzzContext {

  /**
   * DefaultFuzzContext hands this suggester to every follow-up task created by createTasks.
   */
  TargetSuggester getTargetSuggester();

  /**
   * @return the ExpressionBuilder with which the test was built
   */
  ExpressionBuilder getTestCode();

  /**
   * @return store for recorded values
   */
  RecordedValuesStore getValuesStore();

  /**
   * @return (optional) Spring Boot tests require some additional Spring specific logic
   */
  SpringContext getSpringContext();

  /**
   * @return maximum time for executing a test case
   */
  long getTimeLimit();

  /**
   * @param executionResult result of executing the test containing the given expression
   * @param expression    the expression to check
   * @return whether the given expression is acceptable for the given result
   */
  boolean isAcceptable(TirExpression expression, ExecutionResult executionResult);

  /**
   * @param executionResult result of executing the test containing the given expression
   * @param expression    the expression to check against a
   *                      {@link com.zalviren.fuzztest.shared.proxy.dfuzz.MethodMockRequiredException}
   * @return whether the given expression and given exception describe mock setup
   */
  boolean isMockRelated(TirExpression expression, ExecutionResult executionResult);

  /**
   * Applies the necessary mocks to the given test
   *
   * @param input      test to simplify
   */
  TestCase simplify(TestCase input);

  /**
   * Create a collection of follow-up tasks for the given execution result
   *
   * @param result result of executing a test
   */
  Collection<RankedTest> createTasks(ExecutionResult result);

  /**
   * Returns the suggester for generating objects.
   *
   * @return the suggester for generating objects.
   */
  Suggester getSuggester();
}
