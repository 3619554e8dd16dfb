package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.sandboxing.ForbiddenByPolicyException;
import com.zalviren.reflection.MethodResolver;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.CastExpression;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.utils.TirRewriter;

import org.slf4j.Logger;

/**
 * Transforms the given test case into a standard form by re-typing the receivers of method
 * calls.
 */
public class TirNormalizer {

  private static final Logger LOG = LogFactory.getLogger(TirNormalizer.class);

  /**
   * Normalizes a test case.
   *
   * @param test the test program
   * @return the normalized program
   */
  public static TestCase normalize(TestCase test) {
    return TirRewriter.rewrite(test, new Rewriter());
  }

  public static final class Rewriter extends TirRewriter.Visitor {

    /**
     * Each loop pass peels one cast, so stripping always terminates.
     */
    public final TirExpression rewrite(MethodCallExpression call) {
      TirExpression receiver = call.getReceiver();

      // 1. Strip casts as long as the inner type can still invoke the method
      while(receiver instanceof CastExpression
            && canInvoke(((CastExpression) receiver).getOperand().getType(), call.getExecutable())) {
        receiver = ((CastExpression) receiver).getOperand();
      }

      // 2. If the receiver's type cannot invoke the method, cast it to the original receiver's type
      if (!canInvoke(
          transform(receiver).getType(), call.getExecutable())) {

        // The cast targets the original receiver's type, on which the call was already built. The
        // new cast is rewritten itself.
        receiver = rewrite(
            builder().cast(call.getReceiver().getType(), transform(receiver)));

      }

      // 3. Create a new call with the same receiver (possibly upcast'd) and args
      return builder()
          .instanceCall(
          builder().getContext().resolveMethod(receiver.getType(),
          call.getExecutable().getName(),
          call.getExecutable().getDescriptor(),
          null),
          transform(receiver),
          transformAll(call.getArguments()));
    }

    @Override
    public final Object visit(MethodCallExpression expr) {
      return rewrite(expr);
    }

  }

  /**
   * This returns true when the method resolves by name and parameter types on the type's class,
   * and any other exception means false. Policy denials are rethrown so they are not reported as
   * "cannot invoke".
   */
  public static boolean canInvoke(
      ResolvedType type, ExecutableInstance method) {

    try {
      MethodResolver.resolve(type.toClass(),
          method.getName(),
          method.getMethod().getParameterTypes());

      return true;
    } catch (ForbiddenByPolicyException ex) {
      throw ex;
    } catch (Exception ex) {
      return false;
    }

  }

}
