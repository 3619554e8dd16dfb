/*
 * Base for TirVisitor implementations that care about only a few node kinds. Every visit overload
 * in it forwards its node unchanged to the abstract visitOther, so a subclass overrides the kinds
 * it treats specially and handles all others in one place. The class holds no state. The result
 * type R is whatever the subclass returns, the same for overridden and default visits.
 */
package com.zalviren.tir;

import com.zalviren.tir.ast.CastExpression;
import com.zalviren.tir.ast.ConstructorCallExpression;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.NullValue;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.StaticCall;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.arrays.ArrayExpression;
import com.zalviren.tir.ast.arrays.ArrayLength;
import com.zalviren.tir.ast.arrays.ArrayLoad;
import com.zalviren.tir.ast.arrays.ArrayStore;
import com.zalviren.tir.ast.arrays.NewEmptyArray;
import com.zalviren.tir.ast.assertions.ArrayAssertion;
import com.zalviren.tir.ast.assertions.AssertEquals;
import com.zalviren.tir.ast.assertions.AssertInstanceOf;
import com.zalviren.tir.ast.assertions.AssertSame;
import com.zalviren.tir.ast.assertions.ExceptionAssertion;
import com.zalviren.tir.ast.assertions.InvokeAssertion;
import com.zalviren.tir.ast.commands.JavaAgentInstanceCommand;
import com.zalviren.tir.ast.commands.JavaAgentStaticCommand;
import com.zalviren.tir.ast.commands.StrictInstanceCommand;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.fields.FieldAccess;
import com.zalviren.tir.ast.fields.FieldWrite;
import com.zalviren.tir.ast.fields.StaticFieldLoad;
import com.zalviren.tir.ast.fields.StaticFieldStore;
import com.zalviren.tir.ast.mocks.CreateMockAddress;
import com.zalviren.tir.ast.mocks.InjectedField;
import com.zalviren.tir.ast.mocks.MockExpression;
import com.zalviren.tir.ast.mocks.MockSetupExpression;
import com.zalviren.tir.ast.mocks.UnabstractedInstance;
import com.zalviren.tir.ast.mocks.UnabstractedNull;

/** A visitor whose visits all go to {@link #visitOther} unless overridden. */
public abstract class ExpressionVisitor<R> implements TirVisitor<R> {
    /**
     * Takes no arguments and does nothing; subclasses add any state they need.
     */
    public ExpressionVisitor() {
    }

    /**
     * The single fallback: it receives every node whose visit overload is not overridden, typed
     * only as TirExpression. A subclass that must tell such nodes apart has to inspect them here
     * itself.
     */
    protected abstract R visitOther(TirExpression node);

    /**
     * All the assertion nodes default to visitOther, including the one that
     * ExpressionBuilder.assertArrayEquals builds.
     */
    @Override
    public R visit(final ArrayAssertion node) {
        return visitOther(node);
    }

    @Override
    public R visit(final ArrayExpression node) {
        return visitOther(node);
    }

    @Override
    public R visit(final ArrayLength node) {
        return visitOther(node);
    }

    @Override
    public R visit(final ArrayLoad node) {
        return visitOther(node);
    }

    @Override
    public R visit(final ArrayStore node) {
        return visitOther(node);
    }

    @Override
    public R visit(final AssertEquals node) {
        return visitOther(node);
    }

    @Override
    public R visit(final AssertInstanceOf node) {
        return visitOther(node);
    }

    @Override
    public R visit(final AssertSame node) {
        return visitOther(node);
    }

    @Override
    public R visit(final CastExpression node) {
        return visitOther(node);
    }

    /**
     * ExpressionBuilder builds this kind only through reflectiveConstruction, while newInstance
     * and call on a constructor build ReferenceExpression. A visitor for constructor calls must
     * override both overloads.
     */
    @Override
    public R visit(final ConstructorCallExpression node) {
        return visitOther(node);
    }

    @Override
    public R visit(final CreateMockAddress node) {
        return visitOther(node);
    }

    @Override
    public R visit(final ExceptionAssertion node) {
        return visitOther(node);
    }

    @Override
    public R visit(final FieldAccess node) {
        return visitOther(node);
    }

    @Override
    public R visit(final FieldWrite node) {
        return visitOther(node);
    }

    @Override
    public R visit(final InjectedField node) {
        return visitOther(node);
    }

    @Override
    public R visit(final InvokeAssertion node) {
        return visitOther(node);
    }

    @Override
    public R visit(final JavaAgentInstanceCommand node) {
        return visitOther(node);
    }

    @Override
    public R visit(final JavaAgentStaticCommand node) {
        return visitOther(node);
    }

    /**
     * ExpressionBuilder.call yields a MethodCallExpression, a StaticCall or a ReferenceExpression
     * depending on the executable and receiver. Overriding only this overload leaves static calls,
     * and instance methods passed with a null receiver, in visitOther.
     */
    @Override
    public R visit(final MethodCallExpression node) {
        return visitOther(node);
    }

    @Override
    public R visit(final MockExpression node) {
        return visitOther(node);
    }

    @Override
    public R visit(final MockSetupExpression node) {
        return visitOther(node);
    }

    @Override
    public R visit(final NewEmptyArray node) {
        return visitOther(node);
    }

    @Override
    public R visit(final NullValue node) {
        return visitOther(node);
    }

    @Override
    public R visit(final ReferenceExpression node) {
        return visitOther(node);
    }

    @Override
    public R visit(final StaticCall node) {
        return visitOther(node);
    }

    @Override
    public R visit(final StaticFieldLoad node) {
        return visitOther(node);
    }

    @Override
    public R visit(final StaticFieldStore node) {
        return visitOther(node);
    }

    @Override
    public R visit(final StrictInstanceCommand node) {
        return visitOther(node);
    }

    /**
     * ExpressionBuilder builds both literal constants and typeReference placeholders as
     * StringConstant, so an override here sees both kinds and must tell them apart itself.
     */
    @Override
    public R visit(final StringConstant node) {
        return visitOther(node);
    }

    @Override
    public R visit(final UnabstractedInstance node) {
        return visitOther(node);
    }

    @Override
    public R visit(final UnabstractedNull node) {
        // The last default, like the rest, forwards to visitOther.
        return visitOther(node);
    }
}
