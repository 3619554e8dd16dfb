package com.zalviren.fuzztest.invoke;

import com.zalviren.fuzztest.suggestion.GenerationContext;
import com.zalviren.fuzztest.suggestion.Suggester;
import com.zalviren.fuzztest.suggestion.Suggestion;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.index.MethodKeys;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Static helpers for wrapping literal values as candidates and for building static calls or
 * constructor invocations.
 */
public final class InvocationFactory {

  private InvocationFactory() {
    /* An instance of this class should never be instantiated */
  }

  /**
   * Create a candidate instance of the target type using the literal mechanism.
   *
   * @param target type of value to produce
   * @param value value to wrap
   * @param budget recursion budget left for nested suggestions
   * @param suggester suggester used to create candidates from the result
   * @return a candidate of the given primitive value
   */
  public static TargetCandidate wrapArgument(
      final ResolvedType target,
      final Object value,
      final int budget,
      final TargetSuggester suggester) {
    // The same constant serves as the only statement and as the value of the argument.
    final StringConstant stringConstant = new StringConstant(target, value);
    return new TargetCandidate(
        new ExpressionArgument(Collections.singletonList(stringConstant), stringConstant), budget,
        suggester);
  }

  /**
   * Create a list of candidate instances of an array of wrapped primitives using the literal
   * mechanism.
   *
   * @param target type of value to produce
   * @param array value to wrap
   * @param budget recursion budget left for nested suggestions
   * @param suggester suggester used to create candidates from the result
   * @return a candidates of the given array of primitive values
   */
  public static List<TargetCandidate> wrapArray(
      final ResolvedType target,
      final Object[] array,
      final int budget,
      final TargetSuggester suggester) {
    final List<TargetCandidate> expressions = new ArrayList<>();
    for (int elementIndex = 0; elementIndex < array.length; ++elementIndex) {
      // Each element gets a budget one lower than the element before it. With budget 5 and three
      // elements the budgets are 5, 4 and 3. No lower bound is applied, so budget 1 with four
      // elements gives 1, 0, -1 and -2.
      expressions.add(wrapArgument(target, array[elementIndex], budget - elementIndex, suggester));
    }
    return expressions;
  }

  /**
   * Create a list of candidate instances of a list of wrapped primitives using the literal
   * mechanism.
   *
   * @param target type of value to produce
   * @param list value to wrap
   * @param budget recursion budget left for nested suggestions
   * @param suggester suggester used to create candidates from the result
   * @return a candidates of the given list of primitive values
   */
  public static List<TargetCandidate> wrapList(
      final ResolvedType target,
      final List<Object> list,
      final int budget,
      final TargetSuggester suggester) {
    final List<TargetCandidate> expressions = new ArrayList<>();
    int elementIndex = 0;
    for (final Object element : list) {
      // Same decreasing budget as wrapArray, counted in the list's iteration order.
      expressions.add(wrapArgument(target, element, budget - elementIndex, suggester));
      ++elementIndex;
    }
    return expressions;
  }

  /**
   * Suggest an invocation for a static method or a constructor.
   *
   * @param type type on which to call the method or instantiate a new instance;
   * @param keys key identifying the method or constructor;
   * @param info additional information about the requested invocation;
   * @param builder builder for the new expressions;
   * @param suggester suggester for the parameters.
   */
  public static ExpressionArgument createInvocation(
      final ResolvedType type,
      final MethodKeys keys,
      final TargetInfo info,
      final ExpressionBuilder builder,
      final Suggester suggester) {
    // With assertions disabled, a missing executable makes get() throw NoSuchElementException. An
    // empty suggestion list makes get(0) throw IndexOutOfBoundsException.
    final Optional<ExecutableInstance> maybeExecutable =
        MethodCallFactory.tryResolve(builder.getContext(), type, keys);
    // The description is used only in the assertion messages.
    final String methodName = keys.forOwner(type.getName()).describe();
    assert maybeExecutable.isPresent() : "failed to create ExecutableType for " + methodName;
    final List<Suggestion> solutions =
        suggester.suggest(
            maybeExecutable.get(),
            GenerationContext.builder(info.getDepth())
                .withScope(info.getScope())
                .withName(info.getName())
                .withType(info.getType())
                .build());
    assert !solutions.isEmpty() : "failed to create method call for " + methodName;
    // Only the first suggestion is returned; the suggester's ordering decides which one.
    return solutions.get(0).candidate;
  }
}
