package com.zalviren.common;

import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.cover.common.tuple.Triple;
import com.zalviren.mutation.Mutant;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Finding statements of a test by their step, and structural equality of test contents. */
public final class Equality {
    private Equality() {
    }

    /**
     * The statement of {@code test} with this step, and its position. Steps survive
     * {@link TestCase#copy()}, so a step taken from one test finds its counterpart in a copy.
     */
    public static Optional<Pair<TirExpression, Integer>> findStep(final TestCase test, final TirExpression.Step step) {
        final List<TirExpression> statements = test.getStatements();
        for (int i = 0; i < statements.size(); i++) {
            if (statements.get(i).getStep().equals(step)) {
                return Optional.of(Pair.of(statements.get(i), i));
            }
        }
        return Optional.empty();
    }

    /**
     * Where {@code expression} is first passed as an argument in {@code test}: the called method
     * (as a Mutant), the parameter's name (null when the class file has none) and its declared type.
     * All three are null when no call takes it as an argument.
     */
    public static Triple<Mutant, String, ResolvedType> findUsage(final TirExpression expression, final TestCase test) {
        for (final TirExpression statement : test.getStatements()) {
            if (!(statement instanceof InvocationExpression)) {
                continue;
            }
            final List<TirExpression> arguments = ((InvocationExpression) statement).getArguments();
            for (int i = 0; i < arguments.size(); i++) {
                if (arguments.get(i) == expression) {
                    final ExecutableInstance called = statement.getExecutable();
                    final List<String> names = called.getParameterNames();
                    return Triple.of(
                            new Mutant(called.getDeclaringType().getName(), called.getName(), called.getDescriptor()),
                            names == null || names.size() <= i ? null : names.get(i),
                            called.getParameterTypes()[i]);
                }
            }
        }
        return Triple.of(null, null, null);
    }

    /** Deep equality: lists and arrays element by element, anything else by {@code equals}. */
    public static boolean equal(final Object a, final Object b) {
        if (a instanceof List && b instanceof List) {
            final List<?> left = (List<?>) a;
            final List<?> right = (List<?>) b;
            if (left.size() != right.size()) {
                return false;
            }
            for (int i = 0; i < left.size(); i++) {
                if (!equal(left.get(i), right.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a != null && b != null && a.getClass().isArray() && b.getClass().isArray()) {
            final int length = Array.getLength(a);
            if (length != Array.getLength(b)) {
                return false;
            }
            for (int i = 0; i < length; i++) {
                if (!equal(Array.get(a, i), Array.get(b, i))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }

    /** A hash in step with {@link #equal}. */
    public static int hash(final Object o) {
        if (o instanceof List) {
            int hash = 1;
            for (final Object element : (List<?>) o) {
                hash = 31 * hash + hash(element);
            }
            return hash;
        }
        if (o != null && o.getClass().isArray()) {
            int hash = 1;
            for (int i = 0; i < Array.getLength(o); i++) {
                hash = 31 * hash + hash(Array.get(o, i));
            }
            return hash;
        }
        return Objects.hashCode(o);
    }
}
