package com.zalviren.tir.utils;

import com.zalviren.tir.ast.core.TirExpression;

import java.util.List;

/** Queries on single nodes. */
public final class ExpressionUtils {
    private ExpressionUtils() {
    }

    /** The direct operands, in evaluation order. */
    public static List<TirExpression> subExpressions(final TirExpression e) {
        return e.getOperands();
    }
}
