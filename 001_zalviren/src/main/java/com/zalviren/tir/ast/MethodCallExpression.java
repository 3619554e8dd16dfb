/*
 * An instance call whose receiver fills slot 0, with the arguments following, so hasReceiver is
 * true unless a null receiver is passed. Its type is the method's return type, and its key is the
 * executable together with kind, type and operands.
 */
package com.zalviren.tir.ast;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.List;

/** An instance method call on a receiver. */
public class MethodCallExpression extends InvocationExpression {
    public MethodCallExpression(final ExecutableInstance executable, final TirExpression receiver, final List<? extends TirExpression> arguments) {
        super(executable, receiver, arguments);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.methodCall;
    }
}
