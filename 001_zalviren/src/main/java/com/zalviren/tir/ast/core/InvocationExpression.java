/*
 * Shared base for every call node. It puts the receiver, or null, ahead of the arguments in one
 * operand list, derives the node type from the executable, and keys nodes by executable.
 * Subclasses only choose the kind and whether a receiver is passed.
 */
package com.zalviren.tir.ast.core;

import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.List;

/** A call of a method or constructor: slot 0 holds the receiver (null when there is none). */
public abstract class InvocationExpression extends TirExpression {
    private final ExecutableInstance executable;

    protected InvocationExpression(final ExecutableInstance executable, final TirExpression receiver,
                                   final List<? extends TirExpression> arguments) {
        // A constructor yields its declaring type and anything else yields its return type; for
        // example, a call of String's length method gives int.
        super(executable.isConstructor() ? executable.getDeclaringType() : executable.getReturnType(),
                withReceiver(receiver, arguments));
        this.executable = executable;
    }

    private static List<TirExpression> withReceiver(final TirExpression receiver,
                                                    final List<? extends TirExpression> arguments) {
        // A fresh list with the receiver first, even when it is null, so argument i always sits at
        // slot i+1 for static and instance calls alike.
        final List<TirExpression> all = new ArrayList<>();
        all.add(receiver);
        all.addAll(arguments);
        return all;
    }

    @Override
    public ExecutableInstance getExecutable() {
        return executable;
    }

    public List<TirExpression> getArguments() {
        // Skips slot 0; a call without arguments gives an empty list.
        return operandsFrom(1);
    }

    /**
     * For a constructor this can differ from getType, which gives the declaring type.
     */
    public ResolvedType getReturnType() {
        return executable.getReturnType();
    }

    public ResolvedType getOwnerType() {
        return executable.getDeclaringType();
    }

    public boolean hasReceiver() {
        return operand(0) != null;
    }

    /** The receiver of an instance call, else null. */
    public TirExpression getReceiver() {
        return operand(0);
    }

    @Override
    protected Object keyData() {
        // Only the executable is added here, because the receiver and arguments already enter the
        // key through the operand list in getKey.
        return executable;
    }
}
