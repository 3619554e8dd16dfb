/*
 * Rewrites the request-builder expression at its step into a call of param(variable, new String[]
 * {value}) on that builder, working on a copy of the test. The value is converted with
 * String.valueOf when its type is not String. The located expression is replaced by the param
 * call, and the name, value, optional converter, array and call are inserted after the located
 * statement. Equality adds the variable and the value's key to the step.
 */
package com.zalviren.fuzztest.engine.action;

import com.zalviren.common.Equality;
import com.zalviren.cover.spring.classes.KnownClass;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.engine.TestRanking;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.arrays.ArrayExpression;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.utils.ExpressionRewriter;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class StoreArgumentAction extends StepAction {

  private static final Logger LOG = LogFactory.getLogger(StoreArgumentAction.class);

  private final String variable;

  private final StringConstant value;

  public StoreArgumentAction(
      TestCase tir,
      TirExpression.Step step,
      String variable,
      StringConstant value,
      int testId,
      int depth,
      int rank) {
    super(tir, testId, depth, rank, step);
    this.variable = variable;
    // The action keeps its own copy of the value, made by copy().
    this.value = value.copy();
  }

  @Override
  public final TestRanking apply() {
    TestCase test = this.tir.copy();
    Optional<Pair<TirExpression, Integer>> callTarget = Equality.findStep(test, step);
    if (!callTarget.isPresent()) {
      return TestRanking.EMPTY;
    }
    TirExpression expression = callTarget.get().first;
    StringConstant name = test.getBuilder().stringConstant(variable);
    name.setFixed(true);
    InvocationExpression converter = null;
    // A value whose type is String needs no converter, which then stays null and is filtered out
    // of the inserted statements.
    if (!String.class.isAssignableFrom(value.getType().toClass())) {
      if (value.getType().toClass().isPrimitive()) {
        // String.valueOf has no byte or short overload, so those use the int form: a byte value
        // calls valueOf with (I), while a long calls it with (J).
        converter =
            test.getBuilder()
                .staticCall(
                    "java.lang.String",
                    "valueOf",
                    "("
                        + (!value.getType().isByte() && !value.getType().isShort()
                            ? value.getType().getDescriptor()
                            : "I")
                        + ")Ljava/lang/String;",
                    new TirExpression[] {value});
      } else {
        // Any other reference type goes through valueOf(Object).
        converter =
            test.getBuilder()
                .staticCall(
                    "java.lang.String",
                    "valueOf",
                    "(Ljava/lang/Object;)Ljava/lang/String;",
                    new TirExpression[] {value});
      }
    }
    // param takes its values as an array of strings, here holding the single value.
    ArrayExpression arguments =
        test.getBuilder()
            .newArray(ResolvedType.STRING, new TirExpression[] {converter != null ? converter : value});
    ResolvedType requestBuilderType = test.getContext().resolveType(KnownClass.REQUEST_BUILDER.getClassName());
    ExecutableInstance method =
        test.getContext()
            .resolveMethod(requestBuilderType, "param", "(Ljava/lang/String;[Ljava/lang/String;)V", Collections.emptyList());
    InvocationExpression setter =
        test.getBuilder()
            .instanceCall(method, expression, new TirExpression[] {name, arguments});
    // The located expression is replaced by the param call, which keeps the original builder as
    // its receiver.
    ExpressionRewriter.replace(test, expression, setter);
    test.getBuilder().insert(
        test,
        callTarget.get().second + 1,
        new ExpressionArgument(
            Stream.of(name, (TirExpression) value, (TirExpression) converter, (TirExpression) arguments, (TirExpression) setter)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()),
            setter));
    return new TestRanking(test);
  }

  @Override
  protected final void describe(StringBuilder builder) {
    builder.append(variable);
    builder.append(" <- ").append(value);
    super.describe(builder);
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    // Values are compared by getKey, since each action stores a separate copy of its value.
    return variable.equals(((StoreArgumentAction) o).variable)
        && value.getKey().equals(((StoreArgumentAction) o).value.getKey());
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), variable.hashCode(), value.getKey().hashCode());
  }
}
