/*
 * A receiverless call: slot 0 stays null, and getOperands filters it out, so only the arguments
 * show as operands. The node's type is the executable's return type, or its declaring type when
 * the executable is a constructor.
 */
package com.zalviren.tir.ast;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.List;

/** A static method call (also a call known only by name, without a receiver). */
public class StaticCall extends InvocationExpression {
    public StaticCall(final ExecutableInstance executable, final List<? extends TirExpression> arguments) {
        super(executable, null, arguments);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.staticCall;
    }
}
