/*
 * Base for constant nodes: a ValueDefinition built with no operands, whose subclasses report
 * through isNull whether the constant is null.
 */
package com.zalviren.tir.ast;

import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.values.ValueDefinition;
import com.zalviren.tir.types.ResolvedType;

/** A constant value. */
public abstract class Literal extends TirExpression implements ValueDefinition {
    protected Literal(final ResolvedType type) {
        super(type);
    }

    public abstract boolean isNull();
}
