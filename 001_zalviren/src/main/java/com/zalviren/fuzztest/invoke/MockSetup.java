package com.zalviren.fuzztest.invoke;

import com.zalviren.common.Equality;
import com.zalviren.cover.common.AnnotationKind;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.fuzztest.filter.FilterOptions;
import com.zalviren.fuzztest.filter.TargetFilter;
import com.zalviren.fuzztest.suggestion.Depth;
import com.zalviren.fuzztest.suggestion.DepthCandidate;
import com.zalviren.fuzztest.suggestion.DepthSuggester;
import com.zalviren.fuzztest.suggestion.MockingSuggester;
import com.zalviren.index.ClassIndex;
import com.zalviren.index.MethodKeys;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirInput;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.NullValue;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.mocking.MatcherExpression;
import com.zalviren.tir.ast.core.mocking.TypeArgMatcher;
import com.zalviren.tir.ast.fields.FieldAccess;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Inserts mock setup calls into a copy of a test case.
 */
public class MockSetup {
  /**
   * Create one argument for each parameter type of an executable.
   *
   * @param executableInstance executable whose parameter types give the types of the arguments
   * @return list of arguments
   */
  public static List<MatcherExpression> wrapArguments(ExecutableInstance executableInstance) {
    // One typed placeholder per parameter, in parameter order. No values are attached.
    return Arrays.stream(executableInstance.getParameterTypes())
        .map(TypeArgMatcher::new)
        .collect(Collectors.toList());
  }

  /**
   * Add mock setup method calls to {@code testCase} as suggested by {@code suggester} and return it
   * as a new test case.
   */
  public static TestCase instrumentMocks(
      TestCase testCase,
      MockingSuggester suggester,
      ClassIndex keys,
      TargetFilter filter,
      FilterOptions filterOptions,
      int budget) {
    // Works on a copy, so the caller's test case is never modified.
    testCase = testCase.copy();
    ExpressionBuilder factory = testCase.getBuilder();

    // TODO: Sort mocks in score order so that most relevant are always kept.
    FilterOptions mockOptions =
        FilterOptions.builder()
            .setIncludeUnlisted(true)
            .build();
    // Only inputs annotated MOCK_BEAN get a field definition and setup in this loop.
    for (TirInput input : testCase.getInputs()) {
      if (input.getConfigs().stream()
          .anyMatch((ann) -> ann.getAnnotation().equals(AnnotationKind.MOCK_BEAN))) {
        // current refers to the same copy as testCase, so insertions made through it show up in
        // the returned test case and in the loop below.
        TestCase current = testCase;
        // Find or add a field access that sets the mocked field to a null value, then add
        // mock setup calls right after it.
        // TODO: figure out what exists in tests to deal with the implementation of the suggestions
        // beyond simply calling addMockSetup

        // 1. Find the first field access of the mocked field whose value is a null value.
        Pair<TirExpression, Integer> matching = null;
        // i counts statements before the match, so it equals the matched statement's index.
        int i = 0;
        for (TirExpression expression : current.getStatements()) {
          if (expression.getKind().equals(ExpressionKind.fieldGet)) {
            FieldAccess fieldGet = (FieldAccess) expression;
            // A match needs both a null value and the same field as the input. The first match
            // wins.
            if (fieldGet.getOwner() instanceof NullValue
                && fieldGet.getFieldName().equals(input.getName())) {
              matching = Pair.of(expression, i);
              break;
            }
          }
          ++i;
        }
        if (matching == null) {
          // 2. If there is no FieldAccess matching the mocked field, add a definition of the mocked
          // field as a null value.
          current.getBuilder();
          NullValue mockConstruction = new NullValue();
          // Inserted at index 0, so the field assignment below can use it and every existing
          // statement shifts down by one.
          current.getStatements().add(0, mockConstruction);

          // Then add $var$ = @mocked.field := null
          current.getBuilder();
          FieldAccess fieldDeclaration =
              ExpressionBuilder.assign(input, mockConstruction);
          // Placed at index 1, right after the null value it assigns. Existing statements are now
          // shifted by two.
          current.getStatements().add(1, fieldDeclaration);

          // Statement will follow the statement added in 2.
          matching = Pair.of(fieldDeclaration, 1);
        }

        // add mock setup calls after the field access
        addMockSetup(
            current,
            matching.right + 1, // +1 to place after the field definition
            matching.left,
            suggester,
            factory,
            keys,
            filter,
            mockOptions,
            5); // TODO: This is currently hard-coded, but will eventually need adjustment
      }
    }

    // TODO: Change this to only add mock setup for mocks that are not already set up.

    // Add mock setup calls for the references used by method calls, right after the statement
    // that defines each reference.
    List<TirExpression.Step> mocked =
        testCase.getStatements().stream()
            .filter(expr -> expr instanceof InvocationExpression)
            .map(TirExpression::getStep)
            .collect(Collectors.toList());

    // The references are collected before this loop inserts anything. Each definition is then
    // looked up against the current statements, so its position reflects earlier insertions.
    for (TirExpression.Step step : mocked) {
      Optional<Pair<TirExpression, Integer>> matchingStatement =
          Equality.findStep(testCase, step);
      // With assertions disabled, a reference without a definition makes get() throw
      // NoSuchElementException.
      assert matchingStatement.isPresent();
      // These calls use the caller's filterOptions, while the MOCK_BEAN inputs above use options
      // that include unlisted methods.
      addMockSetup(
          testCase,
          matchingStatement.get().right + 1,
          matchingStatement.get().left,
          suggester,
          factory,
          keys,
          filter,
          filterOptions,
          5); // TODO: This is currently hard-coded, but will eventually need adjustment
    }
    return testCase;
  }

  /**
   * Suggest a method call to set up mock for {@code expression} and add it to {@code testCase}
   * at {@code position}.
   */
  private static void addMockSetup(
      TestCase testCase,
      int position,
      TirExpression expression,
      DepthSuggester suggester,
      ExpressionBuilder factory,
      ClassIndex keys,
      TargetFilter filter,
      FilterOptions filterOptions,
      int budget) {
    // Gather the methods already called on the given expression.
    Set<ExecutableInstance> existingDependencies =
        findMethodsCalledOn(testCase, expression);

    // Gather the methods that can be called on the given expression
    List<ExecutableInstance> mockingOptions =
        resolveCandidates(
            expression.getType(), existingDependencies, factory, keys, filter, filterOptions);
    // If there are no mock methods to call, there is no more work to do here.
    if (mockingOptions.isEmpty()) {
      // No eligible methods means nothing is inserted and the test case is unchanged.
      return;
    }

    // Make a suggestion about some arguments to use to call each suggested mocking option
    for (ExecutableInstance mockingMethod : mockingOptions) {
      // Every option's statements are inserted at the same position, so later options end up
      // before earlier ones. For options A then B, the order after the definition is B's
      // statements, then A's.
      List<DepthCandidate> solutions =
          suggester.suggest(
              expression,
              mockingMethod,
              Depth.builder(budget)
                  .build());
      // TODO: Eventually need other handling for a failure situation
      assert !solutions.isEmpty();
      // add the first suggestion to {@code testCase} at the given position
      testCase.getStatements().addAll(position, solutions.get(0).candidate.getStatements());
    }
  }

  /**
   * Resolve the methods of {@code staticType} that can be called to set up a mock.
   *
   * @param existingDependencies methods already called on the expression, which are left out
   * @return the eligible methods
   */
  private static List<ExecutableInstance> resolveCandidates(
      ResolvedType staticType,
      Set<ExecutableInstance> existingDependencies,
      ExpressionBuilder factory,
      ClassIndex keys,
      TargetFilter filter,
      FilterOptions filterOptions) {

    // TODO: Filter by reverse depth

    // TODO: Sort methods by something
    Collection<MethodKeys> candidateMethods =
        keys.getMethods(staticType.getName()).stream()
            .filter(method -> !method.name.equals("<init>")) // Filter out all constructors
            .collect(Collectors.toList());

    // Also add the public methods of the runtime class.
    // It's ok to over-populate this list, since it gets filtered.
    if (staticType.hasRuntimeClass()) {
      // Public methods of the runtime class may repeat methods already taken from the index. Every
      // entry still has to resolve and pass the filters below.
      candidateMethods.addAll(
          Arrays.stream(staticType.toClass().getMethods())
              .map(MethodKeys::fromMethod)
              .collect(Collectors.toList()));
    }

    // Keys that fail to resolve become null and are dropped. Methods already called on the
    // expression are then excluded.
    return candidateMethods.stream()
        .map(
            methodKeys ->
                MethodCallFactory.tryResolve(factory.getContext(), staticType, methodKeys)
                    .orElse(null))
        .filter(Objects::nonNull)
        .filter(method -> !existingDependencies.contains(method))
        .filter(method -> filter.isEligibleClass(staticType, filterOptions))
        .filter(method -> filter.isEligibleMethod(method, keys))
        .collect(Collectors.toList());
  }

  /**
   * Uses reference identity. Only calls whose target is this exact expression object count, not
   * calls on an equal one.
   */
  private static Set<ExecutableInstance> findMethodsCalledOn(
      TestCase testCase, TirExpression expression) {
    return testCase.getStatements().stream()
        .filter(expr -> expr instanceof MethodCallExpression)
        .filter(
            expr -> {
              if (((MethodCallExpression) expr).getReceiver() == expression) {
                return true;
              }
              return false;
            })
        .map(expr -> (MethodCallExpression) expr)
        .map(MethodCallExpression::getExecutable)
        .collect(Collectors.toSet());
  }
}
