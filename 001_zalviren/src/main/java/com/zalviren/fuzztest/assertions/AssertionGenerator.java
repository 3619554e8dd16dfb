/*
 * Turns an observed runtime value into a test case of assertions by walking outward from it
 * through a priority queue of tasks. A task pairs a live object with the expression that reaches
 * it in the test. assertValue dispatches on the task's kind: it emits expected constants and
 * assertions for scalars, strings, Class objects, arrays and collections, and it enqueues child
 * tasks for observer results, fields and container elements. All state for one run lives in
 * GenerationContext: the inputs list that receives every generated expression, the identity map
 * that detects revisited objects, and the strategy that orders tasks, bounds element counts and
 * expands the kept set. Callers set up the prior and act calls, drain tasks, then call
 * buildTestCase, which prunes inputs before assembling the call sequence.
 */
package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.sandboxing.ExecutionContext;
import com.zalviren.cover.sandboxing.ForbiddenByPolicyException;
import com.zalviren.cover.sandboxing.TemporaryThreadDomain;
import com.zalviren.fuzztest.assertions.Planner.Target;
import com.zalviren.fuzztest.assertions.Planner.Target.IdentityKey;
import com.zalviren.fuzztest.assertions.Planner.Target.Placement;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.generator.FuzzException;
import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend;
import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend.ReflectiveResult;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.main.CallsUserCodeUnprotected;
import com.zalviren.index.ClassIndex;
import com.zalviren.index.MethodKeys;
import com.zalviren.util.IndentationUtil;
import com.zalviren.reflection.ReflectionUtils;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirConfig;
import com.zalviren.tir.TirInput;
import com.zalviren.tir.ast.CastExpression;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.VariableExpression;
import com.zalviren.tir.ast.assertions.AssertEquals;
import com.zalviren.tir.ast.assertions.AssertInstanceOf;
import com.zalviren.tir.ast.assertions.AssertSame;
import com.zalviren.tir.ast.assertions.Assertion;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.fields.FieldAccess;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.tir.utils.TypeUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;

import org.mockito.Mockito;
import org.slf4j.Logger;

/** Generates assertions about the values observed after a call. */
public class AssertionGenerator implements AutoCloseable {
  private static Logger logger = LogFactory.getLogger(AssertionGenerator.class);
  /**
   * One executor is shared by every observer invocation this generator makes; close() closes it,
   * so the generator must not be used after close.
   */
  private ReplayExecutor executor = new ReplayExecutor();

  /**
   * Collect assertions about the return value of the act call.
   *
   * <p>This records the return value. Then it "walks" all the objects it can traverse from the
   * return value.
   *
   * @param value, The observed return value of the call.
   * @param type, the name of the return type.
   * @param classloader, the class loader used to resolve types.
   * @param index, Code indexer. Used to retrieve names of accessors.
   * @param packageName, The package where the thing being tested lives.
   * @return Assertions about the return value of the action.
   */
  @CallsUserCodeUnprotected
  public final TestCase generateTestCase(
      Object value,
      String type,
      ClassLoader classloader,
      ClassIndex index,
      String packageName) {
    // Builds a fresh expression context on the caller's class loader, so the return type string
    // resolves in that loader, and a one-off GenerationContext; nothing from an earlier call
    // carries over.
    ExpressionContext context = new ExpressionContext(classloader);
    ExpressionBuilder builder = new ExpressionBuilder(context);
    // Only the default strategy, the index, the builder and the package are set; the other null
    // arguments keep create's defaults, and the prior and act calls are filled in below once the
    // act call exists.
    GenerationContext ctx =
        GenerationContext.create(
            null, DefaultPolicy.defaults(), index, builder, null, null, null, null, null, null, packageName, null);
    // A primitive return type also gets its boxed counterpart, since the observed value arrives as
    // an Object and the act call's argument types use the boxed form.
    ResolvedType returnType = ctx.builder.getContext().resolveType(type);
    ResolvedType boxedType =
        returnType.isPrimitive()
            ? ctx.builder.getContext().resolveType(ReflectionUtils.boxedName(type))
            : returnType;

    // Chooses the constant that becomes the act call's sole argument and its only prior call: null
    // for void and reference types, false for boolean, 'A' for char and zero for other numeric
    // kinds. Boxed return types get the same values typed as the matching primitive, so Integer
    // yields int 0 and Double yields double 0.0.
    final StringConstant s =
        returnType.isVoid()
            ? ExpressionBuilder.constant(returnType, (Object) null)
            : (returnType.isPrimitive()
                ? (returnType.isBoolean()
                    ? ExpressionBuilder.constant(returnType, Boolean.FALSE)
                    : returnType.isChar()
                        ? ExpressionBuilder.constant(returnType, 'A')
                        : ExpressionBuilder.constant(returnType, 0))
                : returnType.isBoxed()
                    ? (returnType.toClass().equals(Boolean.class)
                        ? ctx.builder.constant(ResolvedType.of(boolean.class), Boolean.FALSE)
                        : returnType.toClass().equals(Character.class)
                            ? ctx.builder.constant(ResolvedType.of(char.class), 'A')
                            : returnType.toClass().equals(Byte.class)
                                ? ctx.builder.constant(ResolvedType.of(byte.class), 0)
                                : returnType.toClass().equals(Short.class)
                                    ? ctx.builder.constant(ResolvedType.of(short.class), 0)
                                    : returnType.toClass().equals(Integer.class)
                                        ? ctx.builder.constant(ResolvedType.of(int.class), 0)
                                        : returnType.toClass().equals(Long.class)
                                            ? ctx.builder.constant(ResolvedType.of(long.class), 0)
                                            : returnType.toClass().equals(Float.class)
                                                ? ctx.builder.constant(ResolvedType.of(float.class), 0.0)
                                                : returnType.toClass().equals(Double.class)
                                                    ? ctx.builder.constant(ResolvedType.of(double.class), 0.0)
                                                    : ExpressionBuilder.constant(
                                                        returnType, null))
                    : ExpressionBuilder.constant(returnType, null));

    // Checked only with assertions enabled: a primitive signature admits no subclass, so the boxed
    // value's class must be exactly the boxed type, e.g. int requires java.lang.Integer. getClass
    // is called on value, so it must be non-null when the type is primitive.
    assert !returnType.isPrimitive()
            || value.getClass().getName().equals(boxedType.getName())
        : "For primitive types the object type and type given by the signature should match exactly\n"
            + "since there cannot be inheritance.";
    Class<?> clazz = ProbeTarget.class;
    List<ResolvedType> argumentTypes = Arrays.asList(boxedType);
    String descriptor = "(Ljava/lang/Object;)Ljava/lang/Object;";
    // The act call targets ProbeTarget.act with an (Object)Object descriptor and the constant
    // above as argument; it becomes the root task's expression, so assertions are phrased as
    // checks on its result.
    final InvocationExpression lastCall =
        builder.methodCall(clazz.getName(), null, "act", descriptor, argumentTypes, new TirExpression[] {s});
    ctx.setPriorCalls(Collections.singletonList(s))
        .setActCall(lastCall);
    // The walk starts from a depth-1 task with container depth 0 and no parent.
    drainTasks(Task.ofValue(value, returnType, lastCall), ctx);
    // No re-execution is requested and the listed branch of pruning runs, so only assertions
    // inside the strategy's expansion of an empty set survive; the 500 timeout goes unused because
    // findReferenced is false.
    return buildTestCase(ctx, false, false, 500L);
  }

  /**
   * Collect assertions targeting the given object.
   *
   * <p>This takes a task defined against the test target and walks outwards from the passed value.
   *
   * @param task, The first task.
   * @param ctx, The Assertion Generator's context.
   * @return Total number of assertions added with this call.
   */
  @CallsUserCodeUnprotected
  public final int drainTasks(Task task, GenerationContext ctx) {
    assert task != null;
    assert ctx != null;
    assert ctx.pendingTasks != null;
    assert ctx.strategy != null;

    // The queue is ordered by the strategy, not by insertion, so this task and the children
    // enqueued by assertValue interleave by priority; the loop ends only once the queue is empty.
    ctx.pendingTasks.add(task);
    // The result counts every expression appended to ctx.inputs during the drain, including
    // supporting constants, calls and casts, not assertions alone.
    final int numAssertionsBefore = ctx.inputs.size();
    while (!ctx.pendingTasks.isEmpty()) {
      // A RuntimeException drops only the task being processed; expressions it had already
      // appended stay in ctx.inputs, and tasks it had already enqueued still run.
      try {
        Task nextTask = ctx.pendingTasks.poll();
        assertValue(nextTask, ctx);
      } catch (RuntimeException e) {
        // Quietly continue processing other tasks.
      }
    }

    // DEBUG STATs
    ctx.depthStats.logStats();
    final int numAssertionsAfter = ctx.inputs.size();
    return numAssertionsAfter - numAssertionsBefore;
  }

  /**
   * Generates a TestCase.
   *
   * <p>collect assertion calls and build the new TestCase.
   *
   * @param findReferenced, true if we should only capture assertion inputs that are referenced.
   * @param replaceUnlisted, true if we should replace unlisted inputs.
   * @param timeout, Time allowed for evaluation.
   * @return A TestCase instance describing the call and all the asserted values
   */
  @CallsUserCodeUnprotected
  public final TestCase buildTestCase(
      GenerationContext ctx,
      boolean findReferenced,
      boolean replaceUnlisted,
      long timeout) {
    assert ctx != null;
    assert ctx.priorCalls != null;
    assert ctx.actCall != null;
    assert ctx.strategy != null;

    // Pruning runs first and can overwrite assertion inputs with int constant 0, so the check
    // below sees only the assertions that survived.
    pruneInputs(ctx, findReferenced, replaceUnlisted, timeout);

    // A test case left without any Assertion input is rejected with the factory's error instead of
    // being built.
    if (ctx.inputs.stream().noneMatch(n -> n instanceof Assertion)) {
      throw ErrorFactory.noMeaningfulAssertions();
    }

    // Merge the prior calls, the act call and the inputs into a single call sequence.
    List<TirExpression> exprs = new ArrayList<>(ctx.priorCalls);
    // Order matters: prior calls come first, then the act call, then the inputs, which refer to
    // the act call's result and to one another in the order they were recorded.
    exprs.add(ctx.actCall);
    exprs.addAll(ctx.inputs);
    // An explicit ctx.executable wins; otherwise the act call's own executable is used.
    ExecutableInstance executable =
        ctx.executable == null ? ctx.actCall.getExecutable() : ctx.executable;
    return ctx.builder.build(exprs, ctx.actCall, ctx.constraints, ctx.configs, executable);
  }

  /** Update the context, adding information from a new target call. */
  public final void recordObservations(
      TirExecutor.ExecutionResult<ReflectiveResult> executionResult, GenerationContext ctx) {
    // Walk fields of the return value, record observations on returned object.
    HashMap<IdentityKey, Placement> fields = new HashMap<>();
    // Only non-primitive, non-null results are walked, and of those only references, variables and
    // the act call itself; any other expression kind is skipped before field or observer work.
    for (Map.Entry<TirExpression, ReflectiveResult> entry : executionResult.values.entrySet()) {
      TirExpression expr = entry.getKey();
      if (!expr.getType().isPrimitive()) {
        Object value = entry.getValue().value;
        if (value == null) {
          continue;
        }

        // End index 1 lets a later arrival whose incremented visit count is 1 assert sameness and
        // keep walking, while a higher count stops; variables below get end index 0 and stop on
        // their first revisit.
        if (expr instanceof ReferenceExpression) {
          fields.put(new IdentityKey(value), new Placement(expr, 1, 1));
        } else if (expr instanceof VariableExpression) {
          fields.put(new IdentityKey(value), new Placement(expr, 1, 0));
        } else if (expr != ctx.actCall) {
          continue;
        }

        // Field values are keyed into the same map before it is installed, so a field object
        // reached again later is tied to its recorded field access.
        assertFieldValues(ctx, fields, expr, value);
        assertObserverResults(ctx, expr, value);
      }
    }
    // The collected map replaces ctx.identityMap as a fresh copy; placements from earlier walks
    // are discarded.
    ctx.setObservations(fields);

    final int numObservationsAfter = fields.size();
  }

  private void assertObserverResults(GenerationContext ctx, TirExpression expr, Object real) {
    // Observers come from the index for the static type and are resolved on the runtime class;
    // sorting by key gives a fixed call order instead of HashMap iteration order.
    Set<Map.Entry<MethodKeys, Method>> observers =
        collectObservers(real, expr.getType(), ctx.index, ctx.packageName).entrySet();
    Iterable<Map.Entry<MethodKeys, Method>> sortedObservers =
        () -> observers.stream().sorted(Map.Entry.comparingByKey()).iterator();
    for (Map.Entry<MethodKeys, Method> observer : sortedObservers) {
      MethodKeys keys = observer.getKey();
      // This path calls invokeMethod directly, so unlike assertObservers the strategy's relevance
      // check is skipped and invocationCount is not incremented.
      Pair<Object, Set<Access>> o = invokeMethod(
              real,
              observer.getValue(),
              ctx);
      // Failed, timed-out or throwing observers and null results produce nothing.
      if (o.first instanceof UnknownValue || o.first == null) {
        continue;
      }

        // Only the call expression is appended, with no assertion on it, and only when its return
        // type is neither scalar nor boxed.
        if (isObjectAccessible(o.first, ctx.packageName)) {
          InvocationExpression call = ctx.builder.instanceCall(expr.getType(),
                  keys.name, keys.descriptor, expr, new TirExpression[0]);
          if (!call.getType().isScalar() && !call.getType().isBoxed()) {
            appendInput(call, ctx.inputs);
          }
      }
    }
  }

  private static void assertFieldValues(
          GenerationContext ctx,
          HashMap<IdentityKey, Placement> fields,
          TirExpression expr,
          Object value
  ) {
    final String pkg = ctx.packageName;
    // Static final fields are included here, unlike in assertFields; sorting by name gives the
    // field accesses a fixed order.
    final Set<Field> accessibleFields = collectFields(value, pkg, true);
    Iterable<Field> sortedFields =
        () -> accessibleFields.stream().sorted(Comparator.comparing(Field::getName)).iterator();
    for (Field f : sortedFields) {
      Object obj = readFieldValue(f, value);
      if (obj == null) {
        continue;
      }

      final ResolvedType fieldType = expr.getType().typeOfField(f);
      // Scalar and boxed fields are left out; only reference-typed field values are placed in the
      // identity map.
      if (fieldType.isScalar() || fieldType.isBoxed()) {
        continue;
      }

      // When the field's declaring class is a supertype of the static type, the field is read
      // directly; otherwise it is declared in a subtype seen only at runtime, so a Base-typed
      // expression holding a Derived is cast to Derived before reading a field Derived declares.
      ResolvedType t = expr.getType().asSuperType(f.getDeclaringClass());
      final FieldAccess fieldAccess;
      if (t != null) {
        fieldAccess = ctx.builder.fieldAccess(t, expr, f.getName());
      } else {
        t = expr.getType().findSubtype(f.getDeclaringClass());
        assert t != null;
        CastExpression cast = ExpressionBuilder.cast(t, expr);
        // The cast is recorded as its own input so the field access can refer to it; both get
        // depth-1 tasks with no value.
        recordAssertion(cast, Task.ofExpression(null, cast), ctx);

        fieldAccess = ctx.builder.fieldAccess(t, cast, f.getName());
      }

      recordAssertion(fieldAccess, Task.ofExpression(null, fieldAccess), ctx);

      // With start 1 and end 1, the first later arrival at this object asserts it is the same
      // instance as this field access and continues walking.
      Placement p = new Placement(fieldAccess, 1, 1);
      fields.put(new IdentityKey(obj), p);
    }
  }

  private void assertCollection(Task task, GenerationContext ctx) {
    // Assert the container's size.
    final Object rawSize = invokeNamedMethod(task, "size", ctx).first;
    if (rawSize instanceof UnknownValue) {
      return;
    }

    // The observed int becomes the expected constant, compared by assertEquals with a size() call
    // on the task's expression.
    int observedSize = (int) rawSize;
    TirExpression expectedSize = ctx.builder.constant(ResolvedType.of(int.class), observedSize);
    TirExpression recordedSize = recordAssertion(expectedSize, task, ctx);
    TirExpression actualSize =
        ctx.builder.instanceCall(task.type, "size", "()I", task.expression, new TirExpression[] {});
    actualSize = recordAssertion(actualSize, task, ctx);
    AssertEquals assertion =
        ctx.builder.assertEquals(recordedSize, actualSize, "The actual container size must match the expected one.", false);
    recordAssertion(assertion, task, ctx);

    // Assert container's contents.
    if (observedSize == 0) {
      // The container is empty. Just assert size.
      return;
    }

    // Maps get per-key assertions only for scalar or boxed key types; other key types keep just
    // the size assertion.
    if (task.value instanceof Map) {
      // Handle maps specially. Assert the first couple of keys.
      int numElementsToAssert = observedSize;
      Task mapTask = task;
      Map map = (Map) task.value;
      // Obtain the key type.
      final ResolvedType keySetType;
      final ResolvedType keyType;
      try {
        // The key type comes from keySet's return type resolved on the runtime class: a single
        // type argument, as in Set<String>, gives it directly; otherwise the first key's runtime
        // class is resolved, and a first key exists because the map reported a non-zero size.
        keySetType = lookupMethodType(mapTask.value.getClass(), "keySet");
      } catch (RuntimeException ex) {
        new StringBuilder("Failed to look up keySet method in ").append(mapTask.type)
            .append(" for value of class ").append(mapTask.value.getClass());
        throw ex;
      }
      if (keySetType.isParameterized() && keySetType.getTypeArguments().length == 1) {
        keyType = keySetType.getTypeArguments()[0];
      } else {
        keyType = ctx.builder.getContext().resolveType(map.keySet().iterator().next().getClass().getName());
      }
      if (keyType.isScalar() || keyType.isBoxed()) {
        int actualCount = ctx.strategy.score(mapTask);
        ResolvedType primitiveKeyType = TypeUtils.unboxed(keyType);
        int index = 0;
        for (Object key : map.keySet()) {
          // Keys at positions 0 through the score inclusive are asserted, so a score of 2 covers
          // three keys, taken in the map's own iteration order.
          if (index > actualCount) {
            return;
          }
          // Each key is recorded as a constant of the unboxed key type and reused as the argument
          // of the get or containsKey call below.
          TirExpression preparedKey = recordAssertion(ExpressionBuilder.constant(primitiveKeyType, key), mapTask, ctx);
          Object keyValue = map.get(key);
          // The value type is get(Object)'s return type resolved on the runtime class; scalar or
          // boxed values are compared by assertEquals with the observed value.
          ResolvedType type = lookupMethodType(mapTask.value.getClass(), "get", Object.class);
          if (type.isScalar() || type.isBoxed()) {
            ResolvedType primitiveValueType = TypeUtils.unboxed(type);

            InvocationExpression call = ctx.builder.instanceCall(mapTask.type, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", mapTask.expression,
                    new TirExpression[]{preparedKey});
            recordAssertion(call, mapTask, ctx);

            TirExpression expected = ExpressionBuilder.constant(primitiveValueType, keyValue);
            recordAssertion(expected, mapTask, ctx);

            assertion = ctx.builder.assertEquals(
                  expected, call,
                  "The actual value for the key must match the expected one", false);
            recordAssertion(assertion, mapTask, ctx);
          } else {
            // Non-scalar values the strategy matches become child tasks walked from the get call,
            // one level deeper in both depth and container depth; otherwise only the key's
            // presence is asserted.
            if (ctx.strategy.matches(type, ctx)) {
              InvocationExpression call = ctx.builder.instanceCall(mapTask.type, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", mapTask.expression,
                      new TirExpression[]{preparedKey});
              recordAssertion(call, mapTask, ctx);

              task = new Task(keyValue, type, call, new HashSet<>(), mapTask, mapTask.depth + 1, mapTask.containerDepth + 1);
              ctx.pendingTasks.add(task);
            } else {
              InvocationExpression call = ctx.builder.instanceCall(mapTask.type, "containsKey", "(Ljava/lang/Object;)Z", mapTask.expression,
                      new TirExpression[]{preparedKey});
              recordAssertion(call, mapTask, ctx);

              StringConstant trueExpr = ExpressionBuilder.constant(ctx.builder.getContext().resolveType("boolean"), true);
              recordAssertion(trueExpr, mapTask, ctx);

              assertion = ctx.builder.assertEquals(
                  trueExpr, call,
                  "The map must contain the key.", false);
              recordAssertion(assertion, mapTask, ctx);
            }
          }
          ++index;
        }
      }
    } else if (task.value instanceof Set) {
      // Sets and lists get element assertions; other collections keep only the size assertion.
      assertSetContents(task, ctx, observedSize);
    } else if (task.value instanceof List) {
      assertListContents(task, ctx, observedSize);
    }
  }

  private void assertObservers(Task task, GenerationContext ctx) {
    // Counts one observer collection at this depth; recordInvoke below counts each observer that
    // returned a usable result.
    ctx.depthStats.recordCollect(task.depth);
    Set<Map.Entry<MethodKeys, Method>> observers = collectObservers(task.value, task.type, ctx.index, ctx.packageName).entrySet();
    // Entries come straight from a HashMap, so observer order here is not sorted as in
    // assertObserverResults.
    for (Map.Entry<MethodKeys, Method> observer : observers) {
      MethodKeys keys = observer.getKey();
      Method m = observer.getValue();
      // invokeChecked counts the attempt and consults the strategy before any user code runs.
      Pair<Object, Set<Access>> o = invokeChecked(task, m, ctx);
      if (o.first instanceof UnknownValue) {
        continue;
      }
      ctx.depthStats.recordInvoke(task.depth);

        // A null result passes the accessibility check and is enqueued, so assertValue later
        // asserts that the observer returns null.
        if (isObjectAccessible(o.first, ctx.packageName)) {
          InvocationExpression call = ctx.builder.instanceCall(
              task.type,
              keys.name,
              keys.descriptor,
              task.expression,
              new TirExpression[0]);
          recordAssertion(call, task, ctx);

          // The child's type is the method's return type resolved against the task's static type,
          // not the runtime class of the result.
          ResolvedType t = resolveReturnType(task.type, m);

          // Observer results go one level deeper in both depth and container depth and carry the
          // field reads recorded during the call.
          Task nextTask =
              new Task(o.first, t, call, o.second, task, task.depth + 1, task.containerDepth + 1);
          ctx.pendingTasks.add(nextTask);
      }
    }
  }

  private static void assertFields(Task task, GenerationContext ctx) {
    // Walk fields of the value, record observations on object.
    final Set<String> disabledAssertions = new HashSet<>();
    // Field names the index excludes for the static type's class are gathered into a set; only the
    // map's values are used as names.
    final Set<Map.Entry<String, String>> deniedAssertions =
        ctx.index.getExcludedFields(task.type.toClass().getName()).entrySet();
    for (Map.Entry<String, String> entry : deniedAssertions) {
      disabledAssertions.add(entry.getValue());
    }
    final String pkg = ctx.packageName;
    // Static final fields are left out; the traversal covers the runtime class and every
    // superclass.
    final Set<Field> accessibleFields = collectFields(task.value, pkg, false);
    for (Field f : accessibleFields) {
      String def = f.getName();
      // Static fields are skipped when the static type's class name is already in
      // staticClassNames; the set is filled with declaring-class names when a static field is read
      // below.
      boolean staticsAsserted = ctx.staticClassNames.contains(task.type.toClass().getName());
      if (Modifier.isStatic(f.getModifiers()) && staticsAsserted) {
        f.getName();
        continue;
      }
      // Evaluate assertion policy.
      if (disabledAssertions.contains(f.getName())) {
        f.getName();
        continue;
      }

      // A failed read yields UnknownValue and the field is skipped; a null value still becomes a
      // task, which then asserts null.
      Object obj = readFieldValue(f, task.value);
      if (obj instanceof UnknownValue) {
        continue;
      }

      Set<Access> accesses = new HashSet<>();
      TirExpression fieldAccess;
      if (Modifier.isStatic(f.getModifiers())) {
        // Static fields are loaded through the static type's class name, and their access is
        // recorded against the declaring class instead of an instance.
        ctx.staticClassNames.add(f.getDeclaringClass().getName());
        accesses.add(new Access(f.getDeclaringClass(), f.getName()));
        fieldAccess =
            ctx.builder.staticFieldLoad(
                task.type.toClass().getName(),
                f.getName());
        fieldAccess = recordAssertion(fieldAccess, task, ctx);
      } else {
        accesses.add(new Access(task.value, f.getName()));
        // Instance fields whose declaring class is not a supertype of the static type are skipped,
        // unlike assertFieldValues, which casts.
        ResolvedType t = task.type.asSuperType(f.getDeclaringClass());
        if (t == null) {
          continue;
        }

        fieldAccess =
            ctx.builder.fieldAccess(
                t,
                task.expression,
                f.getName());
        fieldAccess = recordAssertion(fieldAccess, task, ctx);
      }

      // Field children go one level deeper but keep the parent's container depth; a field whose
      // type cannot be found by name on the static type is not walked.
      ResolvedType t = task.type.typeOfFieldNamed(f.getName());
      if (t != null) {
        ctx.pendingTasks.add(new Task(obj, t, fieldAccess, accesses, task, task.depth + 1, task.containerDepth));
      }
    }
  }

  /**
   * Asserts the value, matching with the expression provided in the task.
   *
   * <p>Example classes include {@code java.lang.Boolean}, {@code java.util.List}, etc.
   */
  private void assertValue(Task task, GenerationContext ctx) {
    // Root tasks start at depth 1; the Task constructor asserts the same bound.
    assert task.depth > 0;

    // UnknownValue marks a read or call that failed; nothing can be asserted about it.
    if (task.value instanceof UnknownValue) {
      return;
    }

    // Avoid generating assertions on static expressions or calls on static targets.
    InvocationExpression methodCall;

    // Static expressions, and calls whose receiver is static, end the task with no assertion.
    if (task.expression.isStatic()
        || task.expression instanceof InvocationExpression
            && (methodCall = (InvocationExpression) task.expression).hasReceiver()
            && methodCall.getReceiver().isStatic()) {
      task.expression.getKind();
      return;
    }

    // Lookup is by object identity; each arrival increments visits, and when the count reaches
    // startIndex and the path differs (sameExpression looks through casts) an assertSame ties this
    // expression to the recorded one; when the count exceeds endIndex the walk stops, so cycles
    // and shared objects are not expanded again.
    Placement placement = ctx.identityMap.get(new IdentityKey(task.value));
    if (placement != null) {
      ++placement.visits;
      if (placement.visits >= placement.startIndex && !sameExpression(placement.node, task.expression)) {
        AssertSame sameAssertion = ctx.builder.assertSame(placement.node, task.expression, "Both values must present the same instance.", false);
        recordAssertion(sameAssertion, task, ctx);
      }
      if (placement.visits > placement.endIndex) {
        return;
      }
    }

    // Is the value null?
    if (task.value == null) {
      // A null value is asserted with assertEquals against a null constant, unless the
      // expression's own type is void.
      if (!task.expression.getType().isVoid()) {
        TirExpression expected = ExpressionBuilder.constant(task.type, null);
        recordAssertion(expected, task, ctx);
        AssertEquals assertion = ctx.builder.assertEquals(expected, task.expression, "The actual value must be 'null'.", false);
        recordAssertion(assertion, task, ctx);
      }
      return;
    }

    // The runtime class differs from the declared type: assert it and continue with a cast.
    final Class expectedType = task.type.toClass();
    final Class actualClass = task.value.getClass();
    // When the normalised runtime class name differs from the static type's, and the runtime class
    // is accessible, outside the sandboxing package and not a Mockito mock, the runtime class is
    // asserted and the walk restarts on a cast; otherwise the value is walked under its static
    // type.
    if (!ReflectionUtils.normalizeName(expectedType.getName()).equals(ReflectionUtils.normalizeName(actualClass.getName())) && isClassAccessible(actualClass, ctx.packageName) && !actualClass.getName().startsWith("com.zalviren.cover.sandboxing") && !isMock(task.value)) {
      final AssertInstanceOf assertion;
      // If the builder cannot form the instanceof assertion, the task is dropped with no further
      // assertions.
      try {
        assertion = ctx.builder.assertInstanceOf(actualClass.getName(), task.expression, "The actual value must must be an instance of the expected class.", false);
      } catch (Exception e) {
        new StringBuilder("Dropping task ").append(task);
        return;
      }
      recordAssertion(assertion, task, ctx);

      // The subtype is looked up relative to the static type first and otherwise resolved by class
      // name.
      ResolvedType t = task.type.findSubtype(actualClass);
      if (t == null) {
        t = ctx.builder.getContext().resolveType(actualClass.getName());
      }
      assert actualClass.getName().equals(t.toClass().getName());
      CastExpression cast = ExpressionBuilder.cast(t, task.expression);
      recordAssertion(cast, task, ctx);
      // The requeued task keeps the same depth and container depth, so the cast does not count as
      // a step outward.
      task = new Task(task.value, t, cast, new HashSet<>(), task, task.depth, task.containerDepth);
      ctx.pendingTasks.add(task);

      // This arrival already incremented visits; undoing it lets the requeued cast task count as
      // the same arrival instead of a revisit.
      Placement p = ctx.identityMap.get(new IdentityKey(task.value));
      if (p != null) {
        assert p.visits > 0;
        --p.visits;
      }

      return;
    }

    // Record that we walked this object.
    if (!task.type.isScalar() && !task.type.isBoxed()) {
      // Before this object is placed, it is compared with each placed object whose expression is a
      // prior call and whose runtime class is exactly the same; equals runs through invokeMethod,
      // bypassing the strategy, and a true result records assertEquals against that prior
      // expression.
      for (Map.Entry<IdentityKey, Placement> entry : ctx.identityMap.entrySet()) {
        Object value = entry.getKey().getValue();
        if (task.value == value) {
          continue;
        }
        TirExpression expr = entry.getValue().node;
        if (ctx.priorCalls.contains(expr)) {
          if (task.value.getClass() == value.getClass()) {
            Method m = null;
            m = ReflectionUtils.findMethod(task.value.getClass(), "equals", new Class[] {Object.class});
            if (m != null) {
              Pair<Object, Set<Access>> o =
                  invokeMethod(task.value, m, ctx, value);
              if (o.first instanceof Boolean && (Boolean) o.first) {
                AssertEquals eqAssertion =
                    ctx.builder.assertEquals(expr, task.expression, "The actual object must be equal to the expected one.", false);
                // The equality assertion is attributed to a task whose value is the Boolean result
                // and whose node is null, at the current depth.
                Task eqTask =
                    new Task(o.first, ResolvedType.of(Boolean.class), null, o.second, task, task.depth, task.containerDepth);
                recordAssertion(eqAssertion, eqTask, ctx);
              }
            }
          }
        }
      }
      // With start 1 and end 0, any later arrival at this object asserts sameness when reached by
      // another path and stops walking there.
      ctx.identityMap.put(new IdentityKey(task.value), new Placement(task.expression, 1, 0));
    }

    // Strings are compared with a constant of their full value and not walked further.
    if (task.type.isString()) {
      // Handle strings specially.
      TirExpression str = ExpressionBuilder.constant(task.type, task.value);
      str = recordAssertion(str, task, ctx);
      AssertEquals assertion = ctx.builder.assertEquals(str, task.expression, "The actual string must match the expected one.", false);
      recordAssertion(assertion, task, ctx);
      return;
    }

    if (!task.type.isScalar() && !task.type.isBoxed()) {
      // Arrays, collections and maps, and Class objects each end the task after their own
      // handling; other reference types go through observers and then fields, which enqueue child
      // tasks for their results.
      if (task.type.isArray()) {
        // Handle arrays specially.
        assertArray(task, ctx);
        return;
      } else if (task.value instanceof Collection || task.value instanceof Map) {
        assertCollection(task, ctx);
        return;
      } else if (task.type.isClassType()) {
        // Resolve the class based on its name.
        Class value = (Class) task.value;
        // Primitives and arrays are compared by name.
        if (value.isPrimitive() || value.isArray()) {
          // Primitive and array Class objects are compared by getName(), e.g. int.class gives
          // "int" and int[].class gives "[I".
          TirExpression name = ctx.builder.constant(ResolvedType.of(String.class), value.getName());
          name = recordAssertion(name, task, ctx);
          TirExpression getter = ctx.builder.instanceCall(task.type, "getName", "()Ljava/lang/String;", task.expression, new TirExpression[] {});
          getter = recordAssertion(getter, task, ctx);
          AssertEquals assertion = ctx.builder.assertEquals(name, getter, "The actual class name must match the expected one.", false);
          recordAssertion(assertion, task, ctx);
          return;
        }

        // Only classes with a canonical name are asserted.
        if (value.getCanonicalName() != null) {
          // Classes with a canonical name are asserted with assertSame against Class.forName of
          // their binary name; getCanonicalName is null for anonymous and local classes, which get
          // no assertion.
          TirExpression className = ctx.builder.stringConstant(value.getName());
          className = recordAssertion(className, task, ctx);
          TirExpression call =
              ctx.builder.staticCall(Class.class, "forName", "(Ljava/lang/String;)Ljava/lang/Class;", new TirExpression[] {className});
          call = recordAssertion(call, task, ctx);
          AssertSame assertion = ctx.builder.assertSame(call, task.expression, "The actual class must match the expected one.", false);
          recordAssertion(assertion, task, ctx);
        }
        return;
      }

      assertObservers(task, ctx);
      assertFields(task, ctx);
    } else {
      // This value is of some primitive or boxed type. Generate the expected value here and
      // unbox the actual for comparison.
      final StringConstant value;
      final ResolvedType unboxedType = TypeUtils.unboxed(task.type);
      // The expected value is a constant of the unboxed type, so an Integer 5 becomes int 5.
      value = ExpressionBuilder.constant(unboxedType, task.value);
      recordAssertion(value, task, ctx);

      TirExpression actualValue = task.expression;
      // A boxed actual other than Boolean is unboxed by calling the unboxed type's name plus
      // "Value", with "()" plus that type's descriptor, as with intValue for Integer;
      // primitive-typed tasks and Boolean values are compared directly.
      if (!task.type.isPrimitive() && actualValue.getType().isBoxed() && !actualValue.getType().toClass().equals(Boolean.class)) {
        // Unbox the actual value, e.g. through intValue().
        String getterName = unboxedType.getName() + "Value";
        String getterDescriptor = "()" + unboxedType.getDescriptor();
        actualValue =
            ctx.builder.instanceCall(
                actualValue.getType(), getterName,
                    getterDescriptor,
                actualValue, new TirExpression[] {});
        recordAssertion(actualValue, task, ctx);
      }

      AssertEquals assertion = ctx.builder.assertEquals(
          value, actualValue, "The actual value does not match the expectation.", false);
      recordAssertion(assertion, task, ctx);
    }
  }

  private static void assertArray(Task task, GenerationContext ctx) {
    // Arrays have no reflective length field, so readNamedField uses Array.getLength; the length
    // is asserted before any element.
    final Object lengthObj = readNamedField(task.value, "length");
    if (lengthObj instanceof UnknownValue) {
      return;
    }
    int length = (int) lengthObj;
    TirExpression expectedLength = ctx.builder.constant(ResolvedType.of(int.class), length);
    expectedLength = recordAssertion(expectedLength, task, ctx);
    TirExpression actualLength = ctx.builder.arrayLength(task.expression);
    actualLength = recordAssertion(actualLength, task, ctx);
    AssertEquals assertion =
        ctx.builder.assertEquals(expectedLength, actualLength, "The actual array length must match the expected one.", false);
    recordAssertion(assertion, task, ctx);

    Planner strategy = ctx.strategy;
    // The strategy's score bounds how many elements are asserted.
    int actualCount = strategy.score(task);
    ResolvedType elementType = task.type.getComponentType();

    // An array no longer than the score with scalar or boxed elements is asserted whole by one
    // assertArrayEquals against a new array of constants; e.g. length 3 with score 4 yields three
    // constants and one array assertion.
    if (length <= actualCount
        && (elementType.isScalar() || elementType.isBoxed())) {
      // The array is short and composed of primitive type elements. Assert all members.
      TirExpression[] expectedElements = new TirExpression[length];

      // If any element read fails, the whole-array assertion is abandoned; the length assertion
      // already recorded stays.
      final ResolvedType primitiveElementType = TypeUtils.unboxed(task.type.getComponentType());
      for (int i = 0; i < length; ++i) {
        final Object element = getArrayElement(task.value, i);
        if (element instanceof UnknownValue) {
          // Early exit, conceivably we could do better if only some of the elements faulted.
          return;
        }

        TirExpression value = ExpressionBuilder.constant(primitiveElementType, element);
        value = recordAssertion(value, task, ctx);
        expectedElements[i] = value;
      }

      // Assert the entire array at once.
      TirExpression array = ctx.builder.newArray(task.type.getComponentType(), expectedElements);
      array = recordAssertion(array, task, ctx);
      TirExpression arrayAssertion = ctx.builder.assertArrayEquals(array, task.expression, "The actual array must match the expected one.", false);
      recordAssertion(arrayAssertion, task, ctx);
      return;
    }

    // The array is long. Assert only the beginning and the end.
    int extraElements = Math.max(1, actualCount /  2);
    // Longer arrays, and arrays of reference elements, visit a window at each end: with e =
    // extraElements, indices 0..e and length-1-e..length-1. For length 10 and score 4, e is 2, so
    // indices 0, 1, 2, 7, 8 and 9 are visited and 3 to 6 skipped; once the windows meet, every
    // index is visited.
    for (int i = 0; i < length; ++i) {
      if (i > extraElements && i < length - 1 - extraElements) {
        continue;
      }

      Object elem = getArrayElement(task.value,  i);
      if (elem instanceof UnknownValue) {
        // Early exit, conceivably we could do better if only some of the elements faulted.
        return;
      }

      // Generate an expression to assert on the array element.
      TirExpression value = ExpressionBuilder.constant(ctx.builder.getContext().resolveType(int.class.getName()), i);
      value = recordAssertion(value, task, ctx);
      // Each visited element is addressed by an array load with an int index constant, recorded
      // whether or not an assertion follows.
      TirExpression expression = ExpressionBuilder.arrayLoad(task.expression, value);
      expression = recordAssertion(expression, task, ctx);

      // Non-null scalar or boxed elements are compared with a constant; null or reference elements
      // become child tasks one level deeper that keep the array's container depth, so a null
      // element gets a null assertion there.
      if (elem != null && (elementType.isScalar() || elementType.isBoxed())) {
        final ResolvedType primitiveElementType = TypeUtils.unboxed(task.type.getComponentType());
        TirExpression expected = ExpressionBuilder.constant(primitiveElementType, elem);
        expected = recordAssertion(expected, task, ctx);
        AssertEquals eq =
            ctx.builder.assertEquals(expected,
                expression,
                String.format("The %d-th array element must be '%s'.", i, elem),
                false);
        recordAssertion(eq, task, ctx);
      } else {
        ctx.pendingTasks.add(new Task(elem, task.type.getComponentType(), expression, new HashSet<>(), task, task.depth + 1, task.containerDepth));
      }
    }
  }

  private static void assertSetContents(Task task, GenerationContext ctx, int length) {
    // Assert that the set contains its first elements.
    // The assertion is "<container> contains <element>".
    Set<?> obj = (Set<?>) task.value;
    // Obtain the element type.
    final ResolvedType elementType;
    // The element type comes from a single type argument, e.g. Set<Integer> gives Integer;
    // otherwise Object is used.
    if (task.type.isParameterized() && task.type.getTypeArguments().length == 1) {
      elementType = task.type.getTypeArguments()[0];
    } else {
      elementType = ctx.builder.getContext().resolveType(Object.class.getName());
    }
    // Only scalar or boxed element types are asserted; other sets keep just the size assertion.
    if (!elementType.isScalar() && !elementType.isBoxed()) {
      // Address the basic case for now.
      return;
    }

    Planner strategy = ctx.strategy;
    int actualCount = strategy.score(task);

    int index = 0;
    for (Object elem : obj) {
      // Elements at positions 0 through the score inclusive are checked in iteration order, each
      // with contains(element) asserted true, so a score of 1 gives two checks and order in the
      // replayed set does not matter.
      if (index > actualCount) {
        break;
      }
      final ResolvedType primitiveElementType = TypeUtils.unboxed(elementType);
      TirExpression value = ExpressionBuilder.constant(primitiveElementType, elem);
      value = recordAssertion(value, task, ctx);
      InvocationExpression containsMethodCall =
          ctx.builder.instanceCall(
              task.type,
              "contains",
              "(Ljava/lang/Object;)Z",
              task.expression,
                  new TirExpression[] {value});
      recordAssertion(containsMethodCall, task, ctx);

      StringConstant trueExpr = ExpressionBuilder.constant(ctx.builder.getContext().resolveType("boolean"), true);
      recordAssertion(trueExpr, task, ctx);
      AssertEquals assertion = ctx.builder.assertEquals(
          trueExpr, containsMethodCall,
          "The set must contain that element",
          false);
      recordAssertion(assertion, task, ctx);
      ++index;
    }
  }

  private static void assertListContents(Task task, GenerationContext ctx, int length) {
    // Assert the first and last elements in the given list.
    // The assertion is "<container>.get(<index>) equals <element>".
    List<?> obj = (List<?>) task.value;
    // Obtain the element type.
    final ResolvedType elementType;
    // Same element type rule as sets: a single type argument, else Object.
    if (task.type.isParameterized() && task.type.getTypeArguments().length == 1) {
      elementType = task.type.getTypeArguments()[0];
    } else {
      elementType = ctx.builder.getContext().resolveType(Object.class.getName());
    }

    Planner strategy = ctx.strategy;
    // Lists use the same end windows as arrays; with length 6 and score 2, numAssertions is 1, so
    // indices 0, 1, 4 and 5 are checked and 2 and 3 skipped.
    int numAssertions = Math.max(1, strategy.score(task) / 2);

    int index = 0;
    for (Object element : obj) {
      // The index still advances for skipped elements so it keeps matching the list position used
      // by get(index).
      if (index > numAssertions && index < length - 1 - numAssertions) {
        ++index;
        continue;
      }

      TirExpression indexExpr =
          ExpressionBuilder.constant(ResolvedType.of(int.class), index);
      indexExpr = recordAssertion(indexExpr, task, ctx);

      // Each checked element is read back with get(index) on the task's expression; the call is
      // recorded even when nothing is asserted on it.
      TirExpression currentGet =
          ctx.builder.instanceCall(task.type, "get", "(I)Ljava/lang/Object;", task.expression, new TirExpression[] {indexExpr});
      currentGet = recordAssertion(currentGet, task, ctx);
      // Do a scalar assertion. A null entry becomes a task, which produces a null assertion.
      if (element != null && (elementType.isScalar() || elementType.isBoxed())) {
        final ResolvedType primitiveElementType = TypeUtils.unboxed(elementType);
        TirExpression expected = ExpressionBuilder.constant(primitiveElementType, element);
        expected = recordAssertion(expected, task, ctx);
        AssertEquals eq =
            ctx.builder.assertEquals(expected,
                currentGet,
                "The " + index + "-th list value must match the expected one.",
                false);
        recordAssertion(eq, task, ctx);
      } else if (element == null
          || element instanceof Collection
          || element instanceof Map
          || ctx.strategy.matches(elementType, ctx)) {
        // Null elements, nested collections or maps, and element types the strategy matches become
        // child tasks one level deeper in both depth and container depth; other elements keep only
        // the get call.
        ctx.pendingTasks.add(new Task(element, elementType, currentGet, new HashSet<>(), task, task.depth + 1, task.containerDepth + 1));
      }

      ++index;
    }
  }

  private static void replaceInputs(GenerationContext ctx, Set<TirExpression> listedInputs,
      boolean causeSwap) {
    // Inputs are overwritten in place, never removed, so the list keeps its length and each
    // expression keeps its index; only Assertion inputs are considered.
    for (int i = 0; i != ctx.inputs.size(); ++i) {
      TirExpression input = ctx.inputs.get(i);
      if (!(input instanceof Assertion)) {
        continue;
      }

      // listedInputs contain the to-be-replaced list exactly when
      // causeSwap is true.
      if (causeSwap ^ listedInputs.contains(input)) {
        // The XOR selects members of the set when causeSwap is false and non-members when it is
        // true; each selected assertion becomes int constant 0, which buildTestCase no longer
        // counts as an assertion.
        ctx.inputs.set(i, ctx.builder.intConstant(0));
      }
    }
  }

  private void replaceUnlistedInputs(GenerationContext ctx, Set<TirExpression> listedInputs) {
    // With causeSwap false, assertions found in listedInputs are the ones overwritten.
    replaceInputs(ctx, listedInputs, false);
  }

  private void replaceListedInputs(GenerationContext ctx, Set<TirExpression> listedInputs) {
    // With causeSwap true, assertions missing from listedInputs are the ones overwritten.
    replaceInputs(ctx, listedInputs, true);
  }

  /**
   * Prunes the assertions recorded in the context.
   *
   * @param ctx, The assertion generator's context.
   * @param findReferenced, When true, the test case is executed to find the referenced assertions.
   * @param replaceUnlisted, When true, unlisted assertions are replaced. Otherwise the listed
   *     assertions, as expanded by the strategy, are replaced.
   * @param timeout, Time allocated to evaluate.
   */
  @CallsUserCodeUnprotected
  private void pruneInputs(GenerationContext ctx,
      boolean findReferenced,
      boolean replaceUnlisted,
      long timeout) {
    // The set comes from running the test only when findReferenced is true; otherwise it starts
    // empty.
    Set<TirExpression> found = findReferenced ? findReferencedInputs(ctx, timeout) : new HashSet<>();

    // replaceUnlisted true overwrites the assertions in the found set as it stands; false lets the
    // strategy expand the set and then overwrites every assertion outside the expansion.
    if (replaceUnlisted) {
      replaceUnlistedInputs(ctx, found);
    } else {
      found = ctx.strategy.expand(ctx, found);
      replaceListedInputs(ctx, found);
    }
  }

  @CallsUserCodeUnprotected
  private static Set<TirExpression> findReferencedInputs(GenerationContext ctx, long timeout) {
    // Execute the test case once.
    ReflectiveTIRBackend backend =
        new ReflectiveTIRBackend(ctx.builder.getContext(), ctx.constraints, ctx.configs, ctx.executable, false, ctx.springContext);
    // The test is rebuilt from prior calls, act call and all current inputs, in the same order
    // buildTestCase uses, and run once under the given timeout.
    List<TirExpression> e = new ArrayList<>(ctx.priorCalls);
    e.add(ctx.actCall);
    e.addAll(ctx.inputs);

    TestCase testCase =
        ctx.builder.build(e, ctx.actCall, ctx.constraints, ctx.configs, ctx.executable);
    TirExecutor.ExecutionResult result =
        TirExecutor.executeWithTimeout(
            testCase, -1, backend, false, true, false, timeout);
    result.isFinished();
    // Statements the execution reports as deferred seed the result; equality assertions are then
    // added when their expected value comes from the receiver's identity hash.
    HashSet<TirExpression> evaluated = new HashSet<>(result.deferredStatements);

    // Walk the list of assertions.
    for (TirExpression input : ctx.inputs) {
      if (!(input instanceof AssertEquals)) {
        continue;
      }

      if (evaluated.contains(input)) {
        continue;
      }

      // It's an equality assertion and not yet deemed redundant.
      AssertEquals assertion = (AssertEquals) input;
      // Only AssertEquals with a non-null constant as expected value and a method call as actual
      // value qualify.
      if (!(assertion.getExpected() instanceof StringConstant)) {
        continue;
      }

      MethodCallExpression actualValue;
      if (!(assertion.getActual() instanceof MethodCallExpression)) {
        continue;
      }

      // Fetch the matching value.
      StringConstant str = (StringConstant) assertion.getExpected();
      if (str.isNull()) {
        continue;
      }

      actualValue = (MethodCallExpression) assertion.getActual();
      // The receiver's runtime value is read from the executor's recorded values; when execution
      // did not finish the receiver may be absent, and the assertion then stays out of the set.
      ReflectiveResult receiverResult = (ReflectiveResult) result.values.get(actualValue.getReceiver());
      assert !result.isFinished() || receiverResult != null
          : "Invariant failure: After successful execution all objects must appear in Executor's state.";
      if (receiverResult == null) {
        // Inconclusive check.
        actualValue.getExecutable();
        continue;
      }
      if (str.getType().isString()) {
        // This is a string constant. Check if it contains the object's hash.
        Object value = receiverResult.value;
        // A string expected value qualifies when it contains the receiver's identity hash in hex,
        // e.g. hash 255 gives "ff", which "Obj@ff" contains; identity hashes can differ between
        // JVM runs.
        String hash = Integer.toHexString(System.identityHashCode(value));
        if (((String) str.getValue()).contains(hash)) {
          evaluated.add(input);
        }
      } else if (Number.class.isAssignableFrom(str.getValue().getClass())) {
        Object value = receiverResult.value;
        // A numeric expected value qualifies only when it equals the identity hash boxed as
        // Integer; a Long of the same magnitude does not match, since Long.equals rejects an
        // Integer.
        int hash = System.identityHashCode(value);
        if (str.getValue().equals(hash)) {
          evaluated.add(input);
        }
      }
    }
    return evaluated;
  }

  /**
   * Records an expression in the context's inputs. Assertions are also reported to the strategy.
   *
   * @param node, the assertion node generated.
   * @param task, the task being processed.
   * @param ctx, the assertion generator's runtime context.
   */
  private static TirExpression recordAssertion(
      TirExpression node, Task task, GenerationContext ctx) {
    // Only assertion nodes are reported to the strategy with their task; every node is appended
    // and returned for chaining.
    if (node.getKind().isAssert()) {
      ctx.strategy.recordAccess(node, task, ctx);
    }

    return appendInput(node, ctx.inputs);
  }

  /**
   * Records the check that the act call threw, as a depth-1 task on the thrown value.
   */
  static TirExpression recordException(Object value, TirExpression check, GenerationContext ctx) {
    // The check on the thrown value starts at depth 1 with no parent, like the root task of a
    // walk.
    return recordAssertion(check, Task.ofExpression(value, check), ctx);
  }

  private static TirExpression appendInput(TirExpression node, List<TirExpression> inputs) {
    inputs.add(node);
    return node;
  }

  private static boolean isObjectAccessible(Object obj, String pkg) {
    // A null object counts as accessible; only a non-null object's runtime class is checked.
    if (obj != null && !isClassAccessible(obj.getClass(), pkg)) {
      return false;
    }

    return true;
  }

  private static boolean isClassAccessible(Class<?> clazz, String pkg) {
    try {
      // Arrays are accepted without checking their component type.
      if (clazz.isArray()) {
        return true;
      }

      // Anonymous and synthetic classes cannot be named from a test, so they are rejected first.
      if (clazz.isAnonymousClass() || clazz.isSynthetic()) {
        return false;
      }

      // The class's own modifiers are checked against the target package by isModifierAccessible.
      if (!isModifierAccessible(clazz.getModifiers(), IndentationUtil.packageOf(clazz), pkg)) {
        return false;
      }

      // A member class also needs its enclosing classes to be accessible, checked recursively.
      if (clazz.isMemberClass()) {
        return isClassAccessible(clazz.getEnclosingClass(), pkg);
      }

      // A local class is accepted when its enclosing constructor, or else its enclosing method, is
      // non-synthetic, accessible and declared in an accessible class.
      if (clazz.isLocalClass()) {
        Constructor ctor = clazz.getEnclosingConstructor();
        return (ctor != null
                && !ctor.isSynthetic()
                && isModifierAccessible(
                    ctor.getModifiers(), IndentationUtil.packageOf(ctor.getDeclaringClass()), pkg)
                && isClassAccessible(ctor.getDeclaringClass(), pkg))
            || isMethodAccessible(clazz.getEnclosingMethod(), pkg);
      }

      // Dynamic proxy classes are rejected.
      if (Proxy.isProxyClass(clazz)) {
        return false; // Runtime-generated.
      }

      // Policy exceptions propagate; any other exception during these checks makes the class count
      // as inaccessible.
      return true;
    } catch (ForbiddenByPolicyException e) {
      // Policy violations are rethrown.
      throw e;
    } catch (Exception e) {
      new StringBuilder("isAccessible(").append(clazz.getName())
          .append("): Failed to determine its accessibility due to an exception.");
      return false;
    }
  }

  private static boolean isMethodAccessible(Method method, String pkg) {
    return method != null
        && !method.isSynthetic()
        && isModifierAccessible(
            method.getModifiers(), IndentationUtil.packageOf(method.getDeclaringClass()), pkg)
        && isClassAccessible(method.getDeclaringClass(), pkg);
  }

  private static boolean isModifierAccessible(int modifiers, String declaringPkg, String pkg) {
    // Same-package members are visible unless private; across packages only public passes, so
    // protected members of other packages count as inaccessible.
    if (declaringPkg.equals(pkg)) {
      return !Modifier.isPrivate(modifiers);
    }

    return Modifier.isPublic(modifiers);
  }

  private static ResolvedType lookupMethodType(
      Class<?> clazz, String methodName, Class<?>... parameters) {
    try {
      // The method is looked up on the given class and its return type resolved against that
      // class's type; a FuzzException from the lookup makes this return null.
      return resolveReturnType(ResolvedType.of(clazz), ReflectionUtils.getMethod(clazz, methodName, parameters));
    } catch (FuzzException ex) {
      Object[] details = {methodName, clazz, ex.getCause()};
    }
    return null;
  }

  private static ResolvedType resolveReturnType(ResolvedType ownerType, Method m) {
    // Resolves m's return type in the context of ownerType, with no explicit method type
    // arguments.
    return ExecutableInstance.of(ownerType, m, new ResolvedType[0]).getReturnType();
  }

  private static Object readNamedField(Object obj, String name) {
    try {
      // An array's length is not a reflective field, so it is read with Array.getLength; other
      // names use a field lookup on the runtime class, and a failed lookup or read yields
      // UnknownValue.
      if (obj.getClass().isArray() && name.equals("length")) {
        return Array.getLength(obj);
      }

      Field field = ReflectionUtils.getField(obj.getClass(), name);
      return field.get(obj);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      new StringBuilder("getField: Failed to read field '").append(name).append("' inside an type '")
          .append(obj.getClass().toString()).append("'. Dependent assertion will NOT be generated.");
    }
    return new UnknownValue();
  }

  private static Object readFieldValue(Field field, Object parent) {
    try {
      // The field is made accessible before the read to allow fields not otherwise reachable from
      // here; an IllegalAccessException yields UnknownValue.
      field.setAccessible(true);
      return field.get(parent);
    } catch (IllegalAccessException e) {
      new StringBuilder("getField: Failed to read field '").append(field.getName())
          .append(parent != null ? "' inside an type '" + parent.getClass().toString() : "")
          .append("'. Dependent assertion will NOT be generated.");
    }
    return new UnknownValue();
  }

  private static boolean sameExpression(TirExpression left, TirExpression right) {
    // Structural comparison that looks through casts.
    while (left != right) {
      // Casts on either side are peeled one at a time, so ((Derived) x).f and x.f compare equal.
      if (left instanceof CastExpression) {
        left = ((CastExpression) left).getOperand();
        continue;
      }

      if (right instanceof CastExpression) {
        right = ((CastExpression) right).getOperand();
        continue;
      }

      // Nodes of different kinds never match.
      if (!left.getKind().equals(right.getKind())) {
        return false;
      }
      // Calls match on executable name only, not descriptor or arguments, then the comparison
      // moves to their receivers.
      if (left instanceof MethodCallExpression) {
        MethodCallExpression call1 = (MethodCallExpression) left;
        MethodCallExpression call2 = (MethodCallExpression) right;
        if (!call1.getExecutable().getName().equals(call2.getExecutable().getName())) {
          return false;
        }
        left = call1.getReceiver();
        right = call2.getReceiver();
        continue;
      }

      if (left instanceof VariableExpression) {
        VariableExpression n1 = (VariableExpression) left;
        VariableExpression n2 = (VariableExpression) right;
        // Variables end the walk: they match when their variable names are equal.
        return n1.getVariable().getName().equals(n2.getVariable().getName());
      }

      // Any other kind, such as a constant, counts as different unless it is the identical node.
      if (!(left instanceof FieldAccess)) {
        return false;
      }

      FieldAccess fieldAccess1 = (FieldAccess) left;
      FieldAccess fieldAccess2 = (FieldAccess) right;
      if (!fieldAccess1.getFieldName().equals(fieldAccess2.getFieldName())) {
        return false;
      }
      // Field accesses with equal names continue with their owners.
      left = fieldAccess1.getOwner();
      right = fieldAccess2.getOwner();
    }

    // Reached once both sides are the same node, including when they were identical from the
    // start.
    return true;
  }

  /**
   * Collects the accessible fields declared in the target's class and its superclasses. Synthetic
   * fields and enum constants are skipped; static final fields only when requested.
   */
  private static Set<Field> collectFields(
      Object target, String packageName, boolean includeStaticFinal) {
    assert target != null;
    Set<Field> out = new HashSet<>();
    Class<?> clazz = target.getClass();
    assert clazz != null;
    // Walks from the runtime class through every superclass up to Object, so inherited fields are
    // included.
    do {
      try {
        for (Field f : clazz.getDeclaredFields()) {
          boolean isStaticFinal =
              Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers());
          assert f != null;
          // A field is kept when it is not synthetic, its modifiers pass isModifierAccessible for
          // packageName, it is not an enum constant, and it is not static final unless
          // includeStaticFinal is set.
          if (!f.isSynthetic()
              && isModifierAccessible(f.getModifiers(),
                          IndentationUtil.packageOf(f.getDeclaringClass()), packageName)
              && !f.isEnumConstant()
              && (includeStaticFinal || !isStaticFinal)) {
            out.add(f);
          }
        }
      } catch (ForbiddenByPolicyException e) {
        // Policy violations are rethrown.
        throw e;
      } catch (Exception e) {
        // Policy exceptions propagate; any other failure while listing one class's fields skips
        // that class, and the loop continues with its superclass.
        new StringBuilder("Cannot get fields of class ").append(clazz.getName());
      }
    } while ((clazz = clazz.getSuperclass()) != null);
    return out;
  }

  /** Enumerate the accessible fields of a given object, excluding static final ones. */
  static Set<Field> collectAccessibleFields(Object target, String packageName) {
    return collectFields(target, packageName, false);
  }

  /**
   * Enumerate the indexed accessors of a given type. These must be instance methods of the form
   * () -&gt; val that are accessible from the given package.
   */
  static Map<MethodKeys, Method> collectObservers(Object instance, ResolvedType type,
      ClassIndex index,
      String packageName) {
    HashMap<MethodKeys, Method> accessibles = new HashMap<>();
    Class<?> clazz = type.toClass();
    // The index supplies accessor keys for the static type's class; each is looked up by name with
    // no parameters on the runtime class.
    for (MethodKeys accessor : index.getAccessors(clazz.getName())) {
      assert accessor.descriptor.startsWith("()");
      Method method = null;
      try {
        method =
            ReflectionUtils.getMethod(instance.getClass(), accessor.name, new Class[0]);
      } catch (ForbiddenByPolicyException e) {
        // Policy violations are rethrown.
        throw e;
      } catch (Exception | LinkageError e) {
        new StringBuilder("collectObservers: Failed to collect observer '").append(accessor.toString())
            .append("'. Dependent assertion will NOT be generated.");
        // A lookup failure, LinkageError included, skips only that accessor.
        continue;
      }

      clazz = type.toClass();
      // Beyond isMethodAccessible, the method must be public or protected, or the static type must
      // be in the target package.
      if (isMethodAccessible(method, packageName) && (Modifier.isPublic(method.getModifiers())
          || Modifier.isProtected(method.getModifiers())
          || Objects.equals(IndentationUtil.packageOf(clazz), packageName))) {
        accessibles.put(accessor, method);
      }
    }

    return accessibles;
  }

  private static String safeToString(Object obj) {
    try {
      // Catches every Throwable, errors included, since toString runs user code; the result names
      // the thrown class.
      return obj.toString();
    } catch (Throwable e) {
      return "<toString threw " + e.getClass() + ">";
    }
  }

  private Pair<Object, Set<Access>> invokeMethod(Object instance, Method method,
      GenerationContext ctx, Object... args) {
    // Runs the method through the replay executor with ctx.timeout and the shared AccessRecorder;
    // each failure kind below yields the same UnknownValue with a null access set.
    ReplayExecutor.Result result =
        executor.execute(AccessRecorder.INSTANCE, method, ctx.timeout, instance, args);
    if (result.getFailure() instanceof TimeoutException) {
      Object[] details = {method.getName(), instance.getClass(), ctx.timeout, result.getFailure()};
      return Pair.of(new UnknownValue(), null);
    }
    if (result.getFailure() instanceof InterruptedException) {
      Object[] details = {method.getName(), instance.getClass(), result.getFailure()};
      return Pair.of(new UnknownValue(), null);
    }
    if (result.getFailure() != null) {
      Object[] details = {method.getName(), instance.getClass(), result.getFailure()};
      return Pair.of(new UnknownValue(), null);
    }
    // An exception thrown by the invoked method itself is handled like an executor failure.
    if (result.getTargetException() != null) {
      Object[] details = {method.getName(), instance.getClass(), result.getTargetException()};
      return Pair.of(new UnknownValue(), null);
    }
    instance.getClass();
    safeToString(result.getValue());
    // On success the value is paired with the reads AccessRecorder.INSTANCE recorded;
    // assertObservers stores that set on the child task.
    return Pair.of(result.getValue(), AccessRecorder.INSTANCE.getRecordedReads());
  }

  private Pair<Object, Set<Access>> invokeNamedMethod(Task task, String methodName, GenerationContext ctx,
      Object... args) {
    try {
      // The named method is looked up with no parameter types on the runtime class; a lookup
      // FuzzException yields UnknownValue, and the call itself goes through invokeChecked.
      final Method m = ReflectionUtils.getMethod(task.value.getClass(), methodName, new Class[0]);
      return invokeChecked(task, m, ctx, args);
    } catch (FuzzException ex) {
      task.value.getClass();
      return Pair.of(new UnknownValue(), null);
    }
  }

  private Pair<Object, Set<Access>> invokeChecked(Task task, Method method, GenerationContext ctx,
      Object... args) {
    // The counter rises before the relevance check, so calls the strategy rejects still advance
    // getPosition.
    ++ctx.invocationCount;

    // A method the strategy deems irrelevant is not run and yields UnknownValue.
    if (!ctx.strategy.isRelevant(method, task, ctx)) {
      return Pair.of(new UnknownValue(), null);
    }

    return invokeMethod(task.value, method, ctx, args);
  }

  /**
   * A bad index or a non-array argument yields UnknownValue instead of throwing.
   */
  private static Object getArrayElement(Object array, int index) {
    try {
      // Get the array element.
      return Array.get(array, index);
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      new StringBuilder("getArrayElement: Failed to read element at index '").append(index)
          .append("' of the array type '").append(array.getClass().toString())
          .append("'. Dependent assertion will NOT be generated.");
    }
    return new UnknownValue();
  }

  /** Mockito may initialise on its first use here: that is our code, not the user's. */
  private static boolean isMock(Object value) {
    // The try-with-resources closes the temporary domain whether Mockito's check returns or
    // throws.
    try (TemporaryThreadDomain ignored = ExecutionContext.switchToCodeUnderOurControl()) {
      return Mockito.mockingDetails(value).isMock();
    }
  }

  @Override
  public void close() {
    // Closes the shared executor; observers cannot be invoked afterwards.
    executor.close();
  }

  /** Mutable state of one assertion generation run. */
  public static final class GenerationContext extends Target {
    String packageName = "";
    final ExpressionBuilder builder;
    /**
     * Maps walked objects by identity to the expression first placed for them and their visit
     * limits; replaced as a whole by setObservations.
     */
    HashMap<IdentityKey, Placement> identityMap = new HashMap<>();
    /**
     * Class names whose static fields have been read; assertFields skips static fields for a type
     * listed here.
     */
    HashSet<String> staticClassNames = new HashSet<>();
    private Set<Access> accesses = new HashSet<>();
    InvocationExpression actCall;
    SortedSet<TirInput> constraints = new TreeSet<>();
    ExecutableInstance executable;
    SpringContext springContext;


    /**
     * Orders pendingTasks, scores element counts, filters methods, matches types and expands the
     * kept assertion set.
     */
    Planner strategy;

    List<TirExpression> priorCalls;
    // Task priority queue controls order of walking outwards.
    PriorityQueue<Task> pendingTasks;
    final DepthStats depthStats = new DepthStats();
    /**
     * Counts invokeChecked calls, rejected ones included; exposed as getPosition.
     */
    int invocationCount = 0;
    /**
     * Every generated expression in creation order; replaceInputs relies on the indices staying
     * fixed.
     */
    final ArrayList<TirExpression> inputs = new ArrayList<>();
    ClassIndex index;
    /**
     * Passed to the replay executor for each observer call; create sets it to 100.
     */
    long timeout;
    List<TirConfig> configs = new ArrayList<>();
    private GenerationContext(ExpressionBuilder builder, long timeout) {
      assert builder != null;
      this.builder = builder;
      this.timeout = timeout;
    }

    @Override
    public final InvocationExpression getTarget() {
      // getTarget, getAccesses, getPosition and getIndexer expose the act call, access set,
      // invocation count and index through the Target supertype.
      return this.actCall;
    }

    @Override
    public final Set<Access> getAccesses() {
      return this.accesses;
    }

    @Override
    public final int getPosition() {
      return this.invocationCount;
    }

    @Override
    public final ClassIndex getIndexer() {
      return this.index;
    }

    public final GenerationContext setObservations(Map<IdentityKey, Placement> newValues) {
      // A null map leaves the current one in place; otherwise a fresh copy replaces it, so later
      // changes to the caller's map do not reach the context.
      if (newValues != null) {
        identityMap = new HashMap<>();
        identityMap.putAll(newValues);
      }
      return this;
    }

    public final GenerationContext setPriorCalls(List<TirExpression> newValues) {
      // A null list leaves priorCalls unchanged, which is null in a newly created context.
      if (newValues != null) {
        priorCalls = newValues;
      }
      return this;
    }

    public final GenerationContext setActCall(InvocationExpression newValue) {
      actCall = newValue;
      // executable is only filled while it is still null. create assigns executable after calling
      // this, so the value passed to create, even null, takes precedence.
      if (executable == null && newValue != null) {
        executable = newValue.getExecutable();
      }
      return this;
    }

    public static GenerationContext create(Set<Access> accesses,
                                           Planner strategy,
                                           ClassIndex index,
                                           ExpressionBuilder builder,
                                           Map<IdentityKey, Placement> identityMap,
                                           List<TirExpression> priorCalls,
                                           InvocationExpression actCall,
                                           SortedSet<TirInput> constraints,
                                           List<TirConfig> configs,
                                           ExecutableInstance executable,
                                           String packageName,
                                           SpringContext springContext) {
      // Every context gets a timeout of 100; null accesses, constraints, configs and packageName
      // keep the field defaults.
      GenerationContext ctx = new GenerationContext(builder, 100L);
      if (accesses != null) {
        ctx.accesses = accesses;
      }
      ctx.strategy = strategy;
      // pendingTasks exists only with a strategy, which orders the queue; drainTasks requires it.
      if (strategy != null) {
        ctx.pendingTasks = new PriorityQueue<>(strategy);
      }
      ctx.index = index;
      // setObservations(null) keeps the empty identity map from field initialisation.
      ctx.setObservations(null)
          .setPriorCalls(priorCalls)
          .setActCall(actCall);
      if (constraints != null) {
        ctx.constraints = constraints;
      }
      if (configs != null) {
        ctx.configs = configs;
      }
      ctx.executable = executable;
      if (packageName != null) {
        ctx.packageName = packageName;
      }
      ctx.springContext = springContext;
      return ctx;
    }
  }

  /**
   * Helper class for storing prioritized discovery state during the walk outwards. Tasks are
   * ordered by the strategy in use.
   */
  public static final class Task extends Planner.Snapshot {
    final TirExpression expression;
    private Set<Access> accessSet;
    private Task parent;
    final ResolvedType type;
    final int depth;
    final int containerDepth;
    final Object value;

    public Task(Object value,
                ResolvedType type,
                TirExpression expression,
                Set<Access> accessSet,
                Task parent,
                int depth,
                int containerDepth) {
      // Root tasks use depth 1 and container depth 0; child tasks in the walk copy or raise both.
      assert (depth > 0 && containerDepth >= 0);
      this.value = value;
      this.type = type;
      this.expression = expression;
      this.accessSet = accessSet;
      this.parent = parent;
      this.depth = depth;
      this.containerDepth = containerDepth;
    }

    @Override
    public final String toString() {
      return String.format("GenAssertions$Task(%s, %s, %s, %s, %d, %d)",
          this.type, this.expression, this.accessSet, this.parent, this.depth, this.containerDepth);
    }

    @Override public final Object getValue() { return this.value; }

    @Override public final ResolvedType getReturnType() { return this.type; }

    @Override public final TirExpression getNode() { return this.expression; }

    @Override public final Set<Access> getAccesses() { return this.accessSet; }

    @Override public final int getDepth() { return this.depth; }

    @Override public final int getContainerDepth() { return this.containerDepth; }

    @Override public final Planner.Snapshot getParent() { return this.parent; }

    public static Task ofExpression(Object value, TirExpression expression) {
      ResolvedType type = expression.getType();
      return ofValue(value, type, expression);
    }

    public static Task ofValue(Object value, ResolvedType type, TirExpression expression) {
      // A root task: depth 1, container depth 0, no parent and an empty access set.
      return new Task(value, type, expression, new HashSet<>(), null, 1, 0);
    }
  }

  /**
   * Keeps track on depth statistics.
   */
  public static final class DepthStats {
    /** (Metadata) Tracks counts of calls to "collect" methods per depth. */
    private HashMap<Integer, Pair<Integer, Integer>> countsByDepth = new HashMap<>();

    DepthStats() {}

    final void recordCollect(int depth) {
      // Each depth maps to a pair of collect count and invoke count; recordCollect(2) then
      // recordInvoke(2) leaves depth 2 at (1, 1).
      countsByDepth.compute(depth,
          (key, current) ->
              Pair.of(
                  1 + (current == null ? 0 : current.first),
                  (current == null ? 0 : current.second)));
    }

    final void recordInvoke(int depth) {
      countsByDepth.compute(depth,
          (key, current) ->
              Pair.of(
                  (current == null ? 0 : current.first),
                  1 + (current == null ? 0 : current.second)));
    }

    final void logStats() {
      for (Map.Entry<Integer, Pair<Integer, Integer>> entry :
          this.countsByDepth.entrySet()) {
        new StringBuilder("        At depth ").append(entry.getKey())
            .append(": Num calls to 'collectObservers'=").append(entry.getValue().first)
            .append(", num calls to 'invokeObserver'=").append(entry.getValue().second);
      }
    }
  }

  /**
   * Marks a value that could not be obtained, distinct from a genuine null, which is asserted; the
   * private constructor limits creation to code inside AssertionGenerator.
   */
  static final class UnknownValue {
    private UnknownValue() {}
  }

  /**
   * Its class name is the owner of the act call that generateTestCase builds.
   */
  public static class ProbeTarget {
  }
}
