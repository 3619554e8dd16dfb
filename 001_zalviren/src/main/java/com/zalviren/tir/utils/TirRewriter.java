package com.zalviren.tir.utils;

import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ExpressionVisitor;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirException;
import com.zalviren.tir.ast.core.TirExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Rebuilds a test statement by statement through a visitor. */
public final class TirRewriter {
    private TirRewriter() {
    }

    /**
     * Turns each statement into its rewritten version. By default a statement is copied (same step)
     * with its operands replaced by their rewritten versions; a visit may build other nodes instead.
     */
    public abstract static class Visitor extends ExpressionVisitor<Object> {
        private final Map<TirExpression, TirExpression> rewritten = new IdentityHashMap<>();
        private final List<TirExpression> statements = new ArrayList<>();
        private final Set<TirExpression> added = Collections.newSetFromMap(new IdentityHashMap<>());
        private ExpressionBuilder builder;

        @Override
        protected Object visitOther(final TirExpression node) {
            return node.copy(rewritten);
        }

        /** Visits {@code e} and adds the result to the new test (after the nodes it was built from). */
        public TirExpression rewrite(final TirExpression e) {
            final TirExpression result = (TirExpression) e.accept(this);
            if (added.add(result)) {
                statements.add(result);
            }
            return result;
        }

        /** The rewritten version of an earlier statement; any other node as it is. */
        public TirExpression transform(final TirExpression e) {
            return e == null ? null : rewritten.getOrDefault(e, e);
        }

        public List<TirExpression> transformAll(final List<TirExpression> expressions) {
            return expressions.stream().map(this::transform).collect(Collectors.toList());
        }

        /** The builder of the test being rewritten. */
        public ExpressionBuilder builder() {
            return builder;
        }
    }

    /**
     * A new test of the rewritten statements, in order, with the same inputs, annotations and
     * executable; the act call is the rewritten act call.
     *
     * @throws TirException when the act call is not rewritten into a call
     */
    public static TestCase rewrite(final TestCase test, final Visitor visitor) {
        visitor.builder = test.getBuilder();
        visitor.rewritten.clear();
        visitor.statements.clear();
        visitor.added.clear();
        for (final TirExpression e : test.getStatements()) {
            visitor.rewritten.put(e, visitor.rewrite(e));
        }
        return test.getBuilder().build(visitor.statements, visitor.transform(test.getTarget()), test.getInputs(),
                test.getConfigs(), test.getExecutable());
    }
}
