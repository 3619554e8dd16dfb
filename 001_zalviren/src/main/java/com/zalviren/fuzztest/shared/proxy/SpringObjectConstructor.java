package com.zalviren.fuzztest.shared.proxy;

import com.zalviren.fuzztest.shared.proxy.returns.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerRequestMapping;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * The user's Spring application context: starts it for a startup class, builds beans and mocks,
 * and answers questions about controllers and entities. The defaults are the answers when Spring
 * is absent: nothing is a Spring type and nothing can be built.
 */
public interface SpringObjectConstructor {
    default boolean hasSpringFailedStartup() {
        return false;
    }

    default void setup(Class<?> startupClass) {
    }

    /** Sets up without a startup class (null), letting Spring find the configuration. */
    default void setup(String startupClassName) {
    }

    /** Starts the application context, so the first test does not pay for it. */
    default void primeSpringContext() {
    }

    default void resetMocks() {
    }

    /** Replaces the bean of the type in the context with a mock. */
    default void activateMocks(Class<?> type) {
    }

    default Object buildMockMvc(Class<?> controller) {
        return null;
    }

    /** The bean of the type from the context; null when the context has none. */
    default Object constructUsingSpring(Class<?> type) {
        return null;
    }

    default boolean isSpringBootWebMethod(Class<?> owner, Executable executable) {
        return false;
    }

    /** Performs the request that maps to the method; null when none was performed. */
    default Object executeMockHttpResponse(Class<?> owner, Executable executable, Object[] arguments) {
        return null;
    }

    default boolean isSpringBootController(Class<?> type) {
        return false;
    }

    default boolean isSpringEntityClass(Class<?> type) {
        return false;
    }

    /**
     * A repository of the given interface, managing the entity type with the given id type;
     * implementedMethods holds the signatures of the methods it declares itself.
     */
    default DataRepository buildDataRepository(Class<?> repository, Class<?> entityType, Class<?> idType,
            List<String> implementedMethods) {
        return null;
    }

    /** The bean types the type's constructor and fields need. */
    default List<? extends Class<?>> getBeanDependencies(Class<?> type) {
        return Collections.emptyList();
    }

    default ControllerRequestMapping getSpringBootControllerRequestMapping(Method method) {
        return null;
    }

    /** One entry per parameter of the method, in order. */
    default List<ControllerMethodParam> getControllerMethodParameterNamesAndDefaultValues(Method method) {
        return Collections.emptyList();
    }

    /** Null when the type is not a persistent entity. */
    default PersistentEntity getSpringEntityInfo(Class<?> type) {
        return null;
    }

    default boolean isRequiredControllerParameter(Class<?> type, Annotation[] annotations) {
        return false;
    }
}
