package com.zalviren.fuzztest.assertions;

import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Default planning policy with fixed limits for depth, branches, budget and
 * explored methods of the same type.
 */
public final class DefaultPolicy implements Planner {

  private final int maxDepth;
  private final int maxBranches;
  private final int budget;
  private final int maxSameName;

  private final HashSet<TirExpression> chosen;

  private DefaultPolicy(int maxDepth, int maxBranches, int budget,
      int maxSameName) {
    this.maxDepth = maxDepth;
    this.maxBranches = maxBranches;
    this.budget = budget;
    this.maxSameName = maxSameName;
    this.chosen = new HashSet<>();
  }

  public static DefaultPolicy defaults() {
    // With these values, snapshots up to depth 9 are explored.
    return new DefaultPolicy(/*maxDepth*/10, /*maxBranches*/50, /*budget*/10,
        /*maxSameName*/5);
  }

  @Override
  public void addTarget(Target target) {
    // Ignored.
  }

  @Override
  public void setMode(InputKind mode) {
    // Ignored.
  }

  @Override
  public boolean isRelevant(Method method, Snapshot snapshot, Target target) {
    // Throwable.getStackTrace is never explored.
    if (method.getDeclaringClass().getName().equals("java.lang.Throwable")
        && method.getName().equals("getStackTrace")) {
      return false;
    }
    // Exploration stops after more than maxBranches calls, or when the next level would pass
    // maxDepth.
    if (target.getPosition() > maxBranches || snapshot.getDepth() + 1 > maxDepth) {
      // Don't explore too far away, or too much.
      return false;
    }
    return true;
  }

  @Override
  public void recordAccess(TirExpression expr, Snapshot snapshot, Target target) {
    chosen.add(expr);
  }

  @Override
  public Set<TirExpression> expand(Target target, Set<TirExpression> failed) {
    // Works on a copy so the recorded expressions are kept; returns those not in failed.
    HashSet<TirExpression> result = new HashSet<>(chosen);
    result.removeAll(failed);
    return result;
  }

  @Override
  public int score(Snapshot snapshot) {
    // Budget shrinks with depth but never drops below 1: depth 0 or 1 gives 10, depth 3 gives 3,
    // depth 20 gives 1.
    return Math.max(1, budget / Math.max(1, snapshot.getDepth()));
  }

  @Override
  public boolean matches(ResolvedType ty, Target target) {
    // A type is rejected once the index lists more than maxSameName entries under its class name.
    if (target.getIndexer().lookup(ty.toClass().getName()).size() > maxSameName) {
      // Too many entries for this type are known to the index.
      return false;
    }
    return true;
  }

  @Override
  public int compare(Snapshot o1, Snapshot o2) {
    // Shallower snapshots order first.
    if (o1.getDepth() < o2.getDepth()) {
      return -1;
    }
    if (o1.getDepth() > o2.getDepth()) {
      return 1;
    }
    return 0;
  }
}
