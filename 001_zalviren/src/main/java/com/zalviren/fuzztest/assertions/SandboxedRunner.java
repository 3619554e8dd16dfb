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
    // try-with-resources closes the recorder on every exit, including the null returns and thrown
    // errors.
    try (SandboxedRunner sandbox = new SandboxedRunner(
        builder.getIndex())) {
      SpringContext context = builder.getHarness();
      long timeoutInMillis = builder.getTimeoutMillis();
      InvocationExpression sut = harness.getTarget();
      Class<?> sutClass = sut.getExecutable().getDeclaringType().toClass();
      String classname = IndentationUtil.nameOf(sutClass);
      ReflectiveTIRBackend backend = new ReflectiveTIRBackend(harness.getContext(),
          harness.getInputs(), harness.getConfigs(), harness.getExecutable(), false, context);
      TirExecutor.ExecutionResult<ReflectiveTIRBackend.ReflectiveResult> execution =
          TirExecutor.executeWithTimeout(harness, harness.getActIndex() + 1, backend,
          true, false, false,
          timeoutInMillis);
      // An unfinished run, such as one that timed out, and a failed run both give no test case.
      if (!execution.isFinished()) {
        return null;
      }
      if (!execution.isSuccess()) {
        return null;
      }
      ExpressionBuilder exprBuilder = new ExpressionBuilder(harness.getContext());
      AssertionGenerator.GenerationContext context2 = AssertionGenerator.GenerationContext.create(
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
          context);
      // No identities may be mapped before observations are recorded.
      assert context2.identityMap.isEmpty();
      // Observations are recorded before the checks; check may throw if the act call leaves
      // nothing observable.
      sandbox.recorder.recordObservations(execution, context2);
      Controller controller = new FailureChecker(context2);
      controller.start();
      controller.check(execution);
      if (execution.hasException()) {
        String sutName = sutClass.getName();
        Throwable thrown = execution.exception;
        // Only exceptions thrown directly from the class under test are recorded.
        if (thrown.getStackTrace().length > 0
            && thrown.getStackTrace()[0].getClassName().equals(sutName)) {
          AssertionGenerator.recordException(null,
              exprBuilder.expectedException(execution.exception.getClass(), sut), context2);
          controller.stop();
        }
      } else if (controller.isRunning()) {
        Object returnValue = execution.returnValue.value;
        AssertionGenerator.Task returnValueTask =
            AssertionGenerator.Task.ofExpression(returnValue, sut);
        controller.setDepth(sandbox.recorder
            .drainTasks(returnValueTask, context2));
      }
      for (TirExpression arg : sut.getArguments()) {
        if (controller.accepts(arg)) {
          Object obj = execution.values.get(arg).value;
          AssertionGenerator.Task argsTask = AssertionGenerator.Task.ofExpression(obj, arg);
          controller.setThreads(sandbox.recorder
              .drainTasks(argsTask, context2));
        }
      }
      if (sut instanceof MethodCallExpression) {
        MethodCallExpression asMethod =
            (MethodCallExpression) sut;
        TirExpression expr = asMethod
                .getReceiver();
        // isStopped returns true while the controller is not stopped, and then sets the planner to
        // receiver mode.
        if (controller.isStopped()) {
          AssertionGenerator.Task thisTask = AssertionGenerator.Task.ofExpression(
              execution.values.get(expr).value,
              expr);
          controller.setLimit(sandbox.recorder.drainTasks(thisTask, context2));
        }
      }
      TestCase result =
          sandbox.recorder.buildTestCase(context2, true, false, timeoutInMillis);
      return result;
    }
  }

  @Override
  public void close() {
    recorder.close();
  }

}
