/*
 * Abstracts the operations the fuzzer performs on values held in representation T. These cover
 * creating objects, arrays and constants, invoking methods and constructors, reading and writing
 * fields and elements, filling maps, sets and lists, recording mock calls and checking assertions.
 * Callers such as ReflectiveFactory work only through these methods, so they stay independent of
 * how T is realised.
 */
package com.zalviren.fuzztest.reflective;

import com.zalviren.fuzztest.assertions.AccessRecorder;
import com.zalviren.fuzztest.mockspec.ArgumentMatcher;
import com.zalviren.fuzztest.mockspec.Action;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public interface ValueOps<T> {
    /**
     * Sets a static field on ReflectiveBackend, so the filter is shared by all code using that
     * class and replaces any earlier one.
     */
    public static void install(final AccessRecorder argumentFilter) {
        ReflectiveBackend.argumentFilter = argumentFilter;
    }

    void setCallerPackage(String packageName);

    T nullOf(ResolvedType type);

    /**
     * Returns nothing, whereas invokeReturning returns the call's result as a T.
     */
    void invokeMethod(T self, ExecutableInstance member, List<T> arguments) throws InvocationTargetException;

    void setField(T owner, Field field, T instance);

    void setStaticField(ResolvedType owningClass, Field declaredField, T instance);

    T readMember(T instance, ResolvedType clazz, String name, ResolvedType memberType);

    T readField(ResolvedType clazz, Field field);

    T getArrayLength(T array);

    void putInMap(T map, T key, T value);

    void addToSet(T set, T element);

    void addToList(T list, T element);

    void setElement(T arrayObj, int i, T elem) throws InvocationTargetException;

    void recordCall(ExecutableInstance method, final T owner, List<ArgumentMatcher<T>> argMatchers,
            List<Action<T>> actions)
            throws IllegalAccessException, InstantiationException, InvocationTargetException;

    T getElement(T arrayObj, int i);

    T newArray(ResolvedType elemType);

    /**
     * With forceReflectionCall true, the object is constructed reflectively rather than by a direct
     * constructor call.
     */
    T newObject(ExecutableInstance constructor, List<T> arguments, boolean forceReflectionCall) throws InvocationTargetException;

    T newInstance(ResolvedType clazz);

    T createTimeZone();

    T defaultValue(ResolvedType argumentType);

    T createArrayOf(int length, ResolvedType argumentType) throws InvocationTargetException;

    /**
     * Takes ready elements, whereas createArrayOf takes only a length.
     */
    T newArrayOf(ResolvedType elementType, List<T> elements);

    T wrapConstant(ResolvedType type, Object constant);

    T wrapInstance(Class<?> type, Object instance);

    T stringValue(String rawValue);

    T loadClass(String type, ClassLoader cl);

    /**
     * Unlike invoke, returns a plain Object rather than a T.
     */
    Object invokeRaw(ExecutableInstance instance, T receiver, List<T> argValues)
            throws IllegalAccessException, InstantiationException, InvocationTargetException;

    /**
     * forceReflectionCall has the meaning given at newObject; ReflectiveFactory passes false for
     * both flags.
     */
    T invoke(ExecutableInstance m, T invocationTarget, List<T> arguments, boolean isMUT, boolean forceReflectionCall)
            throws IllegalAccessException, InstantiationException, InvocationTargetException;

    T castTo(T instance, ResolvedType targetType);

    void handleException(Throwable ex);

    void assertArrayEquals(T actual, T expected, String message, boolean negated);

    void assertEquals(T actual, T expected, String message, boolean negated);

    void assertSame(T actual, T expected, String message, boolean negated);

    void assertInstanceOf(T actual, ResolvedType targetType, String message, boolean negated);

    T invokeReturning(ExecutableInstance member, T invocationTarget, List<T> arguments)
            throws InvocationTargetException;

    boolean isNullValue(T instance);

    /**
     * The default returns null, so implementations without recorded values need not override it.
     */
    default com.zalviren.cover.agent.readwrite.Runtime.RecordedValues recordedValues() {
        return null;
    }
}
