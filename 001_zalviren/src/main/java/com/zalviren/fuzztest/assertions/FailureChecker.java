/*
 * Decides whether an executed act call leaves anything that assertions could observe, and limits
 * which parts of the result may still be explored. start registers the context with the planner.
 * check inspects one execution result and throws an ErrorFactory error when a constructor or
 * method shows no observable state, or when a sandbox policy stopped the call. After check, each
 * accepts method answers for one part of the result and sets the planner's input kind, until stop
 * turns them all to false; the add methods only sum costs.
 */
package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.sandboxing.ForbiddenByPolicyException;
import com.zalviren.fuzztest.reflective.ValueSupplier;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.reflection.ReflectionUtils;

public class FailureChecker implements Controller {

  /**
   * Supplies the act call, planner, class index and package name that every check here reads.
   */
  private final AssertionGenerator.GenerationContext context;
  /**
   * Set only by stop and never cleared, so once stop has run every accepts method returns false
   * for good.
   */
  private boolean stopped;
  private int returnCost;
  private int argumentCost;
  private int receiverCost;

  public FailureChecker(AssertionGenerator.GenerationContext context) {
    this.context = context;
    stopped = false;
    returnCost = 0;
    argumentCost = 0;
    receiverCost = 0;
  }

  @Override
  public void start() {
    context.strategy.addTarget(context);
  }

  @Override
  public void check(TirExecutor.ExecutionResult<? extends ValueSupplier> result) {
    // A constructor that succeeded without an exception must yield an object with observers,
    // accessible fields or an equals method. Otherwise generation is rejected before any other
    // check.
    if (context.actCall.getExecutable().isConstructor()
        && result.isSuccess() && !result.hasException()
        && !hasCustomState(result.returnValue.getValue(),
                context.actCall.getReturnType())) {
      throw ErrorFactory.constructorNoObservers(context
          .actCall.getExecutable().getDeclaringType().toClass());
    }
    boolean noObservers = false;
    // A method call that threw keeps noObservers false, so its exception can still be asserted on.
    if (!context.actCall.getExecutable().isConstructor()) {
      if (!result.hasException()) {
        // Void calls go straight to the arguments and the receiver.
        boolean returnObserved = false;
        if (!context.actCall.getReturnType().isVoid()) {
          // Arrays, primitives and boxed values count as observable by themselves. So does a null
          // returned from a clean success.
          if (context.actCall.getReturnType().isArray() ||
                  context.actCall.getReturnType().isPrimitive() ||
                  context.actCall.getReturnType().isBoxed()) {
            returnObserved = true;
          } else if (result.isCleanSuccess() &&
                  result.returnValue.getValue() == null) {
            returnObserved = true;
          } else if (hasCustomState(result.returnValue.getValue(),
                  context.actCall.getReturnType())) {
            returnObserved = true;
          }
        }
        // When the return value gives nothing to observe, the call still passes if any argument,
        // or the receiver of a method call, holds custom state. For example, a void setter on a
        // receiver that has an observer passes.
        if (!returnObserved) {
          noObservers = true;
          for (TirExpression expr :
              context.actCall.getArguments()) {
            // result.values must hold an entry for every argument expression; a missing entry
            // makes this lookup throw NullPointerException.
            if (hasCustomState(result.values.get(expr).getValue(),
                    expr.getType())) {
              noObservers = false;
              break;
            }
          }
          if (noObservers && context.actCall instanceof MethodCallExpression) {
            MethodCallExpression asMethod = (
                    MethodCallExpression) context.actCall;
            TirExpression expr = asMethod.getReceiver();
            if (hasCustomState(result.values.get(expr).getValue(),
                    expr.getType())) {
              noObservers = false;
            }
          }
        }
      }
    }
    if (noObservers) {
      throw ErrorFactory.methodNoObservers(context.actCall.getExecutable().getName());
    }
    // A policy violation recorded as the call's exception is thrown again as its own error. That
    // error carries the violation's problem and keeps the original exception as its cause.
    if (result.exception instanceof ForbiddenByPolicyException) {
      ForbiddenByPolicyException violation = (
              ForbiddenByPolicyException) result.exception;
      throw ErrorFactory.sandboxingViolation(violation.getProblem(), violation);
    }
  }

  /**
   * Checks in order: observers collected for the type, then accessible fields, then an
   * equals(Object) method found through ReflectionUtils. The first hit returns true, and null
   * never counts as custom state.
   */
  private boolean hasCustomState(Object obj, ResolvedType ty) {
    if (obj == null) {
      return false;
    }
    boolean hasObservers = !AssertionGenerator.collectObservers(
        obj,
        ty,
        context.index,
        context.packageName).isEmpty();
    if (hasObservers) {
      return true;
    }
    boolean hasFields = !AssertionGenerator.collectAccessibleFields(
        obj,
        context.packageName).isEmpty();
    if (hasFields) {
      return true;
    }
    boolean hasEquals = ReflectionUtils.findMethod(
        obj.getClass(),
        "equals",
        new Class<?>[]{Object.class}) != null;
    if (hasEquals) {
      return true;
    }
    return false;
  }

  @Override
  public void stop() {
    stopped = true;
  }

  @Override
  public void addReturnCost(int cost) {
    // Repeated calls accumulate rather than replace.
    returnCost += cost;
  }

  @Override
  public void addArgumentCost(int cost) {
    argumentCost += cost;
  }

  @Override
  public void addReceiverCost(int cost) {
    receiverCost += cost;
  }

  /**
   * Once stopped, this returns false without touching the planner. Otherwise the planner switches
   * to return-value mode before exploring.
   */
  @Override
  public boolean acceptsReturnValue() {
    if (stopped) {
      return false;
    }
    context.strategy.setMode(Planner.InputKind.FOR_RETURN_VALUE);
    return true;
  }

  @Override
  public boolean acceptsArgument(TirExpression expr) {
    if (stopped) {
      return false;
    }
    ResolvedType ty = expr.getType();
    // Immutable, primitive and boxed arguments are never explored, because the call cannot have
    // changed them.
    if (ty.isImmutable() || ty.isPrimitive() || ty.isBoxed()) {
      return false;
    }
    context.strategy.setMode(Planner.InputKind.FOR_ARGUMENT);
    return true;
  }

  @Override
  public boolean acceptsReceiver() {
    if (stopped) {
      return false;
    }
    context.strategy.setMode(Planner.InputKind.FOR_THIS);
    return true;
  }
}
