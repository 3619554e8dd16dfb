package com.zalviren.tir.ast.core.mocking;

import com.zalviren.tir.ast.core.TirExpression;

/** Returns a value (null when the value is null). */
public class ReturnAction extends MockAction {
    public final TirExpression value;

    public ReturnAction(final TirExpression value) {
        this.value = value;
    }
}
