/*
 * Records an autowired field for a type while a test is built, but only when the Spring object
 * constructor can build that type. createPlaceholder probes Spring with the type. On success it
 * records a null value, adds an AUTOWIRED input to the inherited inputs and appends an assignment
 * of that null to the input. newInstance sends every instantiation down this path.
 */
package com.zalviren.fuzztest.spring;

import com.zalviren.combiner.naming.NameUtils;
import com.zalviren.cover.common.AnnotationKind;
import com.zalviren.fuzztest.reflective.TirRecorder;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TirConfig;
import com.zalviren.tir.TirInput;
import com.zalviren.tir.ast.NullValue;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.types.ExpressionContext;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/** Records an autowired field for every type that Spring is able to construct. */
public class SpringAutowireBackend extends TirRecorder {

  private final SpringContext springProvider;

  public SpringAutowireBackend(
      SortedSet<TirInput> inputs,
      List<TirConfig> configs,
      ExpressionContext ctx,
      SpringContext springProvider) {
    super(inputs, configs, ctx);

    assert springProvider != null;
    this.springProvider = springProvider;
  }

  @Override
  public final TirExpression createPlaceholder(ResolvedType type) {
    try {
      // The built object serves only as a probe and is not kept; a null result also returns null,
      // so no field is generated.
      Object instantiatedObject =
          springProvider.getObjectConstructor().constructUsingSpring(type.toClass());
      if (instantiatedObject == null) {
        return null;
      }
    } catch (Exception ex) {
      // Spring has not understood this type, so we avoid generating a field.
      return null;
    }

    TirExpression nullValue = recordUnique(new NullValue(), values);

    String fieldName = NameUtils.toFieldName(type.getSimpleName());
    TirInput input =
        new TirInput(
            type,
            fieldName,
            Collections.singletonList(new TirConfig(AnnotationKind.AUTOWIRED)));
    inputs.add(input);
    // The result is the expression append gives for the assignment, not the probed object.
    return append(ExpressionBuilder.assign(input, nullValue), values);
  }

  @Override
  public final Object newInstance(ResolvedType type) {
    return createPlaceholder(type);
  }
}
