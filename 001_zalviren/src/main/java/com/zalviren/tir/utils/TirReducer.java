package com.zalviren.tir.utils;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.List;
import java.util.function.Predicate;

/** Delta reduction of a test against an oracle. */
public final class TirReducer {
    private TirReducer() {
    }

    /** A called method or constructor ({@code <init>}): its declaring class (dotted), name and descriptor. */
    public static final class Callee {
        public final String owner;
        public final String name;
        public final String descriptor;

        Callee(final ExecutableInstance executable) {
            this.owner = executable.getExecutable() == null ? executable.getDeclaringType().getName()
                    : executable.getExecutable().getDeclaringClass().getName();
            this.name = executable.getName();
            this.descriptor = executable.getDescriptor();
        }
    }

    /**
     * Removes statements one at a time, last first, for as long as {@code accepts} takes the smaller
     * test; each candidate is a copy. Only a statement no other one uses is tried, and never the act
     * call, an assertion, or a call whose callee {@code keep} holds for.
     *
     * @return the smallest accepted test ({@code test} itself when nothing could go)
     */
    public static TestCase reduce(final TestCase test, final Predicate<Callee> keep,
                                  final Predicate<TestCase> accepts) {
        TestCase current = test;
        boolean removed = true;
        while (removed) {
            removed = false;
            for (int i = current.getStatements().size() - 1; i >= 0; i--) {
                if (!removable(current, current.getStatements().get(i), keep)) {
                    continue;
                }
                final TestCase candidate = current.copy();
                candidate.getStatements().remove(i);
                if (accepts.test(candidate)) {
                    current = candidate;
                    removed = true;
                }
            }
        }
        return current;
    }

    private static boolean removable(final TestCase test, final TirExpression e, final Predicate<Callee> keep) {
        if (e == test.getTarget() || e.getKind().isAssert()
                || e instanceof InvocationExpression && keep.test(new Callee(e.getExecutable()))) {
            return false;
        }
        final List<TirExpression> statements = test.getStatements();
        return statements.stream().noneMatch(s -> s.getOperands().contains(e) || s.getDependencies().contains(e));
    }
}
