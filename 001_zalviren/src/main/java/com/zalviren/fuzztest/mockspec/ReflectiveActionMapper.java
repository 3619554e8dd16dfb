package com.zalviren.fuzztest.mockspec;

import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend.ReflectiveResult;

/**
 * Simple visitor taking a TIR action object and generating the runnable equivalent reflective
 * action object.
 */
public final class ReflectiveActionMapper implements ActionVisitor {

  /**
   * Visitor method for a throw action.
   * 
   * @param thrown the throw action to transform
   * @return the same throw action but with a reflective throwable instead of a TIR throwable 
   */
  @Override
  public final Object visit(Throw thrown) {
    // The throwable must be a ReflectiveResult or the cast throws ClassCastException. Only its
    // runnable value part is kept.
    return new Throw<>(((ReflectiveResult) thrown.throwable).value);
  }

  /**
   * Visitor method for a return action.
   * 
   * @param value the return action to transform
   * @return the same return action but with a reflective return value instead of a TIR value 
   */
  @Override
  public final Object visit(Return value) {
    // Same rule as for Throw: the return value must be a ReflectiveResult, and only its value part
    // survives.
    return new Return<>(((ReflectiveResult) value.value).value);
  }

  /**
   * Visitor method for a do nothing action.
   * 
   * @param action the do nothing action to transform
   * @return the same action but in its reflective version
   */
  @Override
  public final Object visit(DoNothing action) {
    // There is no payload to convert, so a new instance is enough.
    return new DoNothing<>();
  }

  /**
   * Visitor method for a call real method action.
   * 
   * @param action the call real method action to transform
   * @return the same action but in its reflective version
   */
  @Override
  public final Object visit(CallRealMethod action) {
    return new CallRealMethod<>();
  }

}
