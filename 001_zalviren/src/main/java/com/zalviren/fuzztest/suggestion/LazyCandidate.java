/*
 * Holds a function that builds an expression argument from a receiver expression, with a rank and
 * the producing Suggester, so the argument can be created later against a real expression.
 * Display, equivalence and hashing resolve the factory against a placeholder expression instead.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

import java.util.function.Function;

public final class LazyCandidate implements Comparable {
    public final Function<TirExpression, ExpressionArgument> factory;
    public final int rank;
    private final Suggester source;

    public LazyCandidate(
        final Function<TirExpression, ExpressionArgument> factory,
        final int rank,
        final Suggester source
    ) {
        this.factory = factory;
        this.rank = rank;
        this.source = source;
    }

    @Override
    public final String toString() {
        return this.resolve().toString() + " by " + source.getClass().getSimpleName();
    }

    /**
     * Named sameAs rather than equals, so collections and distinct() still compare by identity.
     * Each side is resolved anew and compared with isEquivalent.
     */
    public final boolean sameAs(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        final LazyCandidate that = (LazyCandidate) other;
        return this.resolve().isEquivalent(that.resolve());
    }

    public final int hashKey() { return this.resolve().hashValue(); }

    /**
     * Calls the factory afresh each time with a default-typed string constant holding null, so
     * every toString, sameAs or hashKey builds a new argument.
     */
    private ExpressionArgument resolve() {
        return this.factory.apply(new StringConstant(ResolvedType.DEFAULT ,null));
    }

    @Override
    public final int compareTo(Object o) {
        return Integer.compare(this.rank, ((LazyCandidate) o).rank);
    }
}
