/*
 * Holds the expression a mocked call throws; MockSetupExpression adds it to its operands.
 */
package com.zalviren.tir.ast.core.mocking;

import com.zalviren.tir.ast.core.TirExpression;

/** Throws an exception value. */
public class ThrowAction extends MockAction {
    public final TirExpression value;

    public ThrowAction(final TirExpression value) {
        this.value = value;
    }
}
