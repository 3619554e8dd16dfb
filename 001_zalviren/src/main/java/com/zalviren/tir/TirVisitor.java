/*
 * Double dispatch over the test IR: each shown concrete node's accept hands itself to the overload
 * for its own class, so a visitor gets one R per node without instanceof checks. The 31 overloads
 * pair with the 31 ExpressionKind constants. A new node kind needs a new overload here, which
 * every implementing visitor must then provide.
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

/** One visit per concrete node kind. */
public interface TirVisitor<R> {
    R visit(ArrayAssertion node);

    R visit(ArrayExpression node);

    R visit(ArrayLength node);

    R visit(ArrayLoad node);

    R visit(ArrayStore node);

    R visit(AssertEquals node);

    R visit(AssertInstanceOf node);

    R visit(AssertSame node);

    R visit(CastExpression node);

    /**
     * Reflective construction of kind reflectiveConstruction; a plain new T(..) arrives at the
     * ReferenceExpression overload instead.
     */
    R visit(ConstructorCallExpression node);

    R visit(CreateMockAddress node);

    R visit(ExceptionAssertion node);

    R visit(FieldAccess node);

    R visit(FieldWrite node);

    R visit(InjectedField node);

    /**
     * An observer call sits among the assertions here, but ExpressionKind.isAssert does not count
     * its kind.
     */
    R visit(InvokeAssertion node);

    R visit(JavaAgentInstanceCommand node);

    R visit(JavaAgentStaticCommand node);

    R visit(MethodCallExpression node);

    R visit(MockExpression node);

    R visit(MockSetupExpression node);

    R visit(NewEmptyArray node);

    /**
     * Only the untyped null arrives here; a typed null arrives as a StringConstant whose value is
     * null.
     */
    R visit(NullValue node);

    R visit(ReferenceExpression node);

    R visit(StaticCall node);

    R visit(StaticFieldLoad node);

    R visit(StaticFieldStore node);

    R visit(StrictInstanceCommand node);

    R visit(StringConstant node);

    R visit(UnabstractedInstance node);

    R visit(UnabstractedNull node);
}
