/*
 * Static counterpart of the agent instance command. With no receiver, slot 0 holds null and
 * hasReceiver is false. The node's type follows InvocationExpression's rule: the return type, or
 * the declaring type for a constructor.
 */
package com.zalviren.tir.ast.commands;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.List;

/** A static call through the Java agent; only read from files, not run. */
public class JavaAgentStaticCommand extends InvocationExpression {
    public JavaAgentStaticCommand(final ExecutableInstance executable, final List<? extends TirExpression> arguments) {
        super(executable, null, arguments);
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.agentStaticCommand;
    }
}
