package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.hints.SystemPropertyExpander;
import com.zalviren.fuzztest.main.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.main.TirReplayer.ReplayException;
import com.zalviren.index.ClassIndex;
import com.zalviren.index.MethodKeys;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.utils.TirReducer;

import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Minimises the given test case.
 */
public class TirMinimizer {

  private static final Logger LOG = LogFactory.getLogger(TirMinimizer.class);

  private final SpringContext springContext;
  private final ClassIndex index;
  /**
   * Each replay of a reduction candidate gets at most one second.
   */
  private static final long TIMEOUT_MILLIS = Duration.ofSeconds(1).toMillis();

  /**
   * Create a minimizer
   */
  public TirMinimizer(SpringContext springContext, ClassIndex index) {
    this.springContext = springContext;
    this.index = index;
  }

  /**
   * Minimizes the given test case.
   *
   * @param test the test case
   * @return the minimized test case; an error is thrown when it has no observers
   *
   */
  @CallsUserCodeUnprotected
  public final TestCase minimize(final TestCase test) {

    final int size_before = test.getStatements().size();

    TestCase current = TirNormalizer.normalize(test);
    final int size_after_normalisation = current.getStatements().size();

    SystemPropertyExpander expander = SystemPropertyExpander.createDefault();
    Map<?, ?> expr_expanded = expander.expandAll(
        current.getContext(), current.getStatements());
    // expandAll maps each expression to its replacement. The target must be a key whose value is
    // an InvocationExpression, or the cast fails.
    current = current.withTarget((InvocationExpression) expr_expanded.get(current.getTarget()));
    final int size_after_expanding = current.getStatements().size();

    // Just prune the test case to the parts that affect the call itself.
    final TestCase pruned = TirPruner.prune(current);

    final int size_after_pruning = pruned.getStatements().size();
    // Reduce further, keeping only candidates that still replay successfully
    final TestCase minimized = TirReducer.reduce(
        pruned,
        callee -> index.keysFor(callee.owner).contains(new MethodKeys(callee.name, callee.descriptor)),
        candidate -> {

          // Any replay failure rejects the candidate, including a regenerated test that differs
          // from the input. Null stats means no counters are touched.
          try {
            TirReplayer.replay(candidate, null, springContext, TIMEOUT_MILLIS);
            return true;
          } catch (ReplayException | RuntimeException e) {
            return false;
            }
          });

    final int size_after_min = minimized.getStatements().size();

    // A test without observers asserts nothing, so it raises an error instead of being returned.
    if (minimized.getObservers().isEmpty()) {
      throw ErrorFactory.noMeaningfulAssertions();
    } else {
      return minimized;
    }

  }

}
