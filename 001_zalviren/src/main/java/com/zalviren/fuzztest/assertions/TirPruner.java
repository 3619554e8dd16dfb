package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.CastExpression;
import com.zalviren.tir.ast.assign.AssignExpression;
import com.zalviren.tir.ast.assign.FieldAssignExpression;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.ReturnExpression;
import com.zalviren.tir.ast.core.SideEffectExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.effects.EffectExpression;
import com.zalviren.tir.ast.observers.FieldObserver;
import com.zalviren.tir.ast.observers.ValueObserver;
import com.zalviren.tir.ast.values.ValueDefinition;
import com.zalviren.tir.utils.DependencyGraph;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Prunes a test case by traversing the dependency edges from the target call and a set of root
 * expressions, removing every expression that is not reached.
 */
public class TirPruner {

  private static final Logger LOG = LogFactory.getLogger(TirPruner.class);

  /**
   * A shared empty set lets edge lookups for nodes with no entry skip a null check.
   */
  private static final Set<TirExpression> EMPTY = Collections.emptySet();

  /**
   * Prunes the given test case, keeping only the expressions reachable from the target call
   * and the root expressions.
   *
   * @param test the test case
   * @return a test case after removing unreachable statements
   */
  public static TestCase prune(TestCase test) {
    Map<TirExpression, Set<TirExpression>> reverse_edges = new HashMap<>();

    Map<TirExpression, Set<TirExpression>> forward_edges = new HashMap<>();

    // build fills both maps in place from the statements, so they must start empty.
    DependencyGraph.build(test.getStatements(), forward_edges, reverse_edges);

    return pruneUnused(test, forward_edges, reverse_edges);

  }

  /**
   * Filters out of the test case any statements that aren't reachable from the target call or
   * the root expressions.
   *
   * @param test the test case
   * @param forward_edges the edges that are always followed
   * @param reverse_edges the edges that are followed unless they lead to excluded expressions
   * @return a new test case instance after pruning
   */
  private static TestCase pruneUnused(TestCase test, Map<TirExpression, Set<TirExpression>> forward_edges,
                                      Map<TirExpression, Set<TirExpression>> reverse_edges) {

    ExpressionBuilder builder = test.getBuilder();

    // The expressions we need to keep.
    Set<TirExpression> reachable = new HashSet<>();

    // Collect the invocations from the target onwards
    int target_index = test.getStatements().indexOf(test.getTarget());
    // The target must be among the statements, because otherwise indexOf gives -1 and subList
    // throws. The sublist starts at the target, so the target itself is included.
    Set<TirExpression> after_target =
        test.getStatements()
            .subList(target_index, test.getStatements().size())
            .stream().filter(e -> e instanceof InvocationExpression)
            .collect(Collectors.toSet());

    // Start from the target and the root expressions
    for (TirExpression e : test.getStatements()) {
      // These are the roots: returns, observers, effects, side effects and the target. Every other
      // statement survives only if it is reached from one of them.
      if (e instanceof ReturnExpression
          || e instanceof ValueObserver
          || e instanceof EffectExpression
          || e instanceof FieldObserver
          || e instanceof SideEffectExpression
          || e == test.getTarget()) {
        markReachable(
            e, forward_edges, reverse_edges, reachable, after_target);
      }
    }

    // Now remove the unused expressions
    return builder.build(
        test
            .getStatements()
            .stream()
            .filter(reachable::contains)
            .collect(Collectors.toList()), test.getTarget(), test.getInputs(), test.getConfigs(),
            test.getExecutable());

  }

  /**
   * Marks the given expression as reachable and adds all other reachable expressions transitively.
   *
   * @param expression the expression marked as reachable
   * @param forward_edges the edges that are always followed
   * @param reverse_edges the edges that are followed unless they lead to excluded expressions
   * @param reachable the expressions marked as reachable
   * @param after_target the invocations from the target onwards
   */
  private static void markReachable(TirExpression expression,
                                    Map<TirExpression, Set<TirExpression>> forward_edges,
                                    Map<TirExpression, Set<TirExpression>> reverse_edges,
                                    Set<TirExpression> reachable,
                                    Set<TirExpression> after_target) {

    // add returns false for a node already seen, which ends recursion on cycles and repeat visits.
    // Recursion depth grows with the longest dependency chain.
    if (reachable.add(expression)) {
      for (TirExpression node : forward_edges.getOrDefault(expression, EMPTY)) {
        markReachable(node, forward_edges, reverse_edges, reachable, after_target);
      }
      for (TirExpression node : reverse_edges.getOrDefault(expression, EMPTY)) {
        // Definitions, assignments, field assignments and casts are never entered through a
        // reverse edge. They stay only when they are reached by a forward edge.
        if (node instanceof ValueDefinition
            || node instanceof AssignExpression
            || node instanceof FieldAssignExpression
            || node instanceof CastExpression) {
          continue;
        } else if (after_target.contains(node)) {
          // Invocations from the target onwards are not followed backwards.
          continue;
        } else {
          markReachable(node, forward_edges, reverse_edges, reachable, after_target);
        }
      }
    }

  }
}
