/*
 * Runs a test harness once in a reflective backend under a timeout, then builds a test case with
 * assertions about the act call. Only after a finished, successful run does it build a generation
 * context from the writes held by AccessRecorder. A FailureChecker then rejects calls that nothing
 * can observe or that broke a policy. After that it explores, in order, the thrown exception or
 * the return value, then each argument, then the receiver, adding each exploration's cost to the
 * checker. Recording an exception stops the checker, which skips every later part.
 */
package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.harness.HarnessBuilder;
import com.zalviren.fuzztest.main.Sandbox;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.util.IndentationUtil;

import java.io.Closeable;

import lombok.SneakyThrows;
import org.slf4j.Logger;

/**
 * Executes a prepared harness in a reflective backend. First runs the harness
 * itself to collect a return value and touched/changed objects, and then runs
 * observer methods on those to obtain useful future assertions.
 */
public class SandboxedRunner implements Closeable {

  /**
   * Owned by this runner and released in close.
   */
  private final AssertionGenerator recorder;
  private final ClassIndex index;

  private SandboxedRunner(ClassIndex index) {
    this.recorder = new AssertionGenerator();
    this.index = index;
  }

  private static final Logger log = LogFactory.getLogger(Sandbox.class);

  /**
   * Runs a prepared harness and records assertions. This returns null if
   * reflective execution does not finish or does not succeed.
   */
  @SneakyThrows
  public static TestCase execute(TestCase harness, HarnessBuilder builder) {
    // try-with-resources closes the generator on every exit: the null returns, errors thrown by
    // check, and the normal return.
    try (SandboxedRunner sandbox = new SandboxedRunner(
        builder.getIndex())) {
      SpringContext springContext = builder.getSpringContext();
      long timeoutInMillis = builder.getTimeoutMillis();
      InvocationExpression sut = harness.getTarget();
      Class<?> sutClass = sut.getExecutable().getDeclaringType().toClass();
      String classname = IndentationUtil.nameOf(sutClass);
      ReflectiveTIRBackend backend = new ReflectiveTIRBackend(harness.getContext(),
          harness.getInputs(), harness.getConfigs(), harness.getExecutable(), false, springContext);
      // The statement bound passed to the executor is one past the act's index; with the act at
      // index 3, the value 4 is passed.
      TirExecutor.ExecutionResult<ReflectiveTIRBackend.ReflectiveResult> execution =
          TirExecutor.executeWithTimeout(harness, harness.getActIndex() + 1, backend,
          true, false, false,
          timeoutInMillis);
      // A timed-out or failed run returns before the context and checker are created, so check
      // never sees it.
      if (!execution.isFinished()) {
        return null;
      }
      if (!execution.isSuccess()) {
        return null;
      }
      ExpressionBuilder exprBuilder = new ExpressionBuilder(harness.getContext());
      // These writes come from AccessRecorder's most recent stopRecordingWrites call. They are
      // null if writes were never stopped.
      AssertionGenerator.GenerationContext ctx = AssertionGenerator.GenerationContext.create(
          AccessRecorder.INSTANCE.getRecordedWrites(),
          CallSelector.createDefault(),
          sandbox.index,
          exprBuilder,
          null,
          harness.getVariables(),
          sut,
          harness.getInputs(),
          harness.getConfigs(),
          harness.getExecutable(),
          classname,
          springContext);
      // This is verified only when assertions are enabled.
      assert ctx.identityMap.isEmpty();
      // Observations are recorded before the checker runs, so they are in the context even if
      // check throws.
      sandbox.recorder.recordObservations(execution, ctx);
      Controller controller = new FailureChecker(ctx);
      controller.start();
      // Errors thrown by check leave execute after the runner has been closed.
      controller.check(execution);
      if (execution.hasException()) {
        String sutName = sutClass.getName();
        Throwable thrown = execution.exception;
        // Only exceptions thrown directly from the class under test are recorded.
        if (thrown.getStackTrace().length > 0
            && thrown.getStackTrace()[0].getClassName().equals(sutName)) {
          AssertionGenerator.recordException(null,
              exprBuilder.expectedException(execution.exception.getClass(), sut), ctx);
          // When the exception came from elsewhere, the checker is not stopped, so arguments and
          // the receiver are still explored.
          controller.stop();
        }
      } else if (controller.acceptsReturnValue()) {
        Object returnValue = execution.returnValue.value;
        AssertionGenerator.Task returnValueTask =
            AssertionGenerator.Task.ofExpression(returnValue, sut);
        controller.addReturnCost(sandbox.recorder
            .drainTasks(returnValueTask, ctx));
      }
      // Each argument's runtime value is read from execution.values. The checker turns down
      // immutable, primitive and boxed arguments.
      for (TirExpression arg : sut.getArguments()) {
        if (controller.acceptsArgument(arg)) {
          Object obj = execution.values.get(arg).value;
          AssertionGenerator.Task argsTask = AssertionGenerator.Task.ofExpression(obj, arg);
          controller.addArgumentCost(sandbox.recorder
              .drainTasks(argsTask, ctx));
        }
      }
      if (sut instanceof MethodCallExpression) {
        MethodCallExpression asMethod =
            (MethodCallExpression) sut;
        TirExpression expr = asMethod
                .getReceiver();
        // acceptsReceiver returns true while the controller is not stopped, and then sets the
        // planner to receiver mode.
        if (controller.acceptsReceiver()) {
          AssertionGenerator.Task thisTask = AssertionGenerator.Task.ofExpression(
              execution.values.get(expr).value,
              expr);
          controller.addReceiverCost(sandbox.recorder.drainTasks(thisTask, ctx));
        }
      }
      // Builds the final test case from everything the exploration steps recorded in the context.
      return sandbox.recorder.buildTestCase(ctx, true, false, timeoutInMillis);
    }
  }

  @Override
  public void close() {
    recorder.close();
  }

}
