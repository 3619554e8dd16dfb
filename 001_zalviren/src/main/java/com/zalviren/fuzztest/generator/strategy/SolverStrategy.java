/*
 * Suggests argument values for a method, first by building a direct call when the method is static
 * and then by running the method through the harness while a recorder captures expressions. When a
 * Spring context is given, the recorder is the Spring autowiring backend; otherwise it is a plain
 * recorder. A recorded run becomes a single rank-0 suggestion built from the recorder's test case.
 * The lazy path only tries MethodCallFactory.tryCreate and never runs the method.
 */
package com.zalviren.fuzztest.generator.strategy;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.sandboxing.SafeTimedExecutor;
import com.zalviren.fuzztest.errors.SafeCalls;
import com.zalviren.fuzztest.suggestion.GenerationContext;
import com.zalviren.fuzztest.suggestion.LazyCandidate;
import com.zalviren.fuzztest.suggestion.Suggester;
import com.zalviren.fuzztest.suggestion.Suggestion;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.invoke.MethodCallFactory;
import com.zalviren.fuzztest.generator.Harness;
import com.zalviren.fuzztest.reflective.TirRecorder;
import com.zalviren.fuzztest.spring.SpringAutowireBackend;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import org.slf4j.Logger;

public class SolverStrategy implements Suggester {
  private final Logger log = LogFactory.getLogger(SolverStrategy.class);
  private ExpressionBuilder indexer;
  private Harness<TirExpression> harness;
  private long timeoutMs;
  private TargetSuggester delegate;
  private SpringContext springContext;

  public SolverStrategy(
      ExpressionBuilder indexer,
      Harness<TirExpression> harness,
      long timeoutMs,
      SpringContext springContext,
      TargetSuggester delegate) {
    this.indexer = indexer;
    this.harness = harness;
    this.timeoutMs = timeoutMs;
    this.springContext = springContext;
    this.delegate = delegate;
  }

  @Override
  public final List<Suggestion> suggest(ExecutableInstance method, GenerationContext context) {
    // Only static methods try the direct call first; non-static methods, and static ones for which
    // tryCreateWithResult is empty, fall through to recording.
    if (method.isStatic()) {
      Optional<ExpressionArgument> result =
          MethodCallFactory.tryCreateWithResult(delegate, indexer, method, context);
      if (result.isPresent()) {
        return Collections.singletonList(new Suggestion(result.get(),0, this));
      }
    }
    // Each call gets a fresh recorder with an empty set and list, so nothing recorded carries over
    // between suggestions.
    TirRecorder recorder =
        springContext != null
            ? new SpringAutowireBackend(
                new TreeSet<>(), new ArrayList<>(), indexer.getContext(), springContext)
            : new TirRecorder(
                new TreeSet<>(), new ArrayList<>(), indexer.getContext());
    // timeoutMs is passed to SafeTimedExecutor as the time limit for the run, with
    // SafeCalls::callOrDefault and a null default; the lambda's own result is discarded.
    SafeTimedExecutor.run(
        timeoutMs,
        () -> {
          Harness.Call callable = harness.buildInvoker(method.getExecutable(), recorder);
          try {
            // prepare must run before the invoker is called; an exception from either is caught so
            // the recorder's state is still checked afterwards.
            method.prepare();
            callable.call();
          } catch (Exception e) {
            e.getMessage();
            e.getMessage();
          }
          return null;
        },
        SafeCalls::callOrDefault,
        null);
    // Only when the recorder's hasMut() is true is a test case built; otherwise the method yields
    // no suggestions.
    if (recorder.hasMut()) {
      TestCase result = recorder.build(method);
      return Collections.singletonList(
          new Suggestion(new ExpressionArgument(result.getStatements(), result.getTarget()),0, this));
    }
    return Collections.emptyList();
  }

  @Override
  public final List<LazyCandidate> suggestLazy(ExecutableInstance method, GenerationContext context) {
    return MethodCallFactory.tryCreate(delegate, indexer, method, context)
        .map(e -> Collections.singletonList(new LazyCandidate(e, 0, this)))
        .orElse(Collections.emptyList());
  }
}
