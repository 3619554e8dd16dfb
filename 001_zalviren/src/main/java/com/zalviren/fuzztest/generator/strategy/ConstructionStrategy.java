/*
 * Builds a mocked call to a method whose stubbed action returns an instance of the method's
 * declaring type, or null when that type is abstract. The instance comes from the delegate target
 * suggester, and its setup statements are placed before the mocked call. The result is one
 * candidate of rank 0 whose expression is the mocked call, or an empty list when the delegate
 * offers nothing for a concrete type.
 */
package com.zalviren.fuzztest.generator.strategy;

import com.zalviren.fuzztest.suggestion.Depth;
import com.zalviren.fuzztest.suggestion.DepthCandidate;
import com.zalviren.fuzztest.suggestion.DepthSuggester;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.invoke.MockSetup;
import com.zalviren.mutation.Mutant;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.mocking.ReturnAction;
import com.zalviren.tir.ast.core.mocking.MockAction;
import com.zalviren.tir.ast.core.mocking.MatcherExpression;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConstructionStrategy implements DepthSuggester {
  private final ExpressionBuilder builder;
  private final TargetSuggester delegate;

  public ConstructionStrategy(
      ExpressionBuilder builder,
      TargetSuggester delegate) {
    this.builder = builder;
    this.delegate = delegate;
  }

  @Override
  public final List<DepthCandidate> suggest(
      TirExpression root, ExecutableInstance method, Depth depth) {
    List<TirExpression> statements = new ArrayList<>();
    List<MatcherExpression> arguments = MockSetup.wrapArguments(method);
    MockAction action;
    // For an abstract declaring type the delegate is never asked, and the stub returns null.
    if (method.getDeclaringType().isAbstract()) {
      action = new ReturnAction(null);
    } else {
      // The depth value is passed on, and the enabled flag is true only when Mutant.isInSource
      // reports the method's executable.
      TargetInfo info =
          TargetInfo.builder(depth.getValue())
              .withEnabled(Mutant.isInSource(method.getExecutable()))
              .build();
      List<TargetCandidate> results = delegate.suggest(method.getDeclaringType(), info);
      if (!results.isEmpty()) {
        // Only the delegate's first candidate is used; its statements must come before the mocked
        // call that returns its expression.
        statements.addAll(results.get(0).candidate.getStatements());
        action = new ReturnAction(results.get(0).candidate.getExpression());
      } else {
        return Collections.emptyList();
      }
    }
    // A static method is mocked without a receiver, so root is ignored in that case.
    TirExpression invocation =
        method.isStatic() ? ExpressionBuilder.mockedCall(method, null, arguments, Collections.singletonList(action)) : ExpressionBuilder.mockedCall(method, root, arguments, Collections.singletonList(action));
    // The invocation is added last and is also the candidate's expression.
    statements.add(invocation);
    return Collections.singletonList(new DepthCandidate(new ExpressionArgument(statements, invocation),0, this));
  }
}
