/*
 * Offers one candidate that replaces a call with a mocked call whose only action throws a
 * MethodMockRequiredException carrying the mocked instance's id and the method signature. It
 * applies only when the lambda's type can stand where the method's declaring type is expected, and
 * its candidate always has rank 0.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.fuzztest.shared.proxy.dfuzz.MethodMockRequiredException;
import com.zalviren.fuzztest.invoke.MockSetup;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.mocking.ThrowAction;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MockingSuggester implements DepthSuggester {

    private final ExpressionBuilder factory;

    public MockingSuggester(final ExpressionBuilder factory) {
        this.factory = factory;
    }

    @Override
    public final List<DepthCandidate> suggest(
            final TirExpression lambda,
            final ExecutableInstance invoke,
            final Depth depth
    ) {
        // An empty list when the receiver type doesn't fit, so a combining suggester simply gets
        // nothing from here.
        if (!invoke.getDeclaringType().isAssignableFrom(lambda.getType())) {
            return Collections.emptyList();
        }

        final List mockArguments = MockSetup.wrapArguments(invoke);
        final StringConstant signature = factory.constant(ResolvedType.of(String.class), invoke.getSignature());
        // The id is the lambda step's raw reference with its first character dropped, parsed as an
        // int: a reference "x7" gives 7. A one-character reference, or one whose remainder is not
        // a number, makes parseInt throw NumberFormatException.
        final StringConstant mockInstanceId = factory.constant(ResolvedType.of(int.class),
                Integer.parseInt(lambda.getStep().getRawReference().substring(1)));

        // The JVM descriptor selects the constructor taking an int and a String, matching the
        // argument order of id then signature.
        final ReferenceExpression handler = factory.newInstance(
                MethodMockRequiredException.class,
                "(ILjava/lang/String;)V",
                new TirExpression[]{mockInstanceId, signature}
        );
        // The throw is the mocked call's single action, so any invocation of the mock raises the
        // handler exception.
        final ThrowAction thrower = new ThrowAction(handler);

        final TirExpression mock;
        if (invoke.isStatic()) { // static invocations are mocked without the receiver expression
            mock = ExpressionBuilder.mockedCall(
                    invoke,
                    null,
                    mockArguments,
                    Collections.singletonList(thrower)
            );

        } else {
            mock = ExpressionBuilder.mockedCall(
                    invoke,
                    lambda,
                    mockArguments,
                    Collections.singletonList(thrower)
            );
        }

        // The supporting expressions are listed before the mock they feed, and the mock is also
        // given as the argument's value.
        return Collections.singletonList(new DepthCandidate(
                new ExpressionArgument(Arrays.asList(signature, mockInstanceId, handler, mock), mock),
                0,
                this
        ));
    }
}
