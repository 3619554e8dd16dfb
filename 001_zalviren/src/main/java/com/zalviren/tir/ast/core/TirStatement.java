/*
 * Base for nodes that yield no value: both constructors pass ResolvedType.VOID as the type and
 * forward the operands unchanged.
 */
package com.zalviren.tir.ast.core;

import com.zalviren.tir.types.ResolvedType;

import java.util.List;

/** A node without a value. */
public abstract class TirStatement extends TirExpression {
    protected TirStatement(final List<? extends TirExpression> operands) {
        super(ResolvedType.VOID, operands);
    }

    protected TirStatement(final TirExpression... operands) {
        super(ResolvedType.VOID, operands);
    }
}
