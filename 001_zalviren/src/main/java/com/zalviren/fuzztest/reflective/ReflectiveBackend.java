/*
 * Implements the value operations of the fuzz harness directly on live Java objects: values pass
 * through unchanged, collections and arrays are filled with plain library calls, and fields and
 * executables are reached through reflection. Every call goes through invoke, which hands the
 * executable to ReflectiveInvoker and, only on the recording path taken by invokeRaw, passes the
 * shared argumentFilter and stores the returned RecordedValues. Mock stubbing and default values
 * go through a MockitoProxy, which the constructor loads from the target class's class loader.
 * Assertions are no-ops unless checks are enabled, and each kind throws its own exception type.
 */
package com.zalviren.fuzztest.reflective;

import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.common.hooks.ExecutionHooks;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.proxy.ProxyLoader;
import com.zalviren.cover.sandboxing.ExecutionContext;
import com.zalviren.cover.sandboxing.TemporaryThreadDomain;
import com.zalviren.fuzztest.assertions.AccessRecorder;
import com.zalviren.fuzztest.generator.FuzzException;
import com.zalviren.fuzztest.mockspec.Action;
import com.zalviren.fuzztest.mockspec.ArgumentMatcher;
import com.zalviren.fuzztest.mockspec.DoNothing;
import com.zalviren.fuzztest.mockspec.MockitoMatcherVisitor;
import com.zalviren.fuzztest.mockspec.OngoingStubbingVisitor;
import com.zalviren.fuzztest.mockspec.Return;
import com.zalviren.fuzztest.hints.ReflectiveInvoker;
import com.zalviren.fuzztest.shared.proxy.mockito.IOngoingStubbing;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.util.IndentationUtil;
import com.zalviren.reflection.ReflectionUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * Value operations that act directly on live objects through reflection.
 */
public class ReflectiveBackend implements ValueOps<Object> {

  static {
    LogFactory.register(ReflectiveBackend.class);
  }

  /**
   * Static, so one filter is shared by every instance; invoke reads it only when arguments are
   * being recorded.
   */
  static AccessRecorder argumentFilter;
  private final boolean checksEnabled;
  private final boolean recordValues;
  /**
   * Package name compared with a field's declaring package in isVisible; set through
   * setCallerPackage before fields are read.
   */
  private String callerPackage;
  /**
   * Class passed to ReflectiveInvoker on recording invocations, and the source of the class loader
   * for the proxies.
   */
  private Class<?> targetClass;
  protected final MockitoProxy mockito;

  /**
   * Overwritten by the consumer built in invoke, so it holds only the values of the latest
   * recording invocation made with recordValues on.
   */
  private RecordedValues recordedValues;

  private final ProxyLoader proxyFactory;

  private ReflectiveBackend() {
    this(null);
  }

  private ReflectiveBackend(Class<?> targetClass) {
    this(false, false, (Class<?>) null);
  }

  /**
   * @param checksEnabled if true, enables checks.
   * @param recordValues if true, keeps the values recorded during recording invocations.
   * @param executable executable whose declaring class becomes the target class.
   */
  public ReflectiveBackend(
      boolean checksEnabled, boolean recordValues, ExecutableInstance executable) {
    // The declaring type of the executable becomes the target class, so the proxies come from the
    // loader of the class under test.
    this(checksEnabled, recordValues, executable.getDeclaringType().toClass());
  }

  private ReflectiveBackend(boolean checksEnabled, boolean recordValues, Class<?> targetClass) {
    this.callerPackage = "";
    this.checksEnabled = checksEnabled;
    this.recordValues = recordValues;
    this.targetClass = targetClass;
    // A null target class falls back to this class's own loader, so the private constructors still
    // get a working proxy factory.
    this.proxyFactory =
        ProxyLoader.load(
            Optional.ofNullable(targetClass)
                .map(Class::getClassLoader)
                .orElse(ReflectiveBackend.class.getClassLoader()));
    this.mockito = (MockitoProxy) proxyFactory.newProxy(ProxyLoader.ProxyType.MockitoFactory);
  }

  @Override
  public final void setCallerPackage(String packagePrefix) {
    this.callerPackage = packagePrefix;
  }

  @Override
  public final Object wrapInstance(Class<?> type, Object instance) {
    return instance;
  }

  @Override
  public final Object stringValue(String value) {
    return value;
  }

  @Override
  public final Object loadClass(String name, ClassLoader loader) {
    try {
      return ReflectionUtils.loadClass(name, loader);
    } catch (ClassNotFoundException e) {
      throw new FuzzException("Unable to load class.", e);
    }
  }

  @Override
  public Object nullOf(ResolvedType type) {
    return null;
  }

  @Override
  public final void addToList(Object list, Object value) {
    assert list instanceof List;
    ((List<Object>) list).add(value);
  }

  @Override
  public final void addToSet(Object set, Object value) {
    assert set instanceof Set;
    ((Set<Object>) set).add(value);
  }

  @Override
  public final void putInMap(Object map, Object key, Object value) {
    assert map instanceof Map;
    ((Map<Object, Object>) map).put(key, value);
  }

  /**
   * setAccessible is called before every write, so private and final instance fields can be set as
   * well.
   */
  @Override
  public final void setField(Object instance, Field field, Object value) {
    try {
      field.setAccessible(true);
      field.set(instance, value);
    } catch (IllegalAccessException e) {
      throw new FuzzException("BUG, this should not happen", e);
    }
  }

  @Override
  public final void setStaticField(ResolvedType owner, Field field, Object value) {
    try {
      field.set(null, value);
    } catch (IllegalAccessException e) {
      throw new FuzzException("BUG, this should not happen", e);
    }
  }

  @Override
  public Object readMember(
      Object instance, ResolvedType owner, String field, ResolvedType type) {
    // Array instances are excluded; array length and elements go through getArrayLength and
    // getElement instead.
    assert instance == null || !instance.getClass().isArray();
    try {
      Field reflectionField = ReflectionUtils.getField(owner.toClass(), field);
      // The field is made accessible only when isAccessible allows it; otherwise get may throw
      // IllegalAccessException, which turns into a FuzzException.
      if (isAccessible(reflectionField, callerPackage)) {
        reflectionField.setAccessible(true);
      }
      return reflectionField.get(instance);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      throw new FuzzException("BUG, this should not happen", e);
    }
  }

  @Override
  public final Object readField(ResolvedType owner, Field field) {
    try {
      if (isAccessible(field, callerPackage)) {
        field.setAccessible(true);
      }
      return field.get(null);
    } catch (IllegalAccessException e) {
      throw new FuzzException("BUG, this should not happen", e);
    }
  }

  @Override
  public final Object getArrayLength(Object value) {
    assert value != null && value.getClass().isArray();
    return Array.getLength(value);
  }

  @Override
  public final void invokeMethod(
      Object instance, ExecutableInstance executable, List<Object> arguments) {
    try {
      // These unreachable throws let the catch clauses below compile, because invoke declares no
      // checked exceptions and Java rejects catching a checked exception the try body cannot
      // throw.
      if (false) {
        throw (IllegalAccessException) null;
      }
      if (false) {
        throw (InstantiationException) null;
      }
      invoke(executable, instance, arguments, false, false);
    } catch (IllegalAccessException e) {
      throw new FuzzException("BUG, this should not happen", e);
    } catch (InstantiationException e) {
      throw new FuzzException(
          "BUG, this should not happen (setter is not a constructor)", e);
    }
  }

  @Override
  public final Object wrapConstant(ResolvedType type, Object value) {
    return value;
  }

  /**
   * An index out of range or a value of the wrong type surfaces as a checked
   * InvocationTargetException rather than an unchecked one.
   */
  @Override
  public final void setElement(Object array, int index, Object value)
      throws InvocationTargetException {
    try {
      Array.set(array, index, value);
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      throw new InvocationTargetException(e);
    }
  }

  @Override
  @SneakyThrows
  public final void recordCall(
      ExecutableInstance executable,
      Object instance,
      List<ArgumentMatcher<Object>> matchers,
      List<Action<Object>> actions) {
    // The whole stubbing runs inside the harness's own execution domain; try-with-resources closes
    // it again even when a FuzzException is thrown.
    assert !actions.isEmpty();
    try (TemporaryThreadDomain ourStuff = ExecutionContext.switchToCodeUnderOurControl()) {
      if (executable.isStatic()) {
        assert instance == null;
        throw new FuzzException(
            "Reflective backend: mocking static methods is not supported yet");
      }
      assert instance != null;

      // Void methods can only take DoNothing actions and other methods only Return-style actions,
      // which the asserts check before the void case is refused.
      if (executable.getReturnType().isVoid()) {
        assert actions.stream().noneMatch(action -> action instanceof Return);
        throw new FuzzException(
            "Reflective backend: mocking instance void methods is not supported yet");
      } else {
        assert actions.stream().noneMatch(action -> action instanceof DoNothing);
      }

      // Each matcher is turned into a proxy matcher value, and the executable is then called on
      // the mock with those values, so the call result can be handed to when in the usual Mockito
      // stubbing order.
      List<Object> argumentMatchers =
          matchers.stream()
              .map(matcher -> matcher.accept(new MockitoMatcherVisitor(mockito)))
              .collect(Collectors.toList());

      Object methodCall = invoke(executable, instance, argumentMatchers, false, false);
      IOngoingStubbing stubbing = mockito.when(methodCall);

      // Set after the first action is applied, so only a failure in that first action, or an empty
      // action list when assertions are off, leads to the thenThrow below.
      boolean successful = false;
      try {
        for (Action<Object> action : actions) {
          // Each visitor returns the stubbing to continue with, so the actions are chained in list
          // order onto one stubbing.
          stubbing = (IOngoingStubbing) action.accept(new OngoingStubbingVisitor(stubbing));
          successful = true;
        }
      } finally {
        if (!successful) {
          // no action was applied, so make the stubbed call fail
          stubbing.thenThrow(AssertionError.class);
        }
      }
    }
  }

  @Override
  public final Object getElement(Object array, int index) {
    return Array.get(array, index);
  }

  @Override
  @SneakyThrows
  public final Object createArrayOf(int length, ResolvedType type) {
    // If splitArrayType gives base type E and a count n, the new array has n+1 dimensions, the
    // first of size length and the rest zero; for length 3 and n 1 this makes E[3][0], three empty
    // inner arrays instead of null slots.
    Pair<ResolvedType, Integer> elementTypeAndDims = type.splitArrayType();
    ResolvedType elementType = elementTypeAndDims.first;
    int[] dimensions = new int[1 + elementTypeAndDims.second];
    Arrays.fill(dimensions, 0);
    dimensions[0] = length;
    try {
      return Array.newInstance(elementType.toClass(), dimensions);
    } catch (IllegalArgumentException | NegativeArraySizeException e) {
      // A negative length or an unusable element class is rethrown as an
      // InvocationTargetException, which SneakyThrows lets through without a throws clause.
      throw new InvocationTargetException(e);
    }
  }

  @Override
  public final Object newArrayOf(ResolvedType elementType, List<Object> arguments) {
    // The element class is elementType itself. Array.set unboxes for primitive arrays and throws
    // IllegalArgumentException on a type mismatch.
    Object array = Array.newInstance(elementType.toClass(), arguments.size());
    // Arguments are stored in list order, so the array has exactly arguments.size() elements.
    for (int i = 0; i < arguments.size(); i++) {
      Array.set(array, i, arguments.get(i));
    }
    return array;
  }

  @Override
  @SneakyThrows
  public final Object defaultValue(ResolvedType type) {
    // The stub is built inside the harness's own execution domain, which is left again when the
    // try block closes.
    try (TemporaryThreadDomain ourStuff = ExecutionContext.switchToCodeUnderOurControl()) {
      return mockito.stub(type.toClass());
    }
  }

  @Override
  public final Object newObject(
      ExecutableInstance executable, List<Object> arguments, boolean forceReflectionCall) {
    try {
      // As in invokeMethod, these dead throws only keep the catch clause valid; a constructor is
      // invoked with a null instance.
      if (false) {
        throw (InstantiationException) null;
      }
      if (false) {
        throw (IllegalAccessException) null;
      }
      return invoke(executable, null, arguments, false, false);
    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
      throw new FuzzException("The harness did something stupid and avoidable, BUG!", e);
    }
  }

  @Override
  public Object newInstance(ResolvedType type) {
    return null;
  }

  /**
   * Uses the fixed zone ID America/Los_Angeles; TimeZone.getTimeZone falls back to GMT for an ID
   * it does not know.
   */
  public static TimeZone losAngelesTimeZone() {
    return TimeZone.getTimeZone("America/Los_Angeles");
  }

  @Override
  public final Object newArray(ResolvedType type) {
    return null;
  }

  @Override
  public final Object invokeRaw(
      ExecutableInstance executable, Object instance, List<Object> arguments) {
    // The finally block pairs every enter with an exit, even when the invoked code throws.
    ExecutionHooks.INSTANCE.enter();
    try {
      // The only call in this class that sets recordArguments, so it is the only path that applies
      // argumentFilter and can fill recordedValues.
      return invoke(executable, instance, arguments, true, false);
    } finally {
      ExecutionHooks.INSTANCE.exit();
    }
  }

  @Override
  public Object invoke(
      ExecutableInstance executable,
      Object instance,
      List<Object> arguments,
      boolean recordArguments,
      boolean forceReflectionCall) {
    assert executable != null;
    assert arguments != null;
    // With recordArguments false no filter or consumer is passed, and the declaring class of the
    // executable is used as invocation class instead of targetClass.
    AccessRecorder filter = recordArguments ? argumentFilter : null;
    Consumer<RecordedValues> valuesConsumer =
        recordArguments && recordValues ? results -> recordedValues = results : null;
    Class<?> invocationClass =
        recordArguments ? targetClass : executable.getDeclaringType().toClass();

    return ReflectiveInvoker.invoke(
            executable.getExecutable(),
            invocationClass,
            instance,
            arguments.toArray(),
            filter,
            null,
            recordArguments,
            valuesConsumer);
  }

  @Override
  public final Object castTo(Object value, ResolvedType type) {
    return value;
  }

  @Override
  public final void handleException(Throwable exception) {}

  /**
   * With checks disabled nothing is compared and nothing is thrown.
   */
  @Override
  public final void assertArrayEquals(
      Object first, Object second, String message, boolean shouldFail) {
    assert first == null || first.getClass().isArray();
    assert second == null || second.getClass().isArray();
    if (checksEnabled) {
      boolean result;
      // Two nulls count as equal; a null and an array count as unequal.
      if (first == null || second == null) {
        result = first == second;
      } else if (!first.getClass().getComponentType().equals(second.getClass().getComponentType())) {
        result = false;
      } else if (first.getClass().getComponentType().isPrimitive()) {
        // Each primitive component type is cast to its own array type, since Arrays.equals has a
        // separate overload per primitive.
        if (first.getClass().getComponentType().equals(char.class)) {
          result = Arrays.equals((char[]) first, (char[]) second);
        } else if (first.getClass().getComponentType().equals(byte.class)) {
          result = Arrays.equals((byte[]) first, (byte[]) second);
        } else if (first.getClass().getComponentType().equals(boolean.class)) {
          result = Arrays.equals((boolean[]) first, (boolean[]) second);
        } else if (first.getClass().getComponentType().equals(short.class)) {
          result = Arrays.equals((short[]) first, (short[]) second);
        } else if (first.getClass().getComponentType().equals(int.class)) {
          result = Arrays.equals((int[]) first, (int[]) second);
        } else if (first.getClass().getComponentType().equals(long.class)) {
          result = Arrays.equals((long[]) first, (long[]) second);
        } else if (first.getClass().getComponentType().equals(float.class)) {
          result = Arrays.equals((float[]) first, (float[]) second);
        } else if (first.getClass().getComponentType().equals(double.class)) {
          result = Arrays.equals((double[]) first, (double[]) second);
        } else {
          throw new RuntimeException("assertArrayEquals: unreachable code was reached!*$!?");
        }
      } else {
        // Elements are compared with equals, so nested arrays are equal only when they are the
        // same array object.
        result = Arrays.equals((Object[]) first, (Object[]) second);
      }
      // A failure is a result equal to shouldFail: with shouldFail false an unequal pair throws,
      // with shouldFail true an equal pair throws.
      if (result == shouldFail) {
        throw new ArrayAssertionFailure();
      }
    }
  }

  @Override
  public final void assertEquals(
      Object first, Object second, String message, boolean shouldFail) {
    if (checksEnabled) {
      // Objects.equals treats two nulls as equal and a single null as unequal.
      boolean result = Objects.equals(first, second);
      if (result == shouldFail) {
        throw new EqualityAssertionFailure();
      }
    }
  }

  @Override
  public final void assertSame(Object first, Object second, String message, boolean shouldFail) {
    if (checksEnabled) {
      boolean result = first == second;
      if (result == shouldFail) {
        throw new IdentityAssertionFailure();
      }
    }
  }

  @Override
  public final void assertInstanceOf(
      Object value, ResolvedType type, String message, boolean shouldFail) {
    if (checksEnabled) {
      // A null value is never an instance, so with shouldFail false a null always throws.
      boolean result = value != null && type.isAssignableFrom(value.getClass());
      if (result == shouldFail) {
        throw new TypeAssertionFailure();
      }
    }
  }

  @Override
  public final Object invokeReturning(
      ExecutableInstance executable, Object instance, List<Object> arguments) {
    return invoke(executable, instance, arguments, false, false);
  }

  @Override
  public final boolean isNullValue(Object value) {
    if (value == null) {
      return true;
    }
    return false;
  }

  /**
   * A field qualifies only if it exists, is not both static and final, is not synthetic, and is
   * visible from callerPackage.
   */
  private static boolean isAccessible(Field field, String callerPackage) {
    return field != null
        && (!Modifier.isStatic(field.getModifiers()) || !Modifier.isFinal(field.getModifiers()))
        && !field.isSynthetic()
        && isVisible(
            field.getModifiers(),
            IndentationUtil.packageOf(field.getDeclaringClass()),
            callerPackage);
  }

  /**
   * Same package allows any field that is not private, other packages only public ones; a
   * protected field of another package is therefore not visible.
   */
  private static boolean isVisible(int modifiers, String declaringPackage, String callerPackage) {
    if (declaringPackage.equals(callerPackage)) {
      if (Modifier.isPrivate(modifiers)) {
        return false;
      }
      return true;
    } else {
      return Modifier.isPublic(modifiers);
    }
  }

  @Override
  public final RecordedValues recordedValues() {
    return recordedValues;
  }

  @Override
  public final Object createTimeZone() {
    return losAngelesTimeZone();
  }

  /**
   * One empty exception type per assertion kind, carrying no message, so callers can tell the
   * failing check apart by type.
   */
  public static final class ArrayAssertionFailure extends ReflectiveBackendException {
  }

  public static final class EqualityAssertionFailure extends ReflectiveBackendException {
  }

  public static final class TypeAssertionFailure extends ReflectiveBackendException {
  }

  public static final class IdentityAssertionFailure extends ReflectiveBackendException {
  }

  /**
   * Common base class, so callers can catch every assertion failure of this backend at once.
   */
  public static class ReflectiveBackendException extends RuntimeException {
  }
}
