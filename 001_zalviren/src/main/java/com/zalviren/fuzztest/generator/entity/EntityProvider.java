/*
 * Builds a value for a type annotated with the isolated Entity or Embeddable annotation by calling
 * its no-argument constructor and then one setter call for each indexed setter that can be
 * resolved and filled. Setter arguments come from the nested suggester's lazy candidates, which
 * are applied to the constructed instance. The result is a single candidate whose statements start
 * with the constructor expression and whose target expression is that same instance. Any type
 * carrying neither annotation gets an empty list.
 */
package com.zalviren.fuzztest.generator.entity;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.suggestion.GenerationContext;
import com.zalviren.fuzztest.suggestion.LazyCandidate;
import com.zalviren.fuzztest.suggestion.Suggester;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.invoke.MethodCallFactory;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.index.ClassIndex;
import com.zalviren.index.MethodKeys;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EntityProvider implements TargetSuggester {
  static {
    // Set up logging for this class as soon as it is loaded.
    LogFactory.getLogger(EntityProvider.class);
  }

  private final ClassIndex indexer;
  private final IsolatedTypes isolatedTypes;
  private final ExpressionBuilder builder;
  private final Suggester generator;
  /**
   * Passed unchanged as the rank of the one candidate this provider returns.
   */
  private final int rank;

  public EntityProvider(
      ClassIndex indexer,
      IsolatedTypes isolatedTypes,
      ExpressionBuilder builder,
      Suggester generator,
      int rank) {
    this.indexer = indexer;
    this.isolatedTypes = isolatedTypes;
    this.builder = builder;
    this.generator = generator;
    this.rank = rank;
  }

  @Override
  public final List<TargetCandidate> suggest(ResolvedType type, TargetInfo info) {
    // Each lookup yields null both when the isolated annotation type is absent and when the class
    // does not carry it, so only a class with at least one of the two annotations continues.
    if (isolatedTypes.Entity().map(type.toClass()::getAnnotation).orElse(null) == null
        && isolatedTypes.Embeddable().map(type.toClass()::getAnnotation).orElse(null) == null) {
      return Collections.emptyList();
    }
    // Keys identify the setter methods; each value becomes the name in that setter's generation
    // context.
    Map<MethodKeys, String> methods = indexer.getSetters(type.getName());
    // The "()V" descriptor selects the no-argument constructor, and the returned expression serves
    // as both the first statement and the final target.
    ReferenceExpression root = builder.newInstance(type.toClass(), "()V");
    List<TirExpression> statements = new ArrayList<>();
    statements.add(root);

    for (MethodKeys method : methods.keySet()) {
      String name = methods.get(method);
      // When tryResolve finds no method for this type the list stays empty and the setter is
      // skipped; otherwise the scope is the setter keyed to this type's name, and the depth and
      // type come from the incoming info.
      List<LazyCandidate> candidates =
          MethodCallFactory.tryResolve(builder.getContext(), type, method)
              .map(
                  e -> generator.suggestLazy(
                      e,
                      GenerationContext.builder(info.getDepth())
                          .withScope(method.forOwner(type.getName()))
                          .withName(name)
                          .withType(info.getType())
                          .build()))
              .orElse(Collections.emptyList());
      if (!candidates.isEmpty()) {
        // Only the first lazy candidate is used, and applying its factory to root makes the setter
        // call act on the constructed instance.
        statements.addAll(candidates.get(0).factory.apply(root).getStatements());
      }
    }

    ExpressionArgument argument = new ExpressionArgument(statements, root);
    return Collections.singletonList(new TargetCandidate(argument, rank, this));
  }
}
