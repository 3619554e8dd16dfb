/*
 * Holds argument parts built by MethodCallFactory.tryCreate until a receiver is known; apply then
 * emits the prerequisite statements followed by a call of the stored method on that receiver.
 */
package com.zalviren.fuzztest.invoke;

import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class StatementAppender implements Function {
  private final MethodCallFactory.CallParts parts;
  private final ExpressionBuilder factory;
  private final ExecutableInstance method;

  StatementAppender(
      final MethodCallFactory.CallParts parts,
      final ExpressionBuilder factory,
      final ExecutableInstance method) {
    this.parts = parts;
    this.factory = factory;
    this.method = method;
  }

  @Override
  public final Object apply(final Object receiverExpr) {
    // The raw Function type means any object is accepted, so a non-TirExpression argument fails
    // here with ClassCastException.
    TirExpression receiver = (TirExpression) receiverExpr;
    // Copying leaves parts.prerequisites untouched, so repeated apply calls do not accumulate
    // earlier calls.
    final List<TirExpression> prefix = new ArrayList<>(parts.prerequisites);
    final InvocationExpression newCall = ExpressionBuilder
        .call(this.method, receiver, parts.arguments);
    prefix.add(newCall);
    return new ExpressionArgument(prefix, newCall);
  }
}
