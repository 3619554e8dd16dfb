/*
 * Records a generated test as an ordered list of TIR expressions, each built by an
 * ExpressionBuilder and appended in the order the add methods are called. Each add method returns
 * the new expression so that later calls can use it as a receiver, argument or array. One call
 * result is marked as the method under test; handleException ties an expected exception to it, and
 * build requires it before turning the list, inputs and configs into a TestCase. The untyped
 * ValueOps methods at the end cast their Object arguments to TirExpression and delegate to the
 * typed methods.
 */
package com.zalviren.fuzztest.reflective;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.generator.FuzzException;
import com.zalviren.fuzztest.mockspec.Action;
import com.zalviren.fuzztest.mockspec.ArgumentMatcher;
import com.zalviren.fuzztest.mockspec.TirActionMapper;
import com.zalviren.fuzztest.mockspec.TirMatcherVisitor;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirConfig;
import com.zalviren.tir.TirInput;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.tir.ast.NullValue;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.core.TirExpression;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * A {@link ValueOps} implementation around the {@link ExpressionBuilder} API that records the
 * created expressions and builds a {@link TestCase} from them.
 */
public class TirRecorder implements ValueOps {
  private static final Logger LOGGER = LogFactory.getLogger(TirRecorder.class);
  /**
   * Builds every expression that is not made by a static ExpressionBuilder factory; it holds the
   * expression context and the inputs declared in the constructor.
   */
  protected ExpressionBuilder builder;
  /**
   * Recorded expressions in call order, duplicates included; build passes them on in this order,
   * so an expression must be recorded before any expression that uses it.
   */
  protected List<TirExpression> values;
  /**
   * Result of the one call flagged as the method under test; it stays null until addCallResult or
   * invokeRaw sets it.
   */
  private TirExpression mut = null;
  protected final SortedSet<TirInput> inputs;
  private List<TirConfig> configs;

  /**
   * Copies the inputs into a new TreeSet, which keeps the source set's ordering, and copies the
   * configs, so later changes to the caller's collections do not reach this recorder. Each input
   * is declared with the builder in that sorted order.
   */
  public TirRecorder(SortedSet<TirInput> inputs,
                     List<TirConfig> configs, ExpressionContext expressionContext) {
    assert expressionContext != null;
    this.builder = new ExpressionBuilder(expressionContext);
    this.values = new ArrayList<>();
    this.inputs = new TreeSet<>(inputs);
    this.configs = new ArrayList<>(configs);
    for (TirInput ti : this.inputs) {
      this.builder.declareInput(ti);
    }
  }

  /**
   * Adds the expression even if an equal one is already present and returns it so that callers can
   * chain on it.
   */
  protected static TirExpression append(TirExpression e, List<TirExpression> l) {
    l.add(e);
    return e;
  }

  /**
   * Scans the list linearly and compares keys; if an earlier expression has the same key, that one
   * is returned and nothing is added. For example, recording two expressions with equal keys
   * returns the first one both times and the list grows by one only.
   */
  protected static TirExpression recordUnique(TirExpression e, List<TirExpression> l) {
    Optional<TirExpression> repeatedValue = l.stream()
        .filter(existing -> existing.getKey().equals(e.getKey()))
        .findFirst();
    if (repeatedValue.isPresent()) {
      return repeatedValue.get();
    }
    l.add(e);
    return e;
  }

  /**
   * The package name is ignored. This recorder keeps only expressions.
   */
  @Override
  public final void setCallerPackage(String packageName) {
    // nop
  }

  public final TirExpression addObjectConstant(Class<?> constantType, Object value) {
    return append(builder.constant(ResolvedType.of(constantType), value), values);
  }

  public final TirExpression addStringConstant(String value) {
    return append(builder.stringConstant(value), values);
  }

  /**
   * Records two expressions, a string constant with the class name and then a static Class.forName
   * call that takes it. The assertion only allows the class loader of the builder's context.
   */
  public final TirExpression addClassForName(String className, ClassLoader cl) {
    assert cl == builder.getContext().getClassLoader();
    TirExpression string = append(builder.stringConstant(className), values);
    return append(builder.staticCall(Class.class, "forName",
        "(Ljava.lang.String;)Ljava.lang.Class;", new TirExpression[]{string}), values);
  }

  /**
   * A null enumField is accepted and becomes a null constant of the given type.
   */
  public final TirExpression addEnumConstant(ResolvedType type, Object enumField) {
    assert enumField == null || enumField instanceof Enum;
    return append(ExpressionBuilder.constant(type, enumField), values);
  }

  /**
   * Records an int constant and then an array of that length. For example, length = 3 gives the
   * constant 3 followed by a new array of length 3.
   */
  public final TirExpression addArrayOfLength(int length, ResolvedType type) {
    // The length is recorded as its own constant and marked inlined before the array expression
    // that refers to it.
    TirExpression lengthConstant = append(builder.intConstant(length), values);
    lengthConstant.setInlined(true);
    return append(builder.arrayOfLength(type, lengthConstant), values);
  }

  public final TirExpression addNewArray(ResolvedType elementType, List<TirExpression> elements) {
    return append(builder.newArray(elementType, elements), values);
  }

  /**
   * Works like addArrayOfLength: an inlined int constant for the index is recorded first, then the
   * store that uses it. The store result is not returned.
   */
  public final void addArrayStore(TirExpression array, int index, TirExpression val) {
    TirExpression indexConstant = append(builder.intConstant(index), values);
    indexConstant.setInlined(true);
    append(ExpressionBuilder.arrayStore(array, indexConstant, val), values);
  }

  /**
   * Static methods and methods with a void return type both end in a FuzzException before anything
   * is recorded. Otherwise each matcher and each action is converted into its TIR form with a new
   * TirMatcherVisitor or TirActionMapper, keeping list order.
   */
  public final void addMockedCall(ExecutableInstance executableInstance,
                                  TirExpression receiver,
                                  List<ArgumentMatcher<TirExpression>> matchers,
                                  List<Action<TirExpression>> actions) {
    if (executableInstance.isStatic()) {
      assert receiver == null;
      throw new FuzzException("TIR backend: mocking static methods is not supported yet");
    } else {
      assert receiver != null;
    }
    if (executableInstance.getReturnType().isVoid()) {
      throw new FuzzException("TIR backend: mocking instance void methods is not supported yet");
    }
    append(ExpressionBuilder.mockedCall(executableInstance, receiver,
        matchers.stream().map(matcher -> matcher.accept(new TirMatcherVisitor())).collect(Collectors.toList()),
        actions.stream().map(action -> action.accept(new TirActionMapper())).collect(Collectors.toList())),
        values);
  }

  /**
   * Records the index constant and then the load that reads from it; the load expression is
   * returned for later use.
   */
  public final TirExpression addArrayLoad(TirExpression array, int index) {
    TirExpression indexConstant = append(builder.intConstant(index), values);
    return append(ExpressionBuilder.arrayLoad(array, indexConstant), values);
  }

  /**
   * Records a new value of the given type through ExpressionBuilder.newValue; defaultValue
   * delegates here.
   */
  public final TirExpression addMock(ResolvedType type) {
    return append(ExpressionBuilder.newValue(type), values);
  }

  /**
   * Records the zone id string first, then looks up TimeZone.getTimeZone(String) and records a
   * static call to it with that string as its only argument.
   */
  public final TirExpression addTimeZone() {
    TirExpression strZoneID = append(builder.stringConstant("America/Los_Angeles"), values);
    Method getTimeZone = com.zalviren.reflection.MethodLookup.findMethod(TimeZone.class,
        "getTimeZone", new Class[]{String.class}, new ResolvedType[]{strZoneID.getType()});
    ExecutableInstance getTimeZones = ExecutableInstance.of(getTimeZone, new ResolvedType[]{});
    return append(builder.staticCall(getTimeZones, new TirExpression[]{strZoneID}), values);
  }

  /**
   * The assertions require a concrete class that is neither local nor anonymous.
   * forceReflectionCall chooses reflective construction instead of a plain new expression.
   */
  public final TirExpression addNewObject(
      ExecutableInstance exec, List<TirExpression> args, boolean forceReflectionCall) {
    assert !exec.getDeclaringType().isAbstract();
    assert !exec.getDeclaringType().toClass().isLocalClass();
    assert !exec.getDeclaringType().toClass().isAnonymousClass();
    if (forceReflectionCall) {
      return append(ExpressionBuilder.reflectiveConstruction(exec, args), values);
    }
    return append(ExpressionBuilder.newInstance(exec, args), values);
  }

  /**
   * Not final and records nothing: it returns null, and so does newInstance, which delegates here.
   */
  public TirExpression createPlaceholder(ResolvedType type) {
    return null;
  }

  public final TirExpression addNullValue() {
    return append(new NullValue(), values);
  }

  /**
   * The builder receives expected before actual, the reverse of this method's parameter order; the
   * same swap is made in addAssertEquals and addAssertSame.
   */
  public final void addAssertArrayEquals(TirExpression actual, TirExpression expected,
                                         String message, boolean negated) {
    append(builder.assertArrayEquals(expected, actual, message, negated), values);
  }

  public final void addAssertEquals(TirExpression actual, TirExpression expected,
                                    String message, boolean negated) {
    append(builder.assertEquals(expected, actual, message, negated), values);
  }

  public final void addAssertSame(TirExpression actual, TirExpression expected,
                                  String message, boolean negated) {
    append(builder.assertSame(expected, actual, message, negated), values);
  }

  public final void addAssertInstanceOf(TirExpression actual, ResolvedType type,
                                        String message, boolean negated) {
    append(ExpressionBuilder.assertInstanceOf(type, actual, message, negated), values);
  }

  /**
   * The field is named by its qualified name, and the expression is built against the given type.
   */
  public final TirExpression loadField(TirExpression receiver,
                                       ResolvedType cType, String fieldQualifiedName) {
    return append(builder.fieldAccess(cType, receiver, fieldQualifiedName), values);
  }

  /**
   * Only the field's name is passed on; the declaring type comes from cType.
   */
  public final void setStaticField(ResolvedType cType, Field field, TirExpression value) {
    append(ExpressionBuilder.staticFieldStore(cType, field.getName(), value), values);
  }

  public final TirExpression loadStaticField(ResolvedType cType, Field field) {
    return append(ExpressionBuilder.staticFieldLoad(cType, field.getName()), values);
  }

  public final TirExpression addArrayLength(TirExpression array) {
    return append(builder.arrayLength(array), values);
  }

  /**
   * Records an instance call whose result is not returned, so later expressions cannot refer to
   * it.
   */
  public final void addInstanceCall(TirExpression receiver, ExecutableInstance exec, List<TirExpression> args) {
    append(ExpressionBuilder.instanceCall(exec, receiver, args), values);
  }

  public final TirExpression addTypeReference(ResolvedType type) {
    return append(ExpressionBuilder.typeReference(type), values);
  }

  /**
   * Chooses the expression from the executable: a Method becomes a static or instance call
   * depending on its static modifier, and any other executable is treated as a constructor. For
   * example, an instance method with isMUT true records an instanceCall and stores it in mut, so a
   * later handleException refers to it.
   */
  public final TirExpression addCallResult(
      ExecutableInstance executableInstance, TirExpression receiver,
      List<TirExpression> args, boolean isMUT, boolean forceReflectionCall) {
    TirExpression result;
    assert executableInstance != null : "No executableType set";
    if (executableInstance.getExecutable() instanceof Method) {
      // Reflective calls are only allowed for constructors, so a Method with forceReflectionCall
      // set fails this assertion.
      assert !forceReflectionCall : "Forcing reflection is allowed only for calling a constructor.";
      Method method = (Method) executableInstance.getExecutable();
      if (Modifier.isStatic(method.getModifiers())) {
        result = append(ExpressionBuilder.staticCall(executableInstance, args), values);
      } else {
        result = append(ExpressionBuilder.instanceCall(executableInstance, receiver, args), values);
      }
    } else {
      assert !executableInstance.getDeclaringType().isAbstract();
      assert !executableInstance.getDeclaringType().getClass().isLocalClass();
      assert !executableInstance.getDeclaringType().getClass().isAnonymousClass();
      if (forceReflectionCall) {
        result = append(ExpressionBuilder.reflectiveConstruction(executableInstance, args), values);
      } else {
        result = append(ExpressionBuilder.newInstance(executableInstance, args), values);
      }
    }
    // Only one result may be marked; a second marked call fails the assertion when assertions are
    // on and otherwise replaces the first.
    if (isMUT) {
      assert mut == null : "MUT is assigned for the second time.";
      mut = result;
    }
    return result;
  }

  public final TirExpression addCast(TirExpression expression, ResolvedType resultType) {
    return append(ExpressionBuilder.cast(resultType, expression), values);
  }

  /**
   * Records an expected exception of the thrown object's runtime class, tied to the current mut.
   * Calls made before the method under test is marked pass null here.
   */
  @Override
  public final void handleException(Throwable e) {
    append(builder.expectedException(e.getClass(), mut), values);
  }

  public final void setField(TirExpression receiver, Field field, TirExpression value) {
    append(builder.fieldWrite(field, receiver, value), values);
  }

  /**
   * Looks up add(Object) on the class of the list expression's type and records an instance call
   * to it with the element as its only argument; appendToSet does the same for sets.
   */
  public final void appendToList(TirExpression list, TirExpression element) {
    Method m = com.zalviren.reflection.MethodLookup.findMethod(list.getType().toClass(), "add", new Class[]{Object.class}, new ResolvedType[]{element.getType()});
    ExecutableInstance ei = ExecutableInstance.of(list.getType(), m, new ResolvedType[0]);

    append(builder.instanceCall(ei, list, new TirExpression[] {element}), values);
  }

  public final void appendToSet(TirExpression set, TirExpression element) {
    Method m = com.zalviren.reflection.MethodLookup.findMethod(set.getType().toClass(), "add", new Class[]{Object.class}, new ResolvedType[]{element.getType()});
    ExecutableInstance ei = ExecutableInstance.of(set.getType(), m, new ResolvedType[0]);

    append(builder.instanceCall(ei, set, new TirExpression[] {element}), values);
  }

  /**
   * Same pattern as appendToList, but it resolves put(Object, Object) and passes the key and the
   * value in that order.
   */
  public final void putToMap(TirExpression map, TirExpression key, TirExpression value) {
    Method m = com.zalviren.reflection.MethodLookup.findMethod(map.getType().toClass(), "put", new Class[]{Object.class, Object.class}, new ResolvedType[]{key.getType(), value.getType()});
    ExecutableInstance ei = ExecutableInstance.of(map.getType(), m, new ResolvedType[0]);
    append(builder.instanceCall(ei, map, new TirExpression[]{key, value}), values);
  }

  public final TirExpression addObserverCall(ExecutableInstance exec,
                                             TirExpression receiver, List<TirExpression> args) {
    return append(ExpressionBuilder.observerCall(exec, receiver, args), values);
  }

  /**
   * Requires a recorded method under test. Values go through ExpressionLists.prepare before
   * reaching the builder.
   */
  public final TestCase build(ExecutableInstance executable) {
    assert this.mut != null;
    // Values go in recorded order, which is creation order. Configs are passed as a fresh copy, so
    // the builder never holds this recorder's list.
    return builder.build(com.zalviren.tir.utils.ExpressionLists.prepare(values), mut, inputs, configs.stream().collect(Collectors.toList()), executable);
  }

  /**
   * True only for a StringConstant flagged as a placeholder; every other expression, NullValue
   * included, gives false.
   */
  public static boolean isStubbed(TirExpression expression) {
    if (expression instanceof StringConstant && ((StringConstant) expression).isPlaceholder()) {
      return true;
    }
    return false;
  }

  public final boolean hasMut() {
    return mut != null;
  }

  /**
   * Returns a new list, so changes made by the caller do not alter the recorded order.
   */
  public final List<TirExpression> getValues() {
    return new ArrayList<>(values);
  }

  // ValueOps methods on untyped values, delegating to the typed methods above

  @Override
  public final boolean isNullValue(Object value) {
    // Reports placeholder string constants through isStubbed; an actual null expression returns
    // false.
    return isStubbed((TirExpression) value);
  }

  @Override
  public final Object invokeReturning(ExecutableInstance exec, Object target, List args) {
    // Records an observer call and returns it so that its result can be checked by the assertion
    // methods.
    return addObserverCall(exec, (TirExpression) target, args);
  }

  @Override
  public final void assertInstanceOf(Object actual, ResolvedType type, String message, boolean negated) {
    addAssertInstanceOf((TirExpression) actual, type, message, negated);
  }

  @Override
  public final void assertSame(Object actual, Object expected, String message, boolean negated) {
    addAssertSame((TirExpression) actual, (TirExpression) expected, message, negated);
  }

  @Override
  public final void assertEquals(Object actual, Object expected, String message, boolean negated) {
    addAssertEquals((TirExpression) actual, (TirExpression) expected, message, negated);
  }

  @Override
  public final void assertArrayEquals(Object actual, Object expected, String message, boolean negated) {
    addAssertArrayEquals((TirExpression) actual, (TirExpression) expected, message, negated);
  }

  @Override
  public final Object castTo(Object expression, ResolvedType resultType) {
    return addCast((TirExpression) expression, resultType);
  }

  @Override
  public final Object invoke(ExecutableInstance exec, Object target, List args,
                             boolean isMUT, boolean forceReflectionCall) {
    // Casts the target and passes both flags through to addCallResult unchanged.
    return addCallResult(exec, (TirExpression) target, args, isMUT, forceReflectionCall);
  }

  @Override
  public final Object loadClass(String name, ClassLoader cl) {
    return addClassForName(name, cl);
  }

  @Override
  public final Object stringValue(String value) {
    return addStringConstant(value);
  }

  @Override
  public final Object wrapInstance(Class constantType, Object value) {
    return addObjectConstant(constantType, value);
  }

  @Override
  public final Object wrapConstant(ResolvedType type, Object enumField) {
    return addEnumConstant(type, enumField);
  }

  @Override
  public final Object newArrayOf(ResolvedType elementType, List elements) {
    // The raw element list is passed on unchecked, so every element must be a TirExpression.
    return addNewArray(elementType, elements);
  }

  @Override
  public final Object createArrayOf(int length, ResolvedType type) {
    return addArrayOfLength(length, type);
  }

  @Override
  public final Object defaultValue(ResolvedType type) {
    // Records a new value of the type through addMock.
    return addMock(type);
  }

  @Override
  public final Object createTimeZone() {
    return addTimeZone();
  }

  @Override
  public Object newInstance(ResolvedType type) {
    // Not final, so a subclass that overrides createPlaceholder changes what this returns.
    return createPlaceholder(type);
  }

  @Override
  public final Object newObject(ExecutableInstance exec, List args, boolean flag) {
    return addNewObject(exec, args, flag);
  }

  @Override
  public final Object newArray(ResolvedType cType) {
    // Records a type reference for cType; no array is created here.
    return addTypeReference(cType);
  }

  @Override
  public final Object getElement(Object array, int index) {
    return addArrayLoad((TirExpression) array, index);
  }

  @Override
  public final void recordCall(ExecutableInstance exec, Object receiver, List matchers, List actions) {
    addMockedCall(exec, (TirExpression) receiver, matchers, actions);
  }

  @Override
  public final void setElement(Object array, int index, Object val) {
    // Takes an int index, which addArrayStore records as an inlined constant.
    addArrayStore((TirExpression) array, index, (TirExpression) val);
  }

  @Override
  public final void addToList(Object list, Object element) {
    appendToList((TirExpression) list, (TirExpression) element);
  }

  @Override
  public final void addToSet(Object set, Object element) {
    appendToSet((TirExpression) set, (TirExpression) element);
  }

  @Override
  public final void putInMap(Object map, Object key, Object value) {
    putToMap((TirExpression) map, (TirExpression) key, (TirExpression) value);
  }

  @Override
  public final Object getArrayLength(Object array) {
    return addArrayLength((TirExpression) array);
  }

  @Override
  public final Object invokeRaw(ExecutableInstance exec, Object target, List args) {
    // Always marks the call as the method under test without reflection, so it may be used at most
    // once per recorder and not together with an invoke call that sets isMUT.
    return addCallResult(exec, (TirExpression) target, args, true, false);
  }

  @Override
  public final Object readField(ResolvedType cType,
                                Field field) {
    // Reads a static field; unlike readMember it needs no receiver.
    return loadStaticField(cType, field);
  }

  @Override
  public final Object readMember(Object receiver, ResolvedType cType, String fieldQualifiedName,
                               ResolvedType fieldType) {
    // fieldType is not used; the access is built from cType and the qualified name only.
    return loadField((TirExpression) receiver, cType, fieldQualifiedName);
  }

  @Override
  public final void setStaticField(ResolvedType cType, Field field, Object value) {
    setStaticField(cType, field, (TirExpression) value);
  }

  @Override
  public final void setField(Object receiver, Field field, Object value) {
    setField((TirExpression) receiver, field, (TirExpression) value);
  }

  @Override
  public final void invokeMethod(Object receiver, ExecutableInstance exec, List args) {
    addInstanceCall((TirExpression) receiver, exec, args);
  }

  @Override
  public final Object nullOf(ResolvedType type) {
    // The type is ignored, so the recorded NullValue carries no type information.
    return addNullValue();
  }
}
