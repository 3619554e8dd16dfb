/*
 * Runs a TIR test case by visiting its statements in order and turning each expression into a
 * backend value of type T through a ValueOps listener. Each value is stored in a map keyed by its
 * expression, and later statements read their operands from that map. The public entry points
 * build an ExecutionState, pass it to executeStatements together with an ExecutionVisitor that
 * shares it, and snapshot the state into an ExecutionResult. The target call is handled apart from
 * other statements: its outcome goes to returnValue or targetException and the run continues.
 * Errors from other statements set failure or clear succeeded, which ends the loop. A failed
 * assertion either ends the run or is added to the deferred set, depending on whether that set
 * exists.
 */
package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.sandboxing.ForbiddenByPolicyException;
import com.zalviren.cover.sandboxing.SafeTimedExecutor;
import com.zalviren.cover.template.behaviour.reflection.ReflectionWrapper;
import com.zalviren.fuzztest.errors.SafeCalls;
import com.zalviren.fuzztest.generator.FuzzException;
import com.zalviren.fuzztest.reflective.ReflectiveBackend;
import com.zalviren.fuzztest.reflective.ReflectiveBackend.ArrayAssertionFailure;
import com.zalviren.fuzztest.reflective.ReflectiveBackend.EqualityAssertionFailure;
import com.zalviren.fuzztest.reflective.ReflectiveBackend.IdentityAssertionFailure;
import com.zalviren.fuzztest.reflective.ReflectiveBackend.TypeAssertionFailure;
import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend;
import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend.ReflectiveResult;
import com.zalviren.fuzztest.reflective.ValueOps;
import com.zalviren.fuzztest.mockspec.Action;
import com.zalviren.fuzztest.mockspec.ArgumentMatcher;
import com.zalviren.fuzztest.mockspec.CallRealMethod;
import com.zalviren.fuzztest.mockspec.DoNothing;
import com.zalviren.fuzztest.mockspec.EqualsMatcher;
import com.zalviren.fuzztest.mockspec.Return;
import com.zalviren.fuzztest.mockspec.Throw;
import com.zalviren.fuzztest.mockspec.TypeMatcher;
import com.zalviren.fuzztest.main.CallsUserCodeUnprotected;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.CastExpression;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.NullValue;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.StaticCall;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.ConstructorCallExpression;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.util.IndentationUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Executes TIR tests statement by statement through a value operations
 * backend.
 */
public final class TirExecutor {
  private static final Logger log = LogFactory.getLogger(TirExecutor.class);

  /**
   * Runs the first statements of a test within a time limit. If the time
   * limit is exceeded the execution is marked as unsuccessful.
   *
   * @param test The TIR test to be executed.
   * @param partialLimit The number of statements to be executed; a negative
   *     value runs all of them.
   * @param listener The value operations implementation to use.
   * @param recordAccess Whether value accesses should be recorded during the
   *     target call.
   * @param collectDeferred Whether failed assertions should be collected as
   *     deferred statements instead of aborting the execution.
   * @param useCoverage Not used.
   * @param timeoutMillis The timeout for the execution.
   * @param <T> The result type.
   * @return The result of this execution.
   */
  @CallsUserCodeUnprotected
  public static <T> ExecutionResult<T> executeWithTimeout(
      TestCase test, int partialLimit, ValueOps<T> listener,
      boolean recordAccess, boolean collectDeferred, boolean useCoverage,
      long timeoutMillis) {
    // The state is built outside the timed lambda, so values computed before a timeout or error
    // can still be reported. The lambda's own result is only checked for null, which marks the run
    // as not succeeded.
    final ExecutionState<T> state = new ExecutionState<>(
        test.getTarget(), listener, collectDeferred);
    ExecutionResult<T> result = SafeTimedExecutor.run(
        timeoutMillis,
        () -> executeStatements(state, test, partialLimit, recordAccess, false),
        SafeCalls::callOrDefault,
        null);
    if (result == null) {
      state.succeeded = false;
    }
    // The result always comes from the shared state, not from the lambda's return value. A run
    // that was cut short therefore still exposes the values and deferred assertions gathered so
    // far.
    return state.toResult();
  }

  /**
   * Runs the first statements of a test without time limits. Failed
   * assertions are collected as deferred statements.
   *
   * @param test The TIR test to be executed.
   * @param partialLimit The number of statements to be executed; a negative
   *     value runs all of them.
   * @param listener The value operations implementation to use.
   * @param collectDeferred Not used.
   * @param recordAccess Not used.
   * @param warnUnexpected Not used.
   * @param <T> The result type.
   * @return The result of this execution.
   */
  @CallsUserCodeUnprotected
  public static <T> ExecutionResult<T> execute(TestCase test,
      int partialLimit, ValueOps<T> listener,
      boolean collectDeferred, boolean recordAccess, boolean warnUnexpected) {
    // The new state always gets a deferred-statement set, so failing assertions are collected
    // instead of ending the run. Access recording and coverage are both off, and the statements
    // run on the caller's thread.
    return executeStatements(
        new ExecutionState<>(test.getTarget(), listener, true),
        test,
        partialLimit,
        false,
        false);
  }

  /**
   * Runs the statements in order until partialLimit of them have run or one clears
   * state.succeeded, then snapshots the state. Example: with five statements and partialLimit 2,
   * the counter goes 2 to 1 to 0 while the first two run, then drops to -1 at the third, which
   * breaks. A negative limit is first replaced by the statement count, so every statement runs.
   */
  @SuppressWarnings("CheckReturnValue")
  private static <T> ExecutionResult<T> executeStatements(
      ExecutionState<T> state,
      TestCase test,
      int partialLimit,
      boolean recordAccess,
      boolean useCoverage) {
    assert state.listener instanceof ReflectiveBackend
        || state.listener instanceof ReflectiveTIRBackend;
    test.prepare();
    // A limit larger than the number of statements is rejected when assertions are enabled.
    // Negative values pass this check because they mean "all".
    assert partialLimit <= test.getStatements().size();
    BlockCoverageRuntime.reset();
    // runStaticCall needs this class loader to resolve Class.forName calls.
    state.classLoader = test.getContext().getClassLoader();
    // The visitor writes into the same state object, so every value it computes is visible to the
    // statements that follow and to the final snapshot.
    ExecutionVisitor<T> visitor = new ExecutionVisitor<>(state);
    if (partialLimit < 0) {
      partialLimit = test.getStatements().size();
    }
    for (TirExpression statement : test.getStatements()) {
      // Holds on each pass because the state starts with succeeded true and the loop breaks as
      // soon as a statement clears it.
      assert state.succeeded;
      // The limit is reduced before the check, so exactly partialLimit statements run.
      if (--partialLimit < 0) {
        break;
      }
      // The target is found by reference identity. The visitor also compares against
      // state.targetCall with ==, so both checks pick out the same node.
      if (statement == test.getTarget()) {
        if (useCoverage) {
          BlockCoverageRuntime.reset();
        }
        // Enable the access recorder around the instance call;
        // otherwise, leave it disabled
        ValueOps.install(recordAccess ? AccessRecorder.INSTANCE : null);
        // Set before the visit, so the flag is already true if the target call throws out of the
        // visitor.
        state.targetCalled = true;
        try {
          statement.accept(visitor);
        } finally {
          // The finally block uninstalls the recorder even when the visit throws, for example a
          // rethrown ForbiddenByPolicyException. This keeps the recorder from staying installed
          // for later statements.
          ValueOps.install(null);
        }
      } else {
        statement.accept(visitor);
      }
      // The target call's own exception is stored in targetException without clearing succeeded.
      // Statements after a throwing target, such as an exception assertion, therefore still run.
      if (!state.succeeded) {
        break;
      }
    }
    if (useCoverage && !state.targetCalled) {
      BlockCoverageRuntime.reset();
    }
    return state.toResult();
  }

  /**
   * Returns the integer held by an evaluated value, unwrapping reflective
   * results.
   */
  private static int toInt(Object value) {
    // Index and size values may come back from the reflective backend wrapped in a
    // ReflectiveResult, so the wrapped value is taken out before the Number cast. intValue narrows
    // wider numbers; for example, a Long of 4294967297 becomes 1.
    Object number = value;
    if (value instanceof ReflectiveResult) {
      number = ((ReflectiveResult) value).value;
    }
    assert number instanceof Number;
    return ((Number) number).intValue();
  }

  /**
   * State of a single test execution, including the mapping from computed
   * TIR expressions to the values the expressions evaluate to.
   */
  static final class ExecutionState<T> {
    /** The value operations to use. */
    public final ValueOps<T> listener;

    /**
     * The map of values that stores evaluated expressions. This is populated
     * by the tests execution.
     */
    public final Map<TirExpression, T> values;

    /** The target call of the test. */
    public final InvocationExpression targetCall;

    /**
     * A set of deferred assert statements that have not passed evaluation.
     * {@code null} means that errors should be reported immediately.
     */
    public final Set<TirExpression> deferredStatements;

    /**
     * The class loader of the reflected test.
     */
    public ClassLoader classLoader;

    /**
     * The target call's return value.
     */
    public T returnValue;

    /**
     * The target call's thrown exception (if any).
     */
    public Throwable targetException;

    /**
     * The error raised by a statement other than the target call.
     */
    public Throwable failure;

    /**
     * Whether the execution has not been aborted.
     */
    public boolean succeeded;

    /**
     * Whether the target call has been already executed. If coverage is used,
     * it allows coverage to be reset if it hasn't been yet.
     */
    public boolean targetCalled;

    /**
     * Creates the state for one run; succeeded starts true and no target has run yet. The values
     * map is a LinkedHashMap, so iterating it follows the order in which expressions were
     * evaluated. Passing false for useDeferredStatements leaves deferredStatements null, which
     * makes a failed assertion clear succeeded instead of being collected.
     */
    public ExecutionState(
        final InvocationExpression targetCall,
        ValueOps<T> listener,
        boolean useDeferredStatements) {
      this.listener = listener;
      // The listener is told the package of the class that declares the target's executable before
      // any statement runs.
      listener.setCallerPackage(IndentationUtil.packageOf(
          targetCall.getExecutable().getDeclaringType().toClass()));
      this.values = new LinkedHashMap<>();
      this.targetCall = targetCall;
      this.deferredStatements = useDeferredStatements ? new HashSet<>() : null;
      this.succeeded = true;
      this.targetCalled = false;
    }

    /**
     * Passes the live values map and deferred set to the result without copying, so the result and
     * this state refer to the same collections.
     */
    public final ExecutionResult<T> toResult() {
      return new ExecutionResult<>(
          values,
          deferredStatements,
          returnValue,
          targetException,
          failure,
          succeeded);
    }
  }

  /**
   * Visitor class used for executing the parsed TIR.
   */
  static final class ExecutionVisitor<T>
      implements TirVisitor<Void> {
    /**
     * This is the same object that executeStatements checks after each visit to decide whether to
     * continue.
     */
    private ExecutionState<T> state;

    ExecutionVisitor(ExecutionState<T> state) {
      this.state = state;
    }

    @Override
    public final Void visit(CastExpression cast) {
      // Operands are read from state.values, so each one must have been evaluated by an earlier
      // statement. Map.get gives null for an expression that has no entry.
      state.values.put(cast, state.listener.castTo(state.values.get(cast.getOperand()), cast.getType()));
      return null;
    }

    @Override
    public final Void visit(StaticCall call) {
      return runStaticCall(call);
    }

    @Override
    public final Void visit(StringConstant stringConstant) {
      // The branches are tried in order. An enum-typed constant always takes the first branch, a
      // String payload becomes a string value, and a placeholder becomes a new array of the
      // constant's type. Any other payload is wrapped as an instance of the constant's class.
      if (stringConstant.getType().isEnum()) {
        /* Enum constant */
        Enum<?> enumValue = (Enum<?>) stringConstant.getEnumConstant();
        state.values.put(stringConstant,
            state.listener.wrapConstant(stringConstant.getType(), enumValue));
      } else if (stringConstant.getValue() instanceof String) {
        state.values.put(stringConstant,
            state.listener.stringValue((String) stringConstant.getValue()));
      } else if (stringConstant.isPlaceholder()) {
        state.values.put(stringConstant,
            state.listener.newArray(stringConstant.getType()));
      } else {
        state.values.put(stringConstant,
            state.listener.wrapInstance(stringConstant.getType().toClass(),
                stringConstant.getValue()));
      }
      return null;
    }

    @Override
    public final Void visit(MethodCallExpression methodCallExpr) {
      return runInstanceCall(methodCallExpr);
    }

    @Override
    public final Void visit(ReferenceExpression call) {
      return runConstructorCall(call);
    }

    @Override
    public final Void visit(NullValue nullValue) {
      state.values.put(nullValue, state.listener.nullOf(nullValue.getType()));
      return null;
    }

    @Override
    public final Void visit(ConstructorCallExpression call) {
      return runReflectiveConstructorCall(call);
    }

    /**
     * Command nodes of this kind are not run by this executor. Visiting one clears succeeded, so
     * the loop stops after it and the result reports an unfinished run with no failure set.
     */
    @Override
    public final Void visit(com.zalviren.tir.ast.commands.JavaAgentStaticCommand javaAgentStaticCall) {
      state.succeeded = false;
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.commands.StrictInstanceCommand instanceCommand) {
      state.succeeded = false;
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.commands.JavaAgentInstanceCommand instanceCommand) {
      state.succeeded = false;
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.fields.StaticFieldLoad fieldLoad) {
      return runFieldLoad(fieldLoad);
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.fields.FieldWrite fieldWrite) {
      return runFieldWrite(fieldWrite);
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.fields.StaticFieldStore fieldStore) {
      return runFieldStore(fieldStore);
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.fields.FieldAccess fieldRead) {
      return runFieldRead(fieldRead);
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.arrays.ArrayLength arrayLength) {
      // The source array must already be evaluated; the length comes from the listener, not from a
      // Java array.
      state.values.put(arrayLength, state.listener.getArrayLength(state.values.get(arrayLength.getSource())));
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.arrays.ArrayExpression newArray) {
      // Element values are read from the map in list order and passed with the array's component
      // type. For example, an int[] expression with elements a and b builds an array from the
      // values of a and b.
      state.values.put(newArray,
          state.listener.newArrayOf(newArray.getType().getComponentType(),
              newArray.getElements().stream().map(state.values::get)
                  .collect(Collectors.toList())));
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.arrays.ArrayLoad arrayLoad) {
      // The index expression's value is turned into a plain int by toInt before the element is
      // read.
      state.values.put(
          arrayLoad,
          state.listener.getElement(state.values.get(arrayLoad.getArray()),
              toInt(state.values.get(arrayLoad.getIndex()))));
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.arrays.ArrayStore arrayStore) {
      return runArrayStore(arrayStore);
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.arrays.NewEmptyArray newEmptyArray) {
      return runCreateArray(newEmptyArray);
    }

    /**
     * Unabstracted mock nodes are not run either: visiting one stops the run without a failure.
     */
    @Override
    public final Void visit(com.zalviren.tir.ast.mocks.UnabstractedNull newRecordedNull) {
      state.succeeded = false;
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.mocks.UnabstractedInstance newRecordedInstance) {
      state.succeeded = false;
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.mocks.MockExpression newDefaultRecorded) {
      // A mock evaluates to the listener's default value for its type. A later MockSetupExpression
      // reads this value as the mock whose method it stubs.
      state.values.put(newDefaultRecorded,
          state.listener.defaultValue(newDefaultRecorded.getType()));
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.mocks.MockSetupExpression stubCreateMock) {
      return runStubMethod(stubCreateMock);
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.mocks.CreateMockAddress createMockAddress) {
      state.succeeded = false;
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.mocks.InjectedField stubInjectedField) {
      state.succeeded = false;
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.assertions.ExceptionAssertion assertException) {
      // Only an assertion on the target call is checked here. It fails the run when the target
      // threw nothing, or threw an exception whose class is not exactly the expected one; for
      // example, expecting RuntimeException when IllegalStateException was thrown clears
      // succeeded. Unlike the other assertions, a mismatch here is never deferred. Assertions on
      // other expressions skip both checks, and every path that does not fail passes the target's
      // exception, which may be null, to handleException.
      if (assertException.getTarget() == state.targetCall) {
        if (state.targetException == null) {
          state.succeeded = false;
          return null;
        }
        if (!state.targetException.getClass()
            .equals(assertException.getExpectedType().toClass())) {
          state.succeeded = false;
          return null;
        }
      }
      state.listener.handleException(state.targetException);
      return null;
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.assertions.AssertEquals assertEquals) {
      return runEqualityAssertion(assertEquals);
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.assertions.AssertInstanceOf assertType) {
      return runTypeAssertion(assertType);
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.assertions.InvokeAssertion assertInvoke) {
      return runInvoke(assertInvoke);
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.assertions.AssertSame assertIdentical) {
      return runIdentityAssertion(assertIdentical);
    }

    @Override
    public final Void visit(com.zalviren.tir.ast.assertions.ArrayAssertion assertArray) {
      return runArrayAssertion(assertArray);
    }

    /**
     * An equality matcher captures the value already computed for its argument expression, while a
     * type matcher keeps only the type. Any other matcher kind throws IllegalArgumentException,
     * which runStubMethod does not catch, so it propagates out of the visitor.
     */
    private ArgumentMatcher<T> toArgumentMatcher(
        com.zalviren.tir.ast.core.mocking.MatcherExpression matcher) {
      if (matcher instanceof com.zalviren.tir.ast.core.mocking.EqualsArgMatcher) {
        return new EqualsMatcher<>(
            state.values.get(((com.zalviren.tir.ast.core.mocking.EqualsArgMatcher) matcher).argument));
      } else if (matcher instanceof com.zalviren.tir.ast.core.mocking.TypeArgMatcher) {
        return new TypeMatcher<>(((com.zalviren.tir.ast.core.mocking.TypeArgMatcher) matcher).type);
      } else {
        throw new IllegalArgumentException(
            "TIR executor: unknown mocking argument matcher type.");
      }
    }

    /**
     * Return and Throw capture the value already computed for their expression when the stub is
     * set up. CallRealMethod and DoNothing carry no value. An unknown action kind throws
     * IllegalArgumentException, which propagates out of the visitor.
     */
    private Action<T> toAction(
        com.zalviren.tir.ast.core.mocking.MockAction action) {
      if (action instanceof com.zalviren.tir.ast.core.mocking.ReturnAction) {
        return new Return<>(
            state.values.get(((com.zalviren.tir.ast.core.mocking.ReturnAction) action).value));
      } else if (action instanceof com.zalviren.tir.ast.core.mocking.ThrowAction) {
        return new Throw<>(
            state.values.get(((com.zalviren.tir.ast.core.mocking.ThrowAction) action).value));
      } else if (action instanceof com.zalviren.tir.ast.core.mocking.CallRealMethodAction) {
        return new CallRealMethod<>();
      } else if (action instanceof com.zalviren.tir.ast.core.mocking.DoNothingAction) {
        return new DoNothing<>();
      } else {
        throw new IllegalArgumentException(
            "TIR executor: unknown mock action type.");
      }
    }

    /**
     * Executes a mock creation command with its argument matchers and
     * actions.
     */
    private Void runStubMethod(com.zalviren.tir.ast.mocks.MockSetupExpression stubCreateMock) {
      // Matchers and actions are converted before recordCall. An unknown kind therefore throws
      // before anything is recorded on the mock.
      List<ArgumentMatcher<T>> matchers =
          stubCreateMock.getArgumentMatchers().stream().map(this::toArgumentMatcher)
              .collect(Collectors.toList());
      List<Action<T>> actions =
          stubCreateMock.getActions().stream().map(this::toAction)
              .collect(Collectors.toList());
      try {
        // Reflective errors while recording the stub clear succeeded but leave failure null, so
        // the result is unfinished with no failure cause.
        state.listener.recordCall(
            stubCreateMock.getMockedMethod(),
            state.values.get(stubCreateMock.getMock()),
            matchers,
            actions);
      } catch (IllegalAccessException
          | InstantiationException
          | InvocationTargetException e) {
        state.succeeded = false;
      }
      return null;
    }

    private Void runReflectiveConstructorCall(ConstructorCallExpression call) {
      // For the target call, a normal return is stored both in the map and in returnValue. An
      // InvocationTargetException stores its cause, the exception from the constructor, as
      // targetException, and any other exception is stored as it is. succeeded stays true in all
      // of these cases, so later assertions can inspect the outcome. ForbiddenByPolicyException is
      // rethrown and ends the run through the visitor.
      if (call == state.targetCall) {
        try {
          T result = state.listener.invoke(call.getExecutable(), null,
              call.getArguments().stream().
                  map(state.values::get).collect(Collectors.toList()), true, true);
          state.values.put(call, result);
          state.returnValue = result;
        } catch (InvocationTargetException e) {
          state.targetException = e.getCause();
        } catch (ForbiddenByPolicyException e) {
          throw e;
        } catch (Exception e) {
          /* A random FuzzTest-side exception thrown during recording. */
          state.targetException = e;
        }
      } else {
        // Outside the target, the object is built with newObject. Only InvocationTargetException
        // is caught here: its cause becomes failure and the run stops.
        try {
          state.values.put(call, state.listener.newObject(
              call.getExecutable(), call.getArguments().stream()
                  .map(state.values::get).collect(Collectors.toList()), true));
        } catch (InvocationTargetException e) {
          state.failure = e.getCause();
          state.succeeded = false;
        }
      }
      return null;
    }

    private Void runInstanceCall(MethodCallExpression call) {
      if (call == state.targetCall) {
        try {
          T result =
              state.listener.invoke(call.getExecutable(),
                  state.values.get(call.getReceiver()),
                  call.getArguments().stream().
                      map(state.values::get).collect(Collectors.toList()), true, false);
          state.values.put(call, result);
          state.returnValue = result;
        } catch (InvocationTargetException e) {
          state.targetException = e.getCause();
          // A cause whose class name equals ReflectionWrapper.className() is replaced by its own
          // cause, so targetException holds the exception it wraps. Comparing by name matches the
          // wrapper class whichever loader defined it.
          if (state.targetException.getClass().getName()
              .equals(ReflectionWrapper.className())) {
            // Unwrap the reflection wrapper exception
            state.targetException = state.targetException.getCause();
          }
        } catch (ForbiddenByPolicyException e) {
          throw e;
        } catch (Exception e) {
          /* A random FuzzTest-side exception thrown during recording. */
          state.targetException = e;
        }
      } else {
        try {
          // add on List or Set, and put on Map, go through dedicated listener operations instead
          // of a reflective invoke, and nothing is stored for the expression. The test is on the
          // executable's declaring type being exactly the interface, so a method declared on an
          // implementing class takes the generic paths below.
          if (call.getExecutable().getDeclaringType().toClass().equals(List.class)
              && call.getExecutable().getName().equals("add")) {
            T receiver = state.values.get(call.getReceiver());
            T parameter = state.values.get(call.getArguments().get(0));
            state.listener.addToList(receiver, parameter);
          } else if (call.getExecutable().getDeclaringType().toClass().equals(Set.class)
              && call.getExecutable().getName().equals("add")) {
            T receiver = state.values.get(call.getReceiver());
            T parameter = state.values.get(call.getArguments().get(0));
            state.listener.addToSet(receiver, parameter);
          } else if (call.getExecutable().getDeclaringType().toClass().equals(Map.class)
              && call.getExecutable().getName().equals("put")) {
            T receiver = state.values.get(call.getReceiver());
            T key = state.values.get(call.getArguments().get(0));
            T value = state.values.get(call.getArguments().get(1));
            state.listener.putInMap(receiver, key, value);
          } else if (call.getExecutable().getDescriptor().endsWith(")V")) {
            // this is a void function; ignore the return value
            state.listener.invokeMethod(state.values.get(call.getReceiver()),
                call.getExecutable(),
                call.getArguments().stream()
                    .map(state.values::get).collect(Collectors.toList()));
          } else {
            // inner function call
            state.values.put(
                call, state.listener.invoke(
                    call.getExecutable(),
                    state.values.get(call.getReceiver()),
                    call.getArguments().stream()
                        .map(state.values::get).collect(Collectors.toList()),
                    false, false));
          }
        } catch (InvocationTargetException e) {
          // Errors in non-target calls stop the run. A cause from the invoked code, or any other
          // exception, becomes failure. ForbiddenByPolicyException clears succeeded and is
          // rethrown without setting failure.
          state.failure = e.getCause();
          state.succeeded = false;
        } catch (ForbiddenByPolicyException e) {
          state.succeeded = false;
          throw e;
        } catch (Exception e) {
          state.failure = e;
          state.succeeded = false;
        }
      }
      return null;
    }

    private Void runStaticCall(StaticCall call) {
      ExecutableInstance method = call.getExecutable();
      // The target static call follows the same outcome rules as the target constructor and
      // instance calls: return value, target exception, or rethrown policy exception.
      if (call == state.targetCall) {
        try {
          T result =
              state.listener.invoke(method, null,
                  call.getArguments().stream().
                      map(state.values::get).collect(Collectors.toList()), true, false);
          state.values.put(call, result);
          state.returnValue = result;
        } catch (InvocationTargetException e) {
          state.targetException = e.getCause();
        } catch (ForbiddenByPolicyException e) {
          throw e;
        } catch (Exception e) {
          /* A random FuzzTest-side exception thrown during recording. */
          state.targetException = e;
        }
      } else {
        try {
          Class<?> declaringClass = method.getDeclaringType().toClass();
          // Class.forName is not invoked reflectively. Its first argument must be a StringConstant
          // node, whose raw value is read from the node itself rather than from the map. The class
          // is loaded through the class loader that executeStatements stored in the state. Any
          // other argument node makes the cast throw ClassCastException, which the generic catch
          // records as failure.
          if (declaringClass.equals(Class.class)
              && method.getName().equals("forName")) {
            String name = (String) ((StringConstant) call.getArguments().get(0)).getValue();
            state.values.put(call, state.listener.loadClass(name, state.classLoader));
          } else {
            state.values.put(
                call, state.listener.invoke(
                    method,
                    null, // static method, no receiver,
                    call.getArguments().stream()
                        .map(state.values::get).collect(Collectors.toList()),
                    false, false));
          }
        } catch (InvocationTargetException e) {
          state.failure = e.getCause();
          state.succeeded = false;
        } catch (ForbiddenByPolicyException e) {
          state.succeeded = false;
          throw e;
        } catch (Exception e) {
          state.failure = e;
          state.succeeded = false;
        }
      }
      return null;
    }

    /**
     * For the target call this behaves like runReflectiveConstructorCall, except that the last
     * invoke flag is false. Outside the target, only InvocationTargetException is caught.
     */
    private Void runConstructorCall(ReferenceExpression call) {
      if (call == state.targetCall) {
        try {
          T result =
              state.listener.invoke(call.getExecutable(), null,
                  call.getArguments().stream().
                      map(state.values::get).collect(Collectors.toList()), true, false);
          state.values.put(call, result);
          state.returnValue = result;
        } catch (InvocationTargetException e) {
          state.targetException = e.getCause();
        } catch (ForbiddenByPolicyException e) {
          throw e;
        } catch (Exception e) {
          /* A random error thrown during recording. */
          state.targetException = e;
        }
      } else {
        // newObject gets false as its last flag here, where runReflectiveConstructorCall passes
        // true for the same call.
        try {
          state.values.put(
              call,
              state.listener.newObject(call.getExecutable(),
                  call.getArguments().stream()
                      .map(state.values::get)
                      .collect(Collectors.toList()),
                  false));
        } catch (InvocationTargetException e) {
          state.failure = e.getCause();
          state.succeeded = false;
        }
      }
      return null;
    }

    /**
     * getDeclaredField finds only fields declared in the declaring class itself, not inherited
     * ones. A missing field clears succeeded without setting failure.
     */
    private Void runFieldLoad(com.zalviren.tir.ast.fields.StaticFieldLoad fieldLoad) {
      try {
        Field field = fieldLoad.getDeclaringType().toClass().
            getDeclaredField(fieldLoad.getFieldName());
        state.values.put(fieldLoad, state.listener.readField(fieldLoad.getDeclaringType(), field));
      } catch (NoSuchFieldException e) {
        state.succeeded = false;
      }
      return null;
    }

    /**
     * Uses the same field lookup as runFieldLoad; the stored value must already be in the map.
     */
    private Void runFieldStore(com.zalviren.tir.ast.fields.StaticFieldStore fieldStore) {
      try {
        Field field =
            fieldStore.getDeclaringType().toClass().getDeclaredField(fieldStore.getFieldName());
        state.listener.setStaticField(fieldStore.getDeclaringType(), field, state.values.get(fieldStore.getValue()));
      } catch (NoSuchFieldException e) {
        state.succeeded = false;
      }
      return null;
    }

    /**
     * The owner and the new value are both read from the map; a missing declared field stops the
     * run without a failure.
     */
    private Void runFieldWrite(com.zalviren.tir.ast.fields.FieldWrite fieldWrite) {
      try {
        Field field = fieldWrite.getDeclaringType().toClass().
            getDeclaredField(fieldWrite.getFieldName());
        state.listener.setField(
            state.values.get(fieldWrite.getOwner()), field, state.values.get(fieldWrite.getValue()));
      } catch (NoSuchFieldException e) {
        state.succeeded = false;
      }
      return null;
    }

    /**
     * Unlike the other field operations, this read goes by name through readMember with the
     * declaring and expected types. Only a FuzzException from the listener clears succeeded, and
     * other exceptions propagate out of the visitor.
     */
    private Void runFieldRead(com.zalviren.tir.ast.fields.FieldAccess fieldRead) {
      try {
        T owner = state.values.get(fieldRead.getOwner());
        T field = state.listener.readMember(
            owner,
            fieldRead.getDeclaringType(),
            fieldRead.getFieldName(),
            fieldRead.getType());
        state.values.put(fieldRead, field);
      } catch (FuzzException e) {
        state.succeeded = false;
      }
      return null;
    }

    /**
     * The index is turned into an int by toInt. An InvocationTargetException from setElement
     * clears succeeded but leaves failure null.
     */
    private Void runArrayStore(com.zalviren.tir.ast.arrays.ArrayStore arrayStore) {
      try {
        state.listener.setElement(
            state.values.get(arrayStore.getArray()),
            toInt(state.values.get(arrayStore.getIndex())),
            state.values.get(arrayStore.getValue()));
      }  catch (InvocationTargetException e) {
        state.succeeded = false;
      }
      return null;
    }

    /**
     * The size expression must already be evaluated. For example, a size value of 3 and a type of
     * String[] asks the listener for a 3-element array of String.
     */
    private Void runCreateArray(com.zalviren.tir.ast.arrays.NewEmptyArray newEmptyArray) {
      try {
        state.values.put(
            newEmptyArray,
            state.listener.createArrayOf(
                toInt(state.values.get(newEmptyArray.getSize())),
                newEmptyArray.getType().getComponentType()));
      }  catch (InvocationTargetException e) {
        state.succeeded = false;
      }
      return null;
    }

    /**
     * A failed assertion ends the run when there is no deferred set; otherwise the assertion node
     * is added to the set and execution continues. Only the backend's own failure type for this
     * assertion is caught, so other exceptions propagate out of the visitor. The equality, type
     * and identity assertions below follow the same pattern.
     */
    private Void runArrayAssertion(com.zalviren.tir.ast.assertions.ArrayAssertion assertArray) {
      try {
        state.listener.assertArrayEquals(
            state.values.get(assertArray.getActual()),
            state.values.get(assertArray.getExpected()),
            assertArray.getMessage(),
            assertArray.isNegated());
      } catch (ArrayAssertionFailure f) {
        if (state.deferredStatements == null) {
          state.succeeded = false;
        } else {
          state.deferredStatements.add(assertArray);
        }
      }
      return null;
    }

    private Void runEqualityAssertion(
        com.zalviren.tir.ast.assertions.AssertEquals assertEquals) {
      try {
        state.listener.assertEquals(state.values.get(assertEquals.getActual()),
            state.values.get(assertEquals.getExpected()),
            assertEquals.getMessage(),
            assertEquals.isNegated());
      } catch (EqualityAssertionFailure f) {
        if (state.deferredStatements == null) {
          state.succeeded = false;
        } else {
          state.deferredStatements.add(assertEquals);
        }
      }
      return null;
    }

    /**
     * The expected type is passed as the TIR type from the node, not as a value from the map; the
     * negation flag goes to the listener unchanged.
     */
    private Void runTypeAssertion(com.zalviren.tir.ast.assertions.AssertInstanceOf assertType) {
      try {
        state.listener.assertInstanceOf(
            state.values.get(assertType.getActual()),
            assertType.getExpectedType(),
            assertType.getMessage(),
            assertType.isNegated());
      } catch (TypeAssertionFailure f) {
        if (state.deferredStatements == null) {
          state.succeeded = false;
        } else {
          state.deferredStatements.add(assertType);
        }
      }
      return null;
    }

    /**
     * Both sides are values already in the map, so the identity check is made by the listener on
     * backend values, not on TIR nodes.
     */
    private Void runIdentityAssertion(com.zalviren.tir.ast.assertions.AssertSame assertIdentical) {
      try {
        state.listener.assertSame(
            state.values.get(assertIdentical.getActual()),
            state.values.get(assertIdentical.getExpected()),
            assertIdentical.getMessage(),
            assertIdentical.isNegated());
      } catch (IdentityAssertionFailure f) {
        if (state.deferredStatements == null) {
          state.succeeded = false;
        } else {
          state.deferredStatements.add(assertIdentical);
        }
      }
      return null;
    }

    /**
     * Stores the returned value so that later statements can use it. Any exception clears
     * succeeded without setting failure, and this kind of assertion is never deferred.
     * ForbiddenByPolicyException is rethrown after succeeded is cleared.
     */
    private Void runInvoke(com.zalviren.tir.ast.assertions.InvokeAssertion assertInvoke) {
      try {
        state.values.put(assertInvoke,
            state.listener.invokeReturning(
                assertInvoke.getExecutable(),
                state.values.get(assertInvoke.getReceiver()),
                assertInvoke.getArguments().stream()
                    .map(state.values::get).collect(Collectors.toList())));
      } catch (InvocationTargetException e) {
        state.succeeded = false;
      } catch (ForbiddenByPolicyException e) {
        state.succeeded = false;
        throw e;
      } catch (Exception e) {
        state.succeeded = false;
      }
      return null;
    }
  }

  /**
   * The result of an execution. Consists of the return value of the target
   * call, the exception it threw (if any) and the failure that aborted the
   * execution (if any).
   *
   * <p>This class also remembers the list of deferred statements and the
   * values of the evaluated expressions.
   */
  public static final class ExecutionResult<T> {
    /** The mapping of test commands to the value ids. */
    public final Map<TirExpression, T> values;

    /**
     * Describes what deferred statements have failed in this execution run.
     */
    public final Set<TirExpression> deferredStatements;

    /**
     * This test's return value.
     */
    public final T returnValue;

    /**
     * The exception thrown by the target call, if any.
     */
    public final Throwable exception;

    /**
     * This test's 'unexpected-behaviour' exception. This is set by an
     * uncaught {@link Throwable}, and indicates internal
     * FuzzTest errors, or exceptions that are thrown by the test-subject
     * and would fail the test at run-time.
     */
    public final Throwable failure;

    /**
     * Whether the execution was not aborted.
     */
    private final boolean finished;

    /**
     * The assertions enforce the field rules: a success is either clean or carries a target
     * exception, never both, and a finished run has no failure. A run can still be unfinished with
     * failure null, for example after a timeout or an unsupported command. Such a run counts as a
     * success for isSuccess, so callers must check isFinished separately.
     */
    public ExecutionResult(
        Map<TirExpression, T> assignedValues,
        Set<TirExpression> deferred,
        T returnValue,
        Throwable exception,
        Throwable failure,
        boolean finished) {
      this.values = assignedValues;
      // A null set, which comes from a state built without deferred collection, becomes an
      // immutable empty set, so callers can iterate it without a null check.
      this.deferredStatements =
          deferred == null ? Collections.emptySet() : deferred;
      this.returnValue = returnValue;
      this.exception = exception;
      this.failure = failure;
      this.finished = finished;
      assert hasFailure() == !isSuccess();
      assert isSuccess() == (isCleanSuccess() || hasException());
      assert !isSuccess() || isCleanSuccess() != hasException();
      assert !finished || !hasFailure();
      assert !finished || isSuccess();
    }

    private boolean hasFailure() {
      return failure != null;
    }

    /**
     * Depends only on failure being null and not on whether the run finished.
     */
    public final boolean isSuccess() {
      return !hasFailure();
    }

    /**
     * Returns {@code true} iff the execution was clean, meaning that it did
     * not fail and the target call threw no exception.
     */
    public final boolean isCleanSuccess() {
      return isSuccess() && exception == null;
    }

    /**
     * True when the target call threw, including a non-reflective exception that was caught around
     * the target call.
     */
    public final boolean hasException() {
      return exception != null;
    }

    /**
     * Whether the execution was not aborted.
     *
     * @return A boolean indicating whether the execution was not aborted.
     */
    public final boolean isFinished() {
      // Holds the value of ExecutionState.succeeded at the moment toResult was called.
      return finished;
    }
  }
}
