/*
 * Runs generated tests against real and mocked Spring beans. The constructor resets the object
 * constructor's mocks and activates a mock for each MOCK_BEAN input. It then builds every input
 * through Spring, storing each in beans under the input name and resetting the mocked ones. During
 * a run, nullOf hands out the shared sentinel, and readMember on that sentinel returns the stored
 * bean whose name matches the field. invoke sends Spring Boot web methods to a mock HTTP call and
 * falls back to plain reflection when that yields null.
 */
package com.zalviren.fuzztest.spring;

import com.zalviren.cover.sandboxing.ExecutionContext;
import com.zalviren.cover.sandboxing.TemporaryThreadDomain;
import com.zalviren.cover.common.AnnotationKind;
import com.zalviren.cover.spring.classes.KnownClass;
import com.zalviren.fuzztest.reflective.ReflectiveBackend;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.tir.TirInput;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import lombok.SneakyThrows;

/** Executes generated tests that use Spring features. */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SpringReflectiveBackend extends ReflectiveBackend {

  // Single marker returned by nullOf for every type; readMember spots it and serves the field
  // from beans by name instead of reading a real object.
  private static final Sentinel SENTINEL = new Sentinel();

  // The private constructor keeps instances to the single SENTINEL created in this class, so the
  // instanceof check in readMember only matches that marker.
  final static class Sentinel {
    private Sentinel() {}
  }

  // Keyed by input name; it is filled only in the constructor and read only by readMember.
  private final Map<String, Object> beans = new HashMap<>();
  private SpringContext springProvider;

  // Lombok's SneakyThrows lets checked exceptions thrown in the body propagate without a throws
  // clause.
  @SneakyThrows
  public SpringReflectiveBackend(
      SpringContext springProvider,
      boolean softNullChecks,
      SortedSet<TirInput> values,
      ExecutableInstance target,
      boolean runMocked) {
    super(true, runMocked, target);
    this.springProvider = springProvider;

    // This runs first, before any mock is activated for this run.
    springProvider.getObjectConstructor().resetMocks();

    SpringObjectConstructor objectConstructor = springProvider.getObjectConstructor();
    // Step 1: Create mocks and update the entire context, so it becomes easy when instantiating
    // classes via autowiring.
    for (TirInput value : values) {
      try (TemporaryThreadDomain ignore =
          ExecutionContext.switchToCodeUnderOurControl()) {
        if (value
            .getConfigs()
            .stream()
            .anyMatch(config -> config.getAnnotation().equals(AnnotationKind.MOCK_BEAN))) {
          // Activation happens inside the code-under-our-control domain, which the
          // try-with-resources closes at the end of each iteration.
          objectConstructor.activateMocks(value.getType().toClass());
        }
      }
    }

    // Construction starts only after every mock is active, so a bean built here can already
    // receive a mock for a type that appears later in values.
    for (TirInput value : values) {
      Object instance;
      if (value
          .getType()
          .toClass()
          .getName()
          .equals(KnownClass.MOCK_MVC.getClassName())) {

        // MockMvc is built for the class that declares the target, not for the input's own type.
        instance =
            objectConstructor.buildMockMvc(target.getDeclaringType().toClass());
      } else {
        instance = objectConstructor.constructUsingSpring(
            value.getType().toClass());
      }
      // Any input that Spring cannot supply stops construction of the whole backend.
      if (instance == null) {
        throw new IllegalArgumentException(
            "SpringReflectiveBackend: No bean for field declaration: " + value.toString());
      }
      beans.put(value.getName(), instance);
      if (value
          .getConfigs()
          .stream()
          .anyMatch(config -> config.getAnnotation().equals(AnnotationKind.MOCK_BEAN))) {
        try (TemporaryThreadDomain ignore =
            ExecutionContext.switchToCodeUnderOurControl()) {
          // Mockito's reset clears stubbing and recorded calls, including those made while beans
          // were built, so each mocked bean starts the test blank.
          mockito.reset(instance);
        }
      }
    }
  }

  @Override
  public final Object nullOf(ResolvedType type) {
    return SENTINEL;
  }

  @Override
  public final Object readMember(
      Object obj, ResolvedType type, String fieldName, ResolvedType fieldType) {
    // Any object other than the sentinel is read normally through the superclass.
    if (!(obj instanceof Sentinel)) {
      return super.readMember(obj, type, fieldName, fieldType);
    }

    Object value = beans.get(fieldName);
    // The field name must match an input name stored by the constructor; with assertions off, a
    // missing name returns null.
    assert value != null;
    return value;
  }

  @Override
  public final Object newInstance(ResolvedType type) {
    SpringObjectConstructor objectConstructor =
        springProvider.getObjectConstructor();

    // Unlike in the constructor, the result is returned unchecked, so it may be null.
    return objectConstructor.constructUsingSpring(type.toClass());
  }

  @Override
  public final Object invoke(
      ExecutableInstance executable,
      Object targetObj,
      List<Object> arguments,
      boolean recordArguments,
      boolean forceReflectionCall) {
    SpringObjectConstructor objectConstructor =
        springProvider.getObjectConstructor();

    // A null mock response falls through to the ordinary call, so in that case the web method is
    // still invoked on targetObj.
    if (objectConstructor.isSpringBootWebMethod(
        executable.getDeclaringType().toClass(), executable.getExecutable())) {
      Object result =
          objectConstructor.executeMockHttpResponse(
              executable.getDeclaringType().toClass(), executable.getExecutable(), arguments.toArray());

      if (result != null) {
        return result;
      }
    }

    return super.invoke(executable, targetObj, arguments, recordArguments, forceReflectionCall);
  }
}
