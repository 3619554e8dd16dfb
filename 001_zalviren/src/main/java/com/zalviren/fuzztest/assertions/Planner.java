/*
 * Declares a strategy for choosing recorded values and accesses for invocation targets. Targets
 * are registered through addTarget and an InputKind mode is set through setMode. The planner then
 * judges whether a method seen on a snapshot is relevant to a target, records accesses, expands a
 * set of expressions and scores snapshots. As a Comparator it also orders snapshots. Target
 * bundles an invocation with its accesses, a position and a class index. Snapshot values link
 * through getParent and carry depth values.
 */
package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Set;

/**
 * Decides which recorded values and accesses are relevant for a target, and orders snapshots.
 */
public interface Planner extends Comparator<Planner.Snapshot> {
  enum InputKind {
    FOR_RETURN_VALUE,
    FOR_ARGUMENT,
    FOR_THIS
  }

  abstract class Target {

    public abstract InvocationExpression getTarget();
    public abstract Set<Access> getAccesses();
    public abstract int getPosition();
    public abstract ClassIndex getIndexer();

    /**
     * Wraps a value so that it is compared and hashed by identity.
     */
    public static final class IdentityKey {
      private final Object value;

      IdentityKey(Object value) {
        this.value = value;
      }

      final Object getValue() {
        return value;
      }

      @Override
      public final boolean equals(Object obj) {
        // Two keys are equal only when they wrap the very same reference, so distinct objects that
        // are equal by value stay apart. A null value equals only another null value.
        if (!(obj instanceof IdentityKey)) {
          return false;
        } else if (value == ((IdentityKey) obj).value) {
          return true;
        }
        return false;
      }

      @Override
      public final int hashCode() {
        // This agrees with equals because it uses the identity hash, which is 0 for a null value.
        return System.identityHashCode(value);
      }
    }

    public static final class Placement {

      /**
       * The public constructor always starts visits at 0.
       */
      public Placement(TirExpression node, int startIndex, int endIndex) {
        this(node, startIndex, endIndex, 0);
      }

      private Placement(TirExpression node, int startIndex, int endIndex, int visits) {
        this.node = node;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.visits = visits;
      }

      public final TirExpression node;
      public final int startIndex;
      public final int endIndex;
      /**
       * This is the only mutable field, so callers can count visits on a placement that is
       * otherwise fixed.
       */
      public int visits;
    }
  }


  abstract class Snapshot {
    public abstract Object getValue();
    public abstract ResolvedType getReturnType();
    public abstract TirExpression getNode();
    public abstract Set<Access> getAccesses();
    public abstract Snapshot getParent();
    public abstract int getDepth();
    public abstract int getContainerDepth();

  }

  void addTarget(Target target);
  void setMode(InputKind mode);
  boolean isRelevant(Method method, Snapshot snapshot, Target target);
  void recordAccess(TirExpression expr, Snapshot snapshot, Target target);
  Set<TirExpression> expand(Target target, Set<TirExpression> failed);
  int score(Snapshot snapshot);

  boolean matches(ResolvedType type, Target target);
}
