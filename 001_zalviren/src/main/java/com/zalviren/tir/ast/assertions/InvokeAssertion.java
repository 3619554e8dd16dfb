/*
 * An observer call built like a method call, with the receiver in slot 0 and the arguments after
 * it, and the method's return type as its type. It implements FieldObserver.
 * ExpressionKind.isAssert does not count its kind, invokeAssertion, so code filtering on isAssert
 * skips it.
 */
package com.zalviren.tir.ast.assertions;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.observers.FieldObserver;
import com.zalviren.tir.types.ExecutableInstance;
import java.util.List;

/** A call made after the act call to observe state; its value is kept for later assertions. */
public class InvokeAssertion extends InvocationExpression implements FieldObserver {
    public InvokeAssertion(final ExecutableInstance executable, final TirExpression receiver,
                           final List<? extends TirExpression> arguments) {
        super(executable, receiver, arguments);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.invokeAssertion;
    }
}
