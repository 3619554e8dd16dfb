/*
 * Adds mocked Spring bean inputs to a generated test case. injectMockBeans asks the harness's
 * Spring object constructor for the bean dependencies of the target's owner type. Each non-generic
 * dependency that the filter accepts becomes a test input tagged MOCK_BEAN. A null value and an
 * assignment for each MOCK_BEAN input then go at the head of the statement list, and the method
 * returns true when any dependency was left out. hasAnnotation checks a type for the KnownClass
 * marker annotation.
 */
package com.zalviren.fuzztest.spring;

import com.zalviren.combiner.naming.NameUtils;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.spring.FieldNameGenerator;
import com.zalviren.cover.common.AnnotationKind;
import com.zalviren.cover.spring.classes.KnownClass;
import com.zalviren.fuzztest.filter.FilterOptions;
import com.zalviren.fuzztest.filter.TargetFilter;
import com.zalviren.fuzztest.harness.HarnessBuilder;
import com.zalviren.reflection.Annotations;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirConfig;
import com.zalviren.tir.TirInput;
import com.zalviren.tir.ast.NullValue;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

/** Provides a means to augment unit tests by mocking Spring beans linked to the MUT file/class. */
public class MockBeanInjector {

  private static final Logger LOG = LogFactory.getLogger(MockBeanInjector.class);

  private MockBeanInjector() {}

  public static boolean injectMockBeans(
      HarnessBuilder harnessBuilder,
      ExpressionBuilder expressionBuilder,
      TestCase testCase,
      ExecutableInstance target,
      TargetFilter filter) {
    boolean skippedDependencies = false;
    // A new generator is made on each call, so any naming state it keeps is not shared between
    // calls.
    FieldNameGenerator fieldGen = new FieldNameGenerator();
    ResolvedType ownerType = testCase.getTarget().getOwnerType();
    FilterOptions filterOptions = FilterOptions.builder().setIncludeUnlisted(true).build();

    List<? extends Class<?>> beanDependencies =
        harnessBuilder.getSpringContext().getObjectConstructor().getBeanDependencies(ownerType.toClass());
    if (beanDependencies.isEmpty()) {
      target.getDescription();
    } else {
      target.getDescription();
    }
    for (Class<?> ctorParam : beanDependencies) {
      // A dependency with type parameters is skipped, and so is one the filter rejects; either
      // case sets the returned flag instead of failing.
      if (ctorParam.getTypeParameters().length != 0
          ||
          !filter.isEligibleClass(ResolvedType.of(ctorParam), filterOptions)) {
        skippedDependencies = true;
        ctorParam.getName();
      } else {
        String paramName = fieldGen.uniqueName(NameUtils.toFieldName(ctorParam.getSimpleName()));
        ctorParam.getName();

        TirInput input =
            new TirInput(
                ResolvedType.of(ctorParam),
                paramName,
                Collections.singletonList(new TirConfig(AnnotationKind.MOCK_BEAN)));
        testCase.getInputs().add(input);
      }
    }
    // Every input with the MOCK_BEAN config is handled here, including any that existed before
    // this call. Inputs are visited in reverse natural order and each pair is inserted at indices
    // 0 and 1, so the head ends up in natural order: for inputs a before b, b's pair goes in first
    // and a's pair then pushes it down, giving null, a = null, null, b = null.
    testCase.getInputs()
        .stream()
        .sorted(Comparator.reverseOrder())
        .filter(p -> p.hasConfig(AnnotationKind.MOCK_BEAN))
        .forEach(
            param -> {
              NullValue newMock = new NullValue();
              testCase.getStatements().add(0, newMock);
              testCase.getStatements().add(1, ExpressionBuilder.assign(param, newMock));
            });
    return skippedDependencies;
  }

  public static boolean hasAnnotation(ResolvedType type) {
    return Annotations.of(type)
        .stream()
        .anyMatch(annotation -> annotation.getTypeName().equals(KnownClass.MARKER_ANNOTATION.getClassName()));
  }
}
