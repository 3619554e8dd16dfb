package com.zalviren.fuzztest.engine;

import com.zalviren.combiner.core.Combiner;
import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.instrumentation.coverage.BlockCoverageInstrumentationRuntime;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.sandboxing.ForbiddenByPolicyException;
import com.zalviren.cover.sandboxing.SafeTimedExecutor;
import com.zalviren.cover.sandboxing.UserCodeSecurityManager;
import com.zalviren.cover.util.coverage.CoverageTracker;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.fuzztest.assertions.TirExecutor;
import com.zalviren.fuzztest.engine.ExecutionResult.Outcome;
import com.zalviren.fuzztest.engine.action.InitialAction;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.errors.ErrorInfo;
import com.zalviren.fuzztest.errors.MethodKey;
import com.zalviren.fuzztest.reflective.ReflectiveBackend;
import com.zalviren.fuzztest.reflective.ValueOps;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.spring.SpringReflectiveBackend;
import com.zalviren.fuzztest.main.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.main.ReplayTarget;
import com.zalviren.fuzztest.shared.proxy.dfuzz.MethodMockRequiredException;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirException;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.util.Checks;

import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * Runs the fuzz algorithm, see {@link #run(TestCase)}.
 */
public class FuzzRunner {
  private static final Logger log = LogFactory.getLogger(FuzzRunner.class);

  private final FuzzContext context;
  private final int maxIterations;
  private final Consumer<ReplayTarget> onResult;
  private TestCaseQueue corpus = new TestCaseQueue();
  private final CoverageTracker coverageTracker;
  private final ExecutableInstance method;

  /**
   * @param context          additional arguments needed to run the fuzz algorithm
   * @param method           the method under test
   * @param maxIterations    how many tasks to execute in the top-level fuzz loop
   * @param onResult         called when fuzzing has found a test case that should be included
   *                         in the output test suite
   */
  public FuzzRunner(FuzzContext context, ExecutableInstance method, int maxIterations,
      Consumer<ReplayTarget> onResult, CoverageTracker coverageTracker) {
    this.context = context;
    // Clamped so that zero or negative limits still allow one iteration, which runs the initial
    // task: e.g. 0 and -5 both become 1.
    this.maxIterations = Integer.max(1, maxIterations);
    this.onResult = onResult;
    this.method = method;
    this.coverageTracker = coverageTracker;
  }

  public FuzzContext getContext() {
    return context;
  }

  /**
   * Corpus will contain 1 initial task: execute test input as is and call onResult on all kept
   * test cases. TestCaseQueue is repeatedly truncated to the remaining number of iterations. As
   * long as there are more tasks and iterations, we pull a task, call
   * {@link RankedTest#apply()}, execute the resulting test case, then add the tasks from
   * {@link FuzzContext#createTasks(ExecutionResult)}. If no test case was kept, an error is thrown.
   */
  @CallsUserCodeUnprotected
  public final void run(TestCase test) {
    // The corpus starts with exactly this one task, so the loop below always runs at least once.
    corpus.add(new InitialAction(test));

    int iterationCount = 0;

    Result result = new Result(0, 0);
    // Create and start Stopwatch class from apache commons lang to track time spent fuzzing
    StopWatch stopWatch = new StopWatch();
    stopWatch.start();
    long prevRunTime = 0;
    ArrayList<Long> timings = new ArrayList<>();
    while (!corpus.isEmpty() && iterationCount < maxIterations) {
      // Drops tasks that could never run in the iterations left: e.g. with a limit of 10 and 7
      // done, at most 3 tasks stay queued.
      corpus.truncate(maxIterations - iterationCount);
      corpus.logContents();
      RankedTest task = corpus.poll();
      TestRanking taskResult = task.apply();
      Result current;
      // A task that yields no test only contributes its follow-up tasks, and still uses up an
      // iteration.
      if (!taskResult.tir.isPresent()) {
        corpus.addAll(taskResult.tests);
        current = new Result(0, 0);
      } else if (!corpus.addUnique(taskResult.tir.get())) {
        // A test already visited is skipped without running, and its follow-up tasks are dropped.
        current = new Result(0, 0);
      } else {
        TestCase input = taskResult.tir.get();
        Checks.validateAll(input.getStatements());
        Checks.validate(input.getInputs());
        TestCase simplified = context.simplify(input);
        Checks.validateAll(simplified.getStatements());
        // The simplified test is what runs, but the ExecutionResult and any ReplayTarget refer to
        // the unsimplified input.
        Execution execution = fuzzOnce(simplified, context.getTimeLimit(), context.getSpringContext());
        Pair<ExecutionResult, ErrorInfo> evaluated;
        // fuzzError is set only when execution raised ErrorInfo; it becomes Result.error, which
        // ends the loop below.
        if (execution.fuzzError != null) {
          evaluated = Pair.of(
              new ExecutionResult(input, iterationCount, task, Outcome.FUZZTEST_EXCEPTION),
              execution.fuzzError);
        } else {
          // Only the initial action skips this check, so the unmodified input is always evaluated
          // even when it adds no coverage.
          boolean newCoverage = coverageTracker.hasNewCoverage();
          if (!newCoverage && !(task instanceof InitialAction)) {
            evaluated = Pair.of(
                new ExecutionResult(input, iterationCount, task, Outcome.NO_NEW_COVERAGE), null);
          } else {
            // A null failure passes every instanceof test, so a run with thrown set and no failure
            // is kept.
            boolean keep = execution.thrown
                && !(execution.failure instanceof LinkageError)
                && !(execution.failure instanceof NullPointerException
                    || execution.failure instanceof AssertionError
                    || execution.failure instanceof ClassCastException
                    || execution.failure instanceof MethodMockRequiredException);
            if (keep) {
              // Coverage is committed only here and for the INTERESTING runs selected below; every
              // other outcome leaves it uncommitted.
              coverageTracker.commit();
              evaluated = Pair.of(
                  new ExecutionResult(input, iterationCount, task, Outcome.KEEP,
                      execution.values, execution.failure), null);
            } else if (!(execution.failure instanceof LinkageError)
                && !(execution.error instanceof LinkageError)) {
              // Reached for runs that did not throw, and for the excluded exception types other
              // than LinkageError; only assertion failures and non-throwing runs commit coverage.
              if (execution.failure instanceof AssertionError || !execution.thrown) {
                coverageTracker.commit();
              }
              evaluated = Pair.of(
                  new ExecutionResult(input, iterationCount, task, Outcome.INTERESTING,
                      execution.values, execution.failure), null);
            } else {
              // A LinkageError in either failure or error queues none of the task's follow-ups and
              // records no values.
              evaluated = Pair.of(
                  new ExecutionResult(input, iterationCount, task, Outcome.NOT_INTERESTING,
                      execution.values, execution.failure), null);
            }
          }
        }

        ExecutionResult executed = evaluated.first;
        int kept;
        switch (executed.outcome) {
          case KEEP:
            onResult.accept(new ReplayTarget(taskResult.tir.get(),
                BlockCoverageInstrumentationRuntime.getCoverageInstrumentation(),
                Combiner.combine(taskResult.tir.get().getExecutable().getTrace(), 10, 5, 100,
                    false)));
            // Follow-up tasks from the task itself are queued only for KEEP and INTERESTING; other
            // outcomes discard them.
            corpus.addAll(taskResult.tests);
            kept = 1;
            break;
          case INTERESTING:
            corpus.addAll(taskResult.tests);
            kept = 0;
            break;
          default:
            kept = 0;
            break;
        }
        int failed = executed.error != null ? 1 : 0;
        if (executed.outcome.equals(Outcome.KEEP) || executed.outcome.equals(Outcome.INTERESTING)) {
          context.getValuesStore().putRecordedValues(
              TargetInfo.builder(5).withType(executed.state).build(), executed.recordedValues);
        }
        // Called for every outcome; DefaultFuzzContext returns no tasks for FUZZTEST_EXCEPTION and
        // NOT_INTERESTING.
        corpus.addAll(context.createTasks(executed));
        // A policy failure seen by the security manager replaces the evaluated error; because it
        // sets Result.error, it also ends the loop.
        ForbiddenByPolicyException lastObservedFailure =
            UserCodeSecurityManager.INSTANCE.getLastObservedFailure();
        current = lastObservedFailure != null
            ? new Result(kept, failed, executed.error,
                ErrorFactory.sandboxingViolation(lastObservedFailure.getProblem(), lastObservedFailure))
            : new Result(kept, failed, executed.error, evaluated.second);
      }
      // Counts are summed, while failure and error keep the latest non-null value: e.g. kept 1, 0,
      // 1 gives 2.
      result = new Result(
          result.kept + current.kept,
          result.failures + current.failures,
          current.failure != null ? current.failure : result.failure,
          current.error != null ? current.error : result.error);

      // Every polled task counts, including duplicates and tasks that produced no test.
      iterationCount++;

      // Record times between executions of RankedTests
      long runTime = stopWatch.getTime(TimeUnit.MILLISECONDS);
      // Stores each iteration's duration: e.g. elapsed 1200 ms then 1500 ms records 300.
      timings.add(runTime - prevRunTime);
      prevRunTime = runTime;

      if (current.error != null) {
        // immediately bail out of test generation
        break;
      }
    }
    stopWatch.stop();
    method.getTrace();

    // Any kept test suppresses every error, even the one that ended the loop.
    boolean hasKeptTests = result.kept != 0;
    // Precedence: error first, then failure by type (class loading, TirException,
    // ExceptionInInitializerError, anything else), and noTestsFound only when neither is set.
    Optional<ErrorInfo> errorToThrow = hasKeptTests
            ? Optional.empty()
            : (result.error != null)
                ? Optional.of(result.error)
                : (result.failure != null)
                    ? !(result.failure instanceof TypeNotPresentException ||
                            result.failure instanceof NoClassDefFoundError ||
                            result.failure instanceof ClassNotFoundException)
                        ? (result.failure instanceof TirException
                            ? Optional.of(ErrorFactory.reflectionOperationFailure(
                                    result.failure.getMessage(), result.failure)
                            )
                            : result.failure instanceof ExceptionInInitializerError
                                ? Optional.of(ErrorFactory.staticInitializerFailed(result.failure))
                                    : Optional.of(ErrorFactory.nonThrowingInputs(result.failure)))
                        : Optional.of(ErrorFactory.cannotLoadClass(
                            result.failure.getMessage(), result.failure))
                    : Optional.of(ErrorFactory.noTestsFound(method.getDeclaringType().toClass()));

    errorToThrow.ifPresent(
            throwable -> {
              // Thrown from inside a Consumer, so ErrorInfo must be unchecked.
              throw throwable;
            }
    );
  }

  /**
   * Helper class, summarises the outcome of fuzz iterations in {@link #run(TestCase)}
   */
  final static class Result {

    final int kept;
    final Throwable failure;
    final ErrorInfo error;
    final int failures;

    /**
     * @param failure throwable that needs to be propagated or null
     */
    public Result(int kept, int failures, Throwable failure, ErrorInfo error) {
      this.kept = kept;
      this.failure = failure;
      this.error = error;
      this.failures = failures;
    }

    public Result(int kept, int failures) {
      this(0, 0, null, null);
    }
  }

  /**
   * Helper class, returned by {@link #fuzzOnce(TestCase, long, SpringContext)}
   */
  final static class Execution {

    final Runtime.RecordedValues values;
    final Throwable failure;
    final Throwable error;
    final ErrorInfo fuzzError;
    final boolean thrown;

    /**
     * @param values    recorded values, throwable can be null if there was no failure
     * @param failure   throwable that needs to be propagated or null
     */
    public Execution(Runtime.RecordedValues values, Throwable failure, Throwable error,
                     boolean thrown) {
      this.values = values;
      this.failure = failure;
      this.error = error;
      this.fuzzError = null;
      this.thrown = thrown;
    }

    /**
     * @param fuzzError   fuzz error or null
     */
    public Execution(ErrorInfo fuzzError, boolean ignored) {
      // run checks fuzzError first, so the null fields here are never read for such an execution.
      this.values = null;
      this.failure = null;
      this.error = null;
      this.fuzzError = fuzzError;
      this.thrown = false;
    }
  }

  /**
   * Executes the test instance, records values and coverage
   *
   * @param input       instance to execute
   * @param timeLimit   Maximum allowed time to execute test case with
   * @param springContext (optional) Spring Boot tests require some additional Spring specific
   *                    logic
   */
  @CallsUserCodeUnprotected
  private static Execution fuzzOnce(TestCase input, long timeLimit,
                                    SpringContext springContext) {
    ExecutableInstance target = input.getExecutable();
    ValueOps backend;
    // A null Spring context selects the plain reflective backend.
    if (springContext != null) {
      backend = new SpringReflectiveBackend(springContext, true,
                input.getInputs(), target, true);
    } else {
      backend =  new ReflectiveBackend(true, true, target);
    }

    try {
      // lastIndex() + 1 is a count covering every expression up to the last index: e.g. last index
      // 4 gives 5.
      TirExecutor.ExecutionResult result = (TirExecutor.ExecutionResult) SafeTimedExecutor.run(
          timeLimit,
          () -> TirExecutor.execute(input, input.lastIndex() + 1, backend, false,
                  true, false),
          MethodKey::callOrThrow,
          null
      );
      // Recorded values are read back from this call's own backend, so each run sees only its own
      // values.
      return new Execution(backend.recordedValues(), result.exception,
                           result.failure, result.isSuccess());
    } catch (InvalidTirException t) {
      // Invalid TIR escapes run entirely instead of becoming a FUZZTEST_EXCEPTION outcome.
      throw ErrorFactory.unrecoverableRuntime("Cannot fuzz invalid TIR", t);
    } catch (ErrorInfo e) {
      // Any other ErrorInfo is returned rather than thrown, so run can record it as a fuzz error.
      return new Execution(e, false);
    }
  }
}
