/*
 * Builds the suggesters that a fuzz run uses and turns each execution result into scored follow-up
 * tasks. The static factory wires four groups of suggesters that share the test code and refer to
 * one another, then hands them to the private constructor. The instance keeps them only to pass
 * them on to each ActionExpander it creates. createTasks picks a depth from the outcome, filters
 * the executed test's statements down to mutation targets and scores each one. isAcceptable and
 * isMockRelated answer per-expression checks against a result, and simplify applies mock
 * instrumentation to a test before it is executed.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.DefaultSuggester;
import com.zalviren.fuzztest.engine.ExecutionResult.Outcome;
import com.zalviren.fuzztest.engine.action.ActionExpander;
import com.zalviren.fuzztest.engine.action.ActionSource;
import com.zalviren.fuzztest.engine.action.InitialAction;
import com.zalviren.fuzztest.engine.action.MoveStatement;
import com.zalviren.fuzztest.engine.action.ParameterAction;
import com.zalviren.fuzztest.engine.action.StepAction;
import com.zalviren.fuzztest.generator.FuzzConfig;
import com.zalviren.fuzztest.generator.Harness;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.filter.FilterOptions;
import com.zalviren.fuzztest.filter.TargetFilter;
import com.zalviren.fuzztest.shared.proxy.dfuzz.MethodMockRequiredException;
import com.zalviren.fuzztest.suggestion.BoundedSuggester;
import com.zalviren.fuzztest.suggestion.CompositeSuggester;
import com.zalviren.fuzztest.suggestion.DepthSuggester;
import com.zalviren.fuzztest.suggestion.DistinctSuggester;
import com.zalviren.fuzztest.suggestion.LimitedDistinctSuggester;
import com.zalviren.fuzztest.suggestion.MockingSuggester;
import com.zalviren.fuzztest.suggestion.QuerySuggester;
import com.zalviren.fuzztest.suggestion.Suggester;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.suggestion.collection.CollectionValueProvider;
import com.zalviren.fuzztest.d.constructors.ConstructorCandidates;
import com.zalviren.fuzztest.generator.entity.EntityProvider;
import com.zalviren.fuzztest.generator.strategy.ConstructionStrategy;
import com.zalviren.fuzztest.generator.strategy.SolverStrategy;
import com.zalviren.fuzztest.generator.strategy.ValueGenerator;
import com.zalviren.fuzztest.invoke.MockSetup;
import com.zalviren.fuzztest.defaults.RuleGenerator;
import com.zalviren.fuzztest.defaults.S3Rules;
import com.zalviren.fuzztest.d.recorded.InstanceOfCandidates;
import com.zalviren.fuzztest.d.recorded.NullCheckCandidates;
import com.zalviren.fuzztest.d.recorded.RecordedValuesStore;
import com.zalviren.fuzztest.d.recorded.ValueCandidates;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.NullValue;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.VariableExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.mocks.MockExpression;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;

public class DefaultFuzzContext implements FuzzContext {
  private static final Logger log = LogFactory.getLogger(DefaultFuzzContext.class);
  private final ExpressionBuilder testCode;
  /**
   * The suggester fields hold the groups built in create: the limited-distinct group is the target
   * suggester, the composite group is the general suggester, the bounded group is the query
   * suggester and the distinct group is the depth suggester.
   */
  private final TargetSuggester targetSuggester;
  private final Suggester suggester;
  private final DepthSuggester depthSuggester;
  private final QuerySuggester querySuggester;
  private final MockingSuggester rules;
  private final TargetFilter classFilter;
  private final ClassIndex index;
  private final long timeLimit;
  private final RecordedValuesStore valuesStore;
  private final SpringContext springContext;
  private final ActionSource[] operators;

  /**
   * Create a FuzzContext for the given test {@code code} and {@code valuesStore}.  This will set up
   * all predicate, filter, and generator strategies needed for this.
   *
   * @param code          the test code to fuzz
   * @param valuesStore   the store of recorded values, used to track key values seen
   * @param classFilter   the filter to use to exclude classes and methods
   * @param index         the metadata index
   * @param options       the user config
   * @param springContext (optional) Spring Boot tests require some additional Spring specific logic
   * @param timeLimit     time limit for executing a test case
   * @param basePackage   package under test
   * @param operators     mutation operators to use
   */
  public static DefaultFuzzContext create(
      ExpressionBuilder code,
      RecordedValuesStore valuesStore,
      TargetFilter classFilter,
      ClassIndex index,
      FuzzConfig options,
      SpringContext springContext,
      long timeLimit,
      String basePackage,
      ActionSource... operators) {

    CompositeSuggester compositeSuggester = new CompositeSuggester();
    // This group is the hub of the wiring: the harness and most suggesters below are given it, and
    // it is later returned as the target suggester.
    LimitedDistinctSuggester limitedSuggester = new LimitedDistinctSuggester(6 + 13 + 1);
    BoundedSuggester boundedSuggester = new BoundedSuggester(4 + 5 + 1);
    // A single harness instance is shared by ValueGenerator and SolverStrategy, so both use the
    // same class loader, filter and limited suggester.
    Harness<TirExpression> harness = new Harness<>(
            options,
            basePackage,
            code.getContext().getClassLoader(),
            index,
            true,
            limitedSuggester,
            classFilter
    );

    // Don't bother adding Spring generators if we're not testing a spring project
    if (springContext != null) {
      // The Spring-specific providers are added before the generic ones, so they come first in the
      // limited group's order when a Spring context is present.
      limitedSuggester.addSuggester(new EntityProvider(index,
              springContext.getIsolatedTypes(), code, compositeSuggester, 13));
      limitedSuggester.addSuggester(new ConstructorCandidates(code, springContext, 13));
    }

    limitedSuggester.addSuggester(new RuleGenerator(code, 4 + 5 + 1));
    limitedSuggester.addSuggester(new ValueCandidates(valuesStore, 4 + 3 + 1));
    limitedSuggester.addSuggester(new CollectionValueProvider(index, 1 + 1, 6 + 13 + 1));
    limitedSuggester.addSuggester(new ValueGenerator(
        3,
        code,
        harness,
        classFilter,
        compositeSuggester,
        limitedSuggester
    ));

    // compositeSuggester and limitedSuggester refer to each other, so both are created empty and
    // filled afterwards; ValueGenerator above already holds compositeSuggester before it has any
    // suggesters.
    compositeSuggester.addSuggester(new NullCheckCandidates(code, valuesStore, limitedSuggester, index));
    compositeSuggester.addSuggester(new SolverStrategy(
        code,
        harness,
        timeLimit,
        springContext,
        limitedSuggester
    ));

    // InstanceOfCandidates and DefaultSuggester make up the bounded group, which the constructor
    // stores as the query suggester.
    boundedSuggester.addSuggester(new InstanceOfCandidates(
        valuesStore,
        index,
        code.getContext(),
        2 + 3,
        4 + 5 + 1
        ));
    boundedSuggester.addSuggester(new DefaultSuggester(0));

    // ConstructionStrategy and S3Rules make up the distinct group, which the constructor stores as
    // the depth suggester.
    DistinctSuggester distinctSuggester = new DistinctSuggester();
    distinctSuggester.addSuggester(new ConstructionStrategy(code, limitedSuggester));
    distinctSuggester.addSuggester(new S3Rules(code, limitedSuggester));

    // These mocking rules are read only by simplify.
    MockingSuggester rules = new MockingSuggester(code);

    // The argument order matters: the constructor takes the query suggester before the depth
    // suggester, so the bounded group must come before the distinct group here.
    return new DefaultFuzzContext(
        code,
        limitedSuggester,
        compositeSuggester,
        boundedSuggester,
        distinctSuggester,
        rules,
        classFilter,
        index,
        harness,
        springContext,
        timeLimit,
        valuesStore,
        operators);
  }

  @Override
  public final Suggester getSuggester() {
    // Returns the composite group holding NullCheckCandidates and SolverStrategy, not the limited
    // group returned by getTargetSuggester.
    return suggester;
  }

  @Override
  public final TargetSuggester getTargetSuggester() {
    return targetSuggester;
  }

  @Override
  public final ExpressionBuilder getTestCode() {
    return testCode;
  }

  @Override
  public final RecordedValuesStore getValuesStore() {
    return valuesStore;
  }

  @Override
  public final SpringContext getSpringContext() {
    return springContext;
  }

  @Override
  public final long getTimeLimit() {
    return timeLimit;
  }

  /**
   * Private, so every instance comes from create with its suggesters already wired together.
   */
  private DefaultFuzzContext(
          ExpressionBuilder code,
          TargetSuggester targetSuggester,
          Suggester suggester,
          QuerySuggester querySuggester,
          DepthSuggester depthSuggester,
          MockingSuggester rules,
          TargetFilter classFilter,
          ClassIndex index,
          Harness<TirExpression> harness,
          SpringContext springContext,
          long timeLimit,
          RecordedValuesStore valuesStore,
          ActionSource... operators) {
    testCode = code;
    this.targetSuggester = targetSuggester;
    this.suggester = suggester;
    this.querySuggester = querySuggester;
    this.depthSuggester = depthSuggester;
    this.rules = rules;
    this.classFilter = classFilter;
    this.index = index;
    this.springContext = springContext;
    this.valuesStore = valuesStore;
    this.operators = operators;
    this.timeLimit = timeLimit;
  }

  @Override
  public final Collection<RankedTest> createTasks(ExecutionResult result) {
    Collection<RankedTest> ret = new ArrayList<>();
    // Depth sets how many more expansion levels the new tasks get. KEEP and INTERESTING restart at
    // 2, while NO_NEW_COVERAGE takes one less than the action's depth. For example, an action at
    // depth 3 gives 2, and an action at depth 1 gives 0, which ends the branch.
    int depth = 0;
    if (result.outcome == Outcome.KEEP || result.outcome == Outcome.INTERESTING) {
      depth = 2;
    } else if (result.outcome == Outcome.NO_NEW_COVERAGE) {
      depth = result.action.getDepth() - 1;
    }
    // Any other outcome leaves depth at 0, so failures and non-interesting results produce no
    // follow-up tasks.
    if (depth == 0) {
      return ret;
    }

    for (TirExpression target : result.state.getStatements()) {
      boolean isAcceptableTarget;
      // The statement at the step under test is never itself a target, and fixed statements and
      // null literals are never mutated either.
      if (result.state.getTarget().getStep().equals(target.getStep())) {
        isAcceptableTarget = false;
      } else if (target.isFixed()) {
        isAcceptableTarget = false;
      } else if (target instanceof NullValue) {
        isAcceptableTarget = false;
      } else if (!(result.action instanceof InitialAction)) {
        boolean isKept = result.outcome == Outcome.KEEP;
        boolean isInteresting = result.outcome == Outcome.INTERESTING;
        boolean isNoNewCoverage = result.outcome == Outcome.NO_NEW_COVERAGE;
        boolean isMove = result.action instanceof MoveStatement;
        boolean isUnscopedMove =
            isMove && ((MoveStatement) result.action).candidate == null;
        boolean isParameter = result.action instanceof ParameterAction;
        boolean isStep =
            result.action instanceof StepAction
                && target.getStep().equals(((StepAction) result.action).getStep());
        boolean isString = target instanceof StringConstant;
        // Because depth is nonzero only for these three outcomes, this branch only applies if the
        // depth rules above change.
        if (!isKept && !isInteresting && !isNoNewCoverage) {
          isAcceptableTarget = false;
        } else if ((isMove || isParameter) && isStep) {
          isAcceptableTarget = !isString;
        } else if (isUnscopedMove && isStep) {
          isAcceptableTarget = false;
        } else {
          isAcceptableTarget = true;
        }
      } else {
        isAcceptableTarget = true;
      }
      if (isAcceptableTarget) {
        // The score is the base input count times 20 plus at most one bonus. The first matching
        // branch below decides the bonus, so the mock case outranks every outcome-based case.
        int x = 0;
        boolean isInitialAction = result.action instanceof InitialAction;
        boolean isKeptOutcome = result.outcome == Outcome.KEEP;
        boolean isInterestingOutcome = result.outcome == Outcome.INTERESTING;
        boolean isParameterAction = result.action instanceof ParameterAction;
        boolean isStepAction = result.action instanceof StepAction;
        boolean isSameStep =
            isStepAction && target.getStep().equals(((StepAction) result.action).getStep());
        boolean isMockSetupError = result.error instanceof MethodMockRequiredException;
        // A mock target matches only when the required-mock exception names the same raw reference
        // as the target's step.
        boolean isObjectMustBeMocked =
            isMockSetupError
                && ((MethodMockRequiredException) result.error).getMockInstanceRawReference()
                .equals(target.getStep().getRawReference());
        boolean isNullPointer = result.error instanceof NullPointerException;
        boolean isClassCast = result.error instanceof ClassCastException;
        boolean isStringConstant = target instanceof StringConstant;
        boolean isNullString =
            isStringConstant && target.getType().isNullable();
        boolean isMethodCall =
            target instanceof InvocationExpression;
        boolean isMockExpression =
            target instanceof MockExpression;
        boolean isCollectionTarget =
            target instanceof ReferenceExpression
                && Collection.class.isAssignableFrom(target.getType().toClass());
        // This counts variable statements across the whole test, so every target from one result
        // gets the same base score.
        int numInputParameters =
            (int)
                result.state.getStatements().stream()
                    .filter(t -> t instanceof VariableExpression)
                    .count();
        x += numInputParameters * 20;
        if ((isMockExpression || isMethodCall) && isObjectMustBeMocked) {
          // fixing up mocks takes priority over anything else
          x += 20;
        } else if ((isNullPointer && isStringConstant) || (isClassCast && isNullString)) {
          // no bonus
        } else if (isInitialAction && isKeptOutcome) {
          // As a worked example, a test with 2 variable statements after a KEEP initial action
          // scores 40 + 10 = 50 for each target. A NO_NEW_COVERAGE result gets no bonus and keeps
          // only the base.
          x += 10;
        } else if (isInitialAction && isInterestingOutcome) {
          x += 15;
        } else if (isParameterAction && isSameStep && isCollectionTarget && isKeptOutcome) {
          // Collection targets edited on the same step get one point more than other same-step
          // targets, which get 9 and 14. With 2 variable statements and an INTERESTING outcome,
          // this gives 40 + 16 = 56.
          x += 11;
        } else if (isParameterAction && isSameStep && isCollectionTarget && isInterestingOutcome) {
          x += 16;
        } else if (isParameterAction && isSameStep && isKeptOutcome) {
          x += 9;
        } else if (isParameterAction && isSameStep && isInterestingOutcome) {
          x += 14;
        } else if (isKeptOutcome) {
          x += 10;
        } else if (isInterestingOutcome) {
          x += 15;
        }

        // Each task carries the depth and score computed above, together with this context and the
        // operators for further expansion.
        ret.add(
                new ActionExpander(
                        result.state, result.index, depth, target, targetSuggester, suggester, querySuggester, depthSuggester,
                        index, x, result, this, operators));
      }
    }

    return ret;
  }

  @Override
  public final boolean isAcceptable(TirExpression target, ExecutionResult result) {
    boolean isMoveAction = result.action instanceof MoveStatement;
    boolean isParameterAction = result.action instanceof ParameterAction;
    boolean isStepAction = result.action instanceof StepAction;
    boolean isSameStep =
        isStepAction && target.getStep().equals(((StepAction) result.action).getStep());
    boolean isCollectionTarget =
        target instanceof ReferenceExpression
                && Collection.class.isAssignableFrom(target.getType().toClass());
    // The rule matches createTasks: a target whose step was just changed by a move or parameter
    // action is rejected here. Unlike createTasks, this also holds for string constants.
    if ((isMoveAction || isParameterAction) && isSameStep) {
      return false;
    }
    // References whose type is a Collection subtype are always rejected, whatever the action.
    if (isCollectionTarget) {
      return false;
    }
    return true;
  }

  @Override
  public final boolean isMockRelated(TirExpression expression, ExecutionResult result) {
    boolean isMockSetupError = result.error instanceof MethodMockRequiredException;
    boolean isMockExpression =
        expression instanceof MockExpression;
    boolean isMethodCall =
        expression instanceof InvocationExpression;
    // Unlike the scoring in createTasks, this does not compare the exception's raw reference with
    // the expression. Any mock or invocation expression counts as related once the error is a
    // required-mock exception.
    if (!isMockExpression && !isMethodCall) {
      return false;
    }
    if (!isMockSetupError) {
      return false;
    }
    return true;
  }

  @Override
  public final TestCase simplify(TestCase input) {
    // Uses the mocking rules built in create and default filter options, so no extra filtering
    // beyond the class filter is applied.
    return MockSetup.instrumentMocks(
        input, rules, index, classFilter, FilterOptions.builder().build(), 2 + 3);
  }
}
