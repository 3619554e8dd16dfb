/*
 * Offers one candidate for a concrete, non-JDK class by asking a new SpringAutowireBackend for a
 * placeholder expression of the requested type. Arrays, primitives, interfaces, abstract types and
 * names starting with "java." get no candidates. When the placeholder is a DependentExpression,
 * its owner and the placeholder are packed into one argument and returned with the configured
 * depth. Any other result gives an empty list.
 */
package com.zalviren.fuzztest.d.constructors;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.spring.SpringAutowireBackend;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.objects.DependentExpression;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Suggests instances of non-JDK types using the expression built by
 * {@link SpringAutowireBackend}.
 */
public class ConstructorCandidates implements TargetSuggester {

  private final int maxDepth;
  private final ExpressionBuilder builder;

  private final SpringContext springContext;

  public ConstructorCandidates(
      ExpressionBuilder builder, SpringContext springContext, int maxDepth) {
    LogFactory.getLogger(ConstructorCandidates.class);
    this.builder = builder;
    this.springContext = springContext;
    this.maxDepth = maxDepth;
  }

  @Override
  public final List<TargetCandidate> suggest(ResolvedType targetType, TargetInfo targetInfo) {
    if (targetType.isArray()
        || targetType.isPrimitive()
        || targetType.isInterface()
        || targetType.isAbstract()
        || targetType.getName().startsWith("java.")) {
      // Ignore
      return Collections.emptyList();
    }
    // Each call builds its backend with its own empty set and list. Only the builder's context and
    // the Spring context come from this object.
    SpringAutowireBackend autowireBackend =
        new SpringAutowireBackend(
            new TreeSet<>(),
            new ArrayList<>(),
            builder.getContext(),
            springContext);

    TirExpression placeholder = autowireBackend.createPlaceholder(targetType);

    if (placeholder != null && placeholder instanceof DependentExpression) {
      TirExpression dependency = ((DependentExpression) placeholder).getOwner();
      // The owner comes first in the list and the placeholder second. The placeholder is also
      // passed on its own as the argument's result expression.
      ExpressionArgument argument = new ExpressionArgument(
          Arrays.asList(dependency, placeholder), placeholder);
      return Collections.singletonList(new TargetCandidate(argument, maxDepth, this));
    }

    return Collections.emptyList();
  }
}
