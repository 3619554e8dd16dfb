/*
 * Pairs a live reflective value backend with a TIR recorder, so that every value operation both
 * produces a real Java object and records an expression that rebuilds it. Each ValueOps entry
 * point unpacks ReflectiveResult pairs and sends the live halves to valueBackend and the TIR
 * halves to tirBackend. It then packs the two outputs back into a new ReflectiveResult. With a
 * SpringContext, the Spring variants of both halves are used together. Exceptions thrown by the
 * recorder inside the try blocks are rewrapped as FuzzException, while live-side exceptions
 * propagate unchanged; toTir, isComplete and getTirs read what the recorder has collected.
 */
package com.zalviren.fuzztest.reflective;

import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.fuzztest.generator.FuzzException;
import com.zalviren.fuzztest.mockspec.Action;
import com.zalviren.fuzztest.mockspec.ArgumentMatcher;
import com.zalviren.fuzztest.mockspec.ReflectiveActionMapper;
import com.zalviren.fuzztest.mockspec.ReflectiveMatcherMapper;
import com.zalviren.fuzztest.mockspec.RepeatableActionMapper;
import com.zalviren.fuzztest.mockspec.RepeatableMatcherMapper;
import com.zalviren.fuzztest.spring.SpringAutowireBackend;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.spring.SpringReflectiveBackend;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirConfig;
import com.zalviren.tir.TirInput;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.types.ExpressionContext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.stream.Collectors;

/** A values backend that also records TIR for each value */
public final class ReflectiveTIRBackend implements ValueOps {

  /**
   * Produces the actual objects and runs the calls; its type is fixed by the constructor to match
   * tirBackend.
   */
  private final ReflectiveBackend valueBackend;
  /**
   * Accumulates the TIR expressions; toTir, isComplete and getTirs read its state after the value
   * operations have run.
   */
  private final TirRecorder tirBackend;

  public ReflectiveTIRBackend(
      ExpressionContext ctx,
      SortedSet<TirInput> cutInputs,
      List<TirConfig> configs,
      ExecutableInstance cut,
      boolean isAbstractCut,
      SpringContext springCtx) {
    // Both halves are chosen in the same branch, so the live side and the recorded side always
    // agree on whether Spring wiring is in play.
    if (springCtx != null) {
      valueBackend =
          new SpringReflectiveBackend(
              springCtx,
              true,
              cutInputs,
              cut,
              false);
      tirBackend = new SpringAutowireBackend(cutInputs, configs, ctx, springCtx);
    } else {
      valueBackend = new ReflectiveBackend(true, false, cut);
      tirBackend = new TirRecorder(cutInputs, configs, ctx);
    }
  }

  @Override
  public void setCallerPackage(String packageName) {
    // Both backends get the package name, so they stay aligned.
    valueBackend.setCallerPackage(packageName);
    tirBackend.setCallerPackage(packageName);
  }

  /**
   * Live value first, then the recording. If nullOf throws, nothing is recorded and the exception
   * is not wrapped.
   */
  private ReflectiveResult createNullValue(ResolvedType type) {
    Object value = valueBackend.nullOf(type);
    TirExpression tir;
    try {
      tir = tirBackend.addNullValue();
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
    return new ReflectiveResult(value, tir);
  }

  /**
   * Reads the field from the live object, then records a field load on the object's TIR by name.
   * The live read also receives fieldType, but the recording does not.
   */
  private ReflectiveResult readInstanceField(ReflectiveResult obj, ResolvedType objType, String name, ResolvedType fieldType) {
    Object value = valueBackend.readMember(obj.value, objType, name, fieldType);
    TirExpression tir;
    try {
      tir = tirBackend.loadField(obj.tir, objType, name);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
    return new ReflectiveResult(value, tir);
  }

  /**
   * Static read: the live side reads through the Field, and the TIR records a static load from
   * ownerType.
   */
  private ReflectiveResult readStaticField(ResolvedType ownerType, Field field) {
    Object value = valueBackend.readField(ownerType, field);
    TirExpression tir;
    try {
      tir = tirBackend.loadStaticField(ownerType, field);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
    return new ReflectiveResult(value, tir);
  }

  /**
   * The TIR length expression is built on the array's own TIR, so it refers back to however that
   * array was produced.
   */
  private ReflectiveResult arrayLength(ReflectiveResult array) {
    Object value = valueBackend.getArrayLength(array.value);
    TirExpression tir;
    try {
      tir = tirBackend.addArrayLength(array.tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
    return new ReflectiveResult(value, tir);
  }

  /**
   * The live side comes from valueBackend.newArray, while the recorded side is a type reference
   * for the same type.
   */
  private ReflectiveResult createTypeReference(ResolvedType type) {
    Object value = valueBackend.newArray(type);
    try {
      TirExpression tir = tirBackend.addTypeReference(type);
      return new ReflectiveResult(value, tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  /**
   * SplitArgs keeps the argument order, so the constructor receives the values and the TIR
   * receives the expressions in matching positions.
   */
  private ReflectiveResult construct(
      ExecutableInstance constructor, List<ReflectiveResult> args, boolean forceReflectionCall) {
    SplitArgs split = new SplitArgs(args);
    Object value = valueBackend.newObject(constructor, split.values, forceReflectionCall);
    try {
      TirExpression tir = tirBackend.addNewObject(constructor, split.tirs, forceReflectionCall);
      return new ReflectiveResult(value, tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  /**
   * The live zone comes from the static ReflectiveBackend helper, not from valueBackend, so it is
   * the same whichever backend the constructor chose. The TIR side records its own time zone
   * expression.
   */
  private ReflectiveResult getDefaultTimeZone() {
    TimeZone zone = ReflectiveBackend.losAngelesTimeZone();
    try {
      TirExpression tir = tirBackend.addTimeZone();
      return new ReflectiveResult(zone, tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  /**
   * The live side is valueBackend.defaultValue, and the recorded side is a mock of the type.
   */
  private ReflectiveResult createMock(ResolvedType type) {
    Object value = valueBackend.defaultValue(type);
    try {
      TirExpression tir = tirBackend.addMock(type);
      return new ReflectiveResult(value, tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  /**
   * The index is passed unchanged to both halves. An out-of-range index fails on the live side
   * before anything is recorded.
   */
  private ReflectiveResult getArrayElement(ReflectiveResult array, int index) {
    Object element = valueBackend.getElement(array.value, index);
    TirExpression tir;
    try {
      tir = tirBackend.addArrayLoad(array.tir, index);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
    return new ReflectiveResult(element, tir);
  }

  /**
   * The recorded array length is the same int used for the live array, so replaying the TIR gives
   * an array of that size.
   */
  private ReflectiveResult createArrayOfSize(int length, ResolvedType type) {
    Object array = valueBackend.createArrayOf(length, type);
    try {
      TirExpression tir = tirBackend.addArrayOfLength(length, type);
      return new ReflectiveResult(array, tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  /**
   * Elements are split in order, so element i of the live array matches TIR element i.
   */
  private ReflectiveResult newArrayWithElements(ResolvedType elementType, List<ReflectiveResult> elements) {
    SplitArgs splitArgs = new SplitArgs(elements);
    Object array = valueBackend.newArrayOf(elementType, splitArgs.values);
    TirExpression tir;
    try {
      tir = tirBackend.addNewArray(elementType, splitArgs.tirs);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
    return new ReflectiveResult(array, tir);
  }

  /**
   * The raw constant is passed both to the live wrapper and to the recorder, which embeds it in
   * the TIR.
   */
  private ReflectiveResult wrapEnumConstant(ResolvedType type, Object value) {
    Object constant = valueBackend.wrapConstant(type, value);
    try {
      TirExpression tir = tirBackend.addEnumConstant(type, value);
      return new ReflectiveResult(constant, tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  /**
   * Carries one live object together with the TIR expression that rebuilds it. Each ValueOps
   * method that receives an Object casts it back to this type.
   */
  public static final class ReflectiveResult implements ValueSupplier {

    public final Object value;
    public final TirExpression tir;

    public ReflectiveResult(Object value, TirExpression tir) {
      this.value = value;
      this.tir = tir;
    }

    @Override
    public Object getValue() {
      return value;
    }

    @Override
    public String toString() {
      // The empty-string prefix forces string concatenation. For example, a tir printing as v1
      // with value 3 gives v1 = '3'.
      return "" + tir + " = '" + value + "'";
    }
  }

  /**
   * Unlike most operations here, this records the call before running it. The call therefore
   * appears in the TIR even if the live invocation then throws.
   */
  private ReflectiveResult invokeWithFlags(
      ExecutableInstance method,
      ReflectiveResult instance,
      List<ReflectiveResult> args,
      boolean isMUT,
      boolean forceReflectionCall) {

    SplitArgs split = new SplitArgs(args);
    TirExpression tirExpr;
    try {
      // A null instance means a call without a receiver, so the TIR gets null for it and the live
      // side gets null as well.
      tirExpr =
          tirBackend.addCallResult(
              method,
              instance == null ? null : instance.tir,
              split.tirs,
              isMUT,
              forceReflectionCall);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
    Object actual =
        valueBackend.invoke(
            method,
            instance == null ? null : instance.value,
            split.values,
            isMUT,
            forceReflectionCall);
    return new ReflectiveResult(actual, tirExpr);
  }

  private ReflectiveResult createStringValue(String text) {
    Object value = valueBackend.stringValue(text);
    try {
      TirExpression tir = tirBackend.addStringConstant(text);
      return new ReflectiveResult(value, tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  @Override
  public void handleException(Throwable ex) {
    valueBackend.handleException(ex);
    try {
      tirBackend.handleException(ex);
    } catch (Exception e) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", e);
    }
  }

  /**
   * Splits ReflectiveResults into parallel lists of values and TIRs with the same indices. An
   * empty input gives two empty lists.
   */
  static class SplitArgs {

    public final List<Object> values = new ArrayList<>();
    public final List<TirExpression> tirs = new ArrayList<>();

    private SplitArgs(List<ReflectiveResult> args) {
      args.forEach(
          r -> {
            values.add(r.value);
            tirs.add(r.tir);
          });
    }
  }

  /**
   * Same pairing as the enum case: the live side wraps the object as an instance of cls, and the
   * recorder embeds the object as a constant.
   */
  private ReflectiveResult wrapObjectConstant(Class<?> cls, Object value) {
    Object constant = valueBackend.wrapInstance(cls, value);
    try {
      TirExpression tir = tirBackend.addObjectConstant(cls, value);
      return new ReflectiveResult(constant, tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  /** Create a new instance of "ResolvedType". */
  @Override
  public Object newInstance(ResolvedType classType) {
    // When the live backend cannot create an instance, null is returned before anything is
    // recorded. This call is not inside a try block, so exceptions from createPlaceholder are not
    // rewrapped.
    Object value = valueBackend.newInstance(classType);
    if (value == null) {
      return null;
    }
    TirExpression tir = tirBackend.createPlaceholder(classType);
    return new ReflectiveResult(value, tir);
  }

  /** Invoke using a list of args. */
  private ReflectiveResult invoke(ExecutableInstance method, ReflectiveResult obj, List<ReflectiveResult> args) {
    SplitArgs splitArgs = new SplitArgs(args);
    TirExpression tir;
    try {
      // The call is recorded as an observer call before the live side runs, matching the order
      // used in invokeWithFlags.
      tir = tirBackend.addObserverCall(method, obj == null ? null : obj.tir, splitArgs.tirs);
    } catch (Exception e) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", e);
    }
    return new ReflectiveResult(valueBackend.invokeReturning(method, obj == null ? null : obj.value, splitArgs.values), tir);
  }

  /** Convert to TIR. */
  public TestCase toTir(ExecutableInstance cut) {
    // Builds a TestCase from every operation recorded so far. It should be called after the value
    // operations it is meant to include.
    return tirBackend.build(cut);
  }

  public boolean isComplete() {
    // Reports whether the recorder has seen the method under test, which is what marks the
    // recording as complete.
    return tirBackend.hasMut();
  }

  public List<TirExpression> getTirs() {
    // Exposes the recorder's collected expressions.
    return tirBackend.getValues();
  }

  @Override
  public RecordedValues recordedValues() {
    // Only the live backend holds recorded values; the recorder takes no part here.
    return valueBackend.recordedValues();
  }

  @Override
  public boolean isNullValue(Object result) {
    ReflectiveResult obj = (ReflectiveResult) result;
    // A result counts as null when the live value is null or its TIR is stubbed, so a stubbed
    // expression is treated as null even when its live value is an object.
    return valueBackend.isNullValue(obj.value) || TirRecorder.isStubbed(obj.tir);
  }

  @Override
  public Object invoke(ExecutableInstance method, Object obj, List args, boolean isMUT, boolean forceReflectionCall) {
    // The raw List is assumed to hold ReflectiveResults; SplitArgs reads them through an unchecked
    // conversion.
    return invokeWithFlags(method, (ReflectiveResult) obj, args, isMUT, forceReflectionCall);
  }

  @Override
  public Object invokeReturning(ExecutableInstance method, Object instance, List args) {
    return invoke(method, (ReflectiveResult) instance, args);
  }

  @Override
  public void assertInstanceOf(Object actualOrNull, ResolvedType type, String message, boolean negated) {
    ReflectiveResult actual = (ReflectiveResult) actualOrNull;
    // The live assertion runs first. If it throws, the assertion is never added to the TIR.
    valueBackend.assertInstanceOf(actual.value, type, message, negated);

    try {
      tirBackend.addAssertInstanceOf(actual.tir, type, message, negated);
    } catch (Exception e) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", e);
    }
  }

  @Override
  public void assertSame(Object actualOrNull, Object expectedOrNull, String message, boolean negated) {
    ReflectiveResult actual = (ReflectiveResult) actualOrNull;
    ReflectiveResult expected = (ReflectiveResult) expectedOrNull;
    // Both sides are unwrapped before comparison, so identity is checked on the live objects and
    // the TIR records the two expressions.
    valueBackend.assertSame(actual.value, expected.value, message, negated);

    try {
      tirBackend.addAssertSame(actual.tir, expected.tir, message, negated);
    } catch (Exception e) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", e);
    }
  }

  @Override
  public void assertEquals(Object actualOrNull, Object expectedOrNull, String message, boolean negated) {
    ReflectiveResult actual = (ReflectiveResult) actualOrNull;
    ReflectiveResult expected = (ReflectiveResult) expectedOrNull;
    // Live equality runs before recording, in the same order as the other assertions.
    valueBackend.assertEquals(actual.value, expected.value, message, negated);

    try {
      tirBackend.addAssertEquals(actual.tir, expected.tir, message, negated);
    } catch (Exception e) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", e);
    }
  }

  @Override
  public void assertArrayEquals(Object actualOrNull, Object expectedOrNull, String message, boolean negated) {
    ReflectiveResult actual = (ReflectiveResult) actualOrNull;
    ReflectiveResult expected = (ReflectiveResult) expectedOrNull;
    // Compares the live arrays, then records an array-equality assertion on the two TIRs.
    valueBackend.assertArrayEquals(actual.value, expected.value, message, negated);

    try {
      tirBackend.addAssertArrayEquals(actual.tir, expected.tir, message, negated);
    } catch (Exception e) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", e);
    }
  }

  @Override
  public Object castTo(Object instance, ResolvedType type) {
    ReflectiveResult obj = (ReflectiveResult) instance;
    // Neither half is inside a try block here, so a recorder exception propagates without a
    // FuzzException wrapper.
    return new ReflectiveResult(
        /* value= */ valueBackend.castTo(obj.value, type),
        /* tir= */ tirBackend.addCast(obj.tir, type));
  }

  @Override
  public Object invokeRaw(ExecutableInstance method, Object instance, List objects) {
    // This passes true for isMUT and false for forceReflectionCall. Only the live value
    // is returned, but the call is still recorded in the TIR.
    return invokeWithFlags(method, (ReflectiveResult) instance, objects, true, false).value;
  }

  @Override
  public Object loadClass(String s, ClassLoader classLoader) {
    // The class is loaded live and recorded as a forName-style lookup with the same name and
    // loader, without any exception wrapping.
    return new ReflectiveResult(valueBackend.loadClass(s, classLoader), tirBackend.addClassForName(s, classLoader));
  }

  @Override
  public Object stringValue(String s) {
    // Delegates to the private pairing helper, as do most of the following overrides.
    return createStringValue(s);
  }

  @Override
  public Object wrapInstance(Class cls, Object instance) {
    return wrapObjectConstant(cls, instance);
  }

  @Override
  public Object wrapConstant(ResolvedType resolvedType, Object constant) {
    return wrapEnumConstant(resolvedType, constant);
  }

  @Override
  public Object newArrayOf(ResolvedType elementType, List elements) {
    return newArrayWithElements(elementType, elements);
  }

  @Override
  public Object createArrayOf(int size, ResolvedType type) {
    return createArrayOfSize(size, type);
  }

  @Override
  public Object defaultValue(ResolvedType type) {
    // A default value is requested here, but what gets recorded is a mock of the type (see
    // createMock).
    return createMock(type);
  }

  @Override
  public Object createTimeZone() {
    return getDefaultTimeZone();
  }

  @Override
  public Object newObject(ExecutableInstance method, List args, boolean forceReflectionCall) {
    return construct(method, args, forceReflectionCall);
  }

  @Override
  public Object newArray(ResolvedType type) {
    return createTypeReference(type);
  }

  @Override
  public Object getElement(Object array, int idx) {
    return getArrayElement((ReflectiveResult) array, idx);
  }

  @Override
  public void recordCall(ExecutableInstance method, Object receiver, List argumentMatchers, List actions) {
    ReflectiveResult handle = (ReflectiveResult) receiver;
    List<ArgumentMatcher> matchers = (List<ArgumentMatcher>) argumentMatchers;
    List<Action> callActions = (List<Action>) actions;
    // Each matcher and action is mapped twice: once with the reflective mappers for the live mock,
    // and once with the repeatable mappers for the TIR. A fresh mapper is created for every
    // element.
    List reflectiveArgs = matchers.stream().map(m -> m.accept(new ReflectiveMatcherMapper())).collect(Collectors.toList());
    List reflectiveActions = callActions.stream().map(m -> m.accept(new ReflectiveActionMapper())).collect(Collectors.toList());
    // The live mock is set up before the TIR mapping. This call is outside any try block, so its
    // failures are not wrapped.
    valueBackend.recordCall(method, handle.value, reflectiveArgs, reflectiveActions);
    List tirArgs = matchers.stream().map(m -> m.accept(new RepeatableMatcherMapper())).collect(Collectors.toList());
    List tirActions = callActions.stream().map(m -> m.accept(new RepeatableActionMapper())).collect(Collectors.toList());
    tirBackend.addMockedCall(method, handle.tir, tirArgs, tirActions);
  }

  @Override
  public void setElement(Object arrOrNull, int index, Object value) throws InvocationTargetException {
    ReflectiveResult arr = (ReflectiveResult) arrOrNull;
    ReflectiveResult result = (ReflectiveResult) value;
    // The live store comes first. An invalid index or element type fails before the store is
    // recorded.
    valueBackend.setElement(arr.value, index, result.value);
    try {
      tirBackend.addArrayStore(arr.tir, index, result.tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  @Override
  public void addToList(Object listOrNull, Object value) {
    ReflectiveResult list = (ReflectiveResult) listOrNull;
    ReflectiveResult element = (ReflectiveResult) value;
    // The element is added to the live list, then the TIR records an append of the element's
    // expression to the list's expression.
    valueBackend.addToList(list.value, element.value);
    try {
      tirBackend.appendToList(list.tir, element.tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  @Override
  public void addToSet(Object setOrNull, Object elem) {
    ReflectiveResult set = (ReflectiveResult) setOrNull;
    ReflectiveResult element = (ReflectiveResult) elem;
    // The live set may ignore a duplicate element, but an append is recorded either way.
    valueBackend.addToSet(set.value, element.value);
    try {
      tirBackend.appendToSet(set.tir, element.tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  @Override
  public void putInMap(Object mapOrNull, Object key, Object value) {
    ReflectiveResult map = (ReflectiveResult) mapOrNull;
    ReflectiveResult keyObj = (ReflectiveResult) key;
    ReflectiveResult valueObj = (ReflectiveResult) value;
    // The key and value are passed in matching order to both halves. A repeated key overwrites on
    // the live side, while the TIR records a second put.
    valueBackend.putInMap(map.value, keyObj.value, valueObj.value);
    try {
      tirBackend.putToMap(map.tir, keyObj.tir, valueObj.tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  @Override
  public Object getArrayLength(Object value) {
    return arrayLength((ReflectiveResult) value);
  }

  @Override
  public Object readField(ResolvedType ownerType, Field field) {
    return readStaticField(ownerType, field);
  }

  @Override
  public Object readMember(Object instance, ResolvedType objType, String name, ResolvedType fieldType) {
    return readInstanceField((ReflectiveResult) instance, objType, name, fieldType);
  }

  @Override
  public void setStaticField(ResolvedType ownerType, Field field, Object value) {
    ReflectiveResult result = (ReflectiveResult) value;
    // The live static field is written before the TIR store is recorded, so a failed write records
    // nothing.
    valueBackend.setStaticField(ownerType, field, result.value);
    try {
      tirBackend.setStaticField(ownerType, field, result.tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  @Override
  public void setField(Object obj, Field field, Object value) {
    ReflectiveResult instance = (ReflectiveResult) obj;
    ReflectiveResult result = (ReflectiveResult) value;
    // Assigns on the live instance, then records the store against the instance's TIR expression.
    valueBackend.setField(instance.value, field, result.value);
    try {
      tirBackend.setField(instance.tir, field, result.tir);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  @Override
  public void invokeMethod(Object receiverOrNull, ExecutableInstance method, List args) {
    ReflectiveResult receiver = (ReflectiveResult) receiverOrNull;
    SplitArgs splitArgs = new SplitArgs(args);
    // The call runs live before it is recorded, the reverse of the order in invokeWithFlags. If it
    // throws, the TIR never contains the call.
    valueBackend.invokeMethod(receiver.value, method, splitArgs.values);
    try {
      tirBackend.addInstanceCall(receiver.tir, method, splitArgs.tirs);
    } catch (Throwable t) {
      throw new FuzzException("BUG in ReflectiveTIRBackend", t);
    }
  }

  @Override
  public Object nullOf(ResolvedType type) {
    // Delegates to createNullValue, which pairs the live null with a recorded null expression.
    return createNullValue(type);
  }
}
