package com.zalviren.tir.utils;

import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.core.TirExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Clean-ups of recorded statement lists. */
public final class ExpressionLists {
    private ExpressionLists() {
    }

    /**
     * The statements in order, with each constant that repeats an earlier one (same key, e.g. the
     * class name a {@code Class.forName} records again, or an array index) dropped and its users
     * pointed at the earlier one. Placeholders are never merged: each stands for its own value.
     */
    public static List<TirExpression> prepare(final List<TirExpression> statements) {
        final Map<Object, TirExpression> constants = new HashMap<>();
        final Map<TirExpression, TirExpression> merged = new IdentityHashMap<>();
        final List<TirExpression> result = new ArrayList<>();
        for (final TirExpression e : statements) {
            final List<TirExpression> uses = new ArrayList<>(e.getOperands());
            uses.addAll(e.getDependencies());
            for (final TirExpression use : uses) {
                if (merged.containsKey(use)) {
                    e.replaceOperand(use, merged.get(use));
                }
            }
            if (e instanceof StringConstant && !((StringConstant) e).isPlaceholder()) {
                final TirExpression first = constants.putIfAbsent(e.getKey(), e);
                if (first != null) {
                    merged.put(e, first);
                    continue;
                }
            }
            result.add(e);
        }
        return result;
    }
}
