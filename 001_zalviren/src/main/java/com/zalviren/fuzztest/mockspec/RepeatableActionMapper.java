package com.zalviren.fuzztest.mockspec;

import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend.ReflectiveResult;

/**
 * Simple visitor taking a reflective action object and generating the repeatable equivalent TIR
 * action object.
 */
public final class RepeatableActionMapper implements ActionVisitor {

  /**
   * Visitor method for a throw action.
   * 
   * @param thrown the throw action to transform
   * @return the same throw action but with a TIR throwable instead of a reflective throwable 
   */
  @Override
  public final Object visit(Throw thrown) {
    // This is the reverse of ReflectiveActionMapper. It keeps the tir part of the ReflectiveResult
    // and drops the runnable value.
    return new Throw<>(((ReflectiveResult) thrown.throwable).tir);
  }

  /**
   * Visitor method for a return action.
   * 
   * @param value the return action to transform
   * @return the same return action but with a TIR return value instead of a reflective value 
   */
  @Override
  public final Object visit(Return value) {
    // A return value that is not a ReflectiveResult fails the cast with ClassCastException.
    return new Return<>(((ReflectiveResult) value.value).tir);
  }

  /**
   * Visitor method for a do nothing action.
   * 
   * @param action the do nothing action to transform
   * @return the same action but in its TIR version
   */
  @Override
  public final Object visit(DoNothing action) {
    // There is no payload to convert, so a new instance is returned.
    return new DoNothing<>();
  }

  /**
   * Visitor method for a call real method action.
   * 
   * @param action the call real method action to transform
   * @return the same action but in its TIR version
   */
  @Override
  public final Object visit(CallRealMethod action) {
    return new CallRealMethod<>();
  }

}
