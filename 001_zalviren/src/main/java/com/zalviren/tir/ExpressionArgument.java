package com.zalviren.tir;

import com.zalviren.tir.ast.core.TirExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** A value to pass somewhere: the statements that compute it, in order, and the node holding it. */
public final class ExpressionArgument {
    private final List<TirExpression> statements;
    private final TirExpression expression;

    public ExpressionArgument(final List<? extends TirExpression> statements, final TirExpression expression) {
        this.statements = Collections.unmodifiableList(new ArrayList<>(statements));
        this.expression = expression;
    }

    /** A single statement that is also the value. */
    public static ExpressionArgument of(final TirExpression e) {
        return new ExpressionArgument(List.of(e), e);
    }

    /** These statements, then those of {@code f(value)}; the value is f's. */
    public ExpressionArgument bind(final Function<? super TirExpression, ExpressionArgument> f) {
        final ExpressionArgument next = f.apply(expression);
        final List<TirExpression> all = new ArrayList<>(statements);
        all.addAll(next.statements);
        return new ExpressionArgument(all, next.expression);
    }

    /** These statements, then {@code f(value)} as a new last statement and value. */
    public ExpressionArgument map(final Function<? super TirExpression, ? extends TirExpression> f) {
        final TirExpression next = f.apply(expression);
        final List<TirExpression> all = new ArrayList<>(statements);
        all.add(next);
        return new ExpressionArgument(all, next);
    }

    public List<TirExpression> getStatements() {
        return statements;
    }

    public TirExpression getExpression() {
        return expression;
    }

    public TirExpression firstStep() {
        return statements.get(0);
    }

    /**
     * The structure of the argument: each statement's key with its operands written as positions
     * among the statements, and the value's position.
     */
    List<Object> structure() {
        final Map<TirExpression, Integer> positions = new IdentityHashMap<>();
        final List<Object> result = new ArrayList<>();
        for (final TirExpression e : statements) {
            positions.put(e, positions.size());
            final List<Object> key = new ArrayList<>((List<?>) e.getKey());
            final List<?> operands = (List<?>) key.get(key.size() - 1);
            key.set(key.size() - 1, operands.stream()
                    .map(o -> positions.containsKey(o) ? (Object) ("#" + positions.get(o)) : o)
                    .collect(Collectors.toList()));
            result.add(key);
        }
        result.add(positions.get(expression));
        return result;
    }

    /** Same statements in structure (not identity) and the same value position. */
    public boolean isEquivalent(final ExpressionArgument other) {
        return structure().equals(other.structure());
    }

    /** A hash in step with {@link #isEquivalent}. */
    public int hashValue() {
        return structure().hashCode();
    }

    @Override
    public String toString() {
        return statements + " -> " + (expression == null ? null : expression.getStep());
    }
}
