package com.zalviren.fuzztest.mockspec;

import com.zalviren.tir.ast.core.TirExpression;

/**
 * Simple visitor translating mocking action objects from the repeatable TIR representation to the
 * more compact serializable TIR representation.
 */
public final class TirActionMapper implements ActionVisitor {

  /**
   * Visitor method for a throw action.
   * 
   * @param thrown the throw action to transform
   * @return the same throw action but with a serializable TIR throwable instead of a TIR throwable 
   */
  @Override
  public final Object visit(Throw thrown) {
    // This expects the repeatable form, where the throwable is a TirExpression. A ReflectiveResult
    // here fails the cast.
    return new com.zalviren.tir.ast.core.mocking.ThrowAction(
        ((TirExpression) thrown.throwable));
  }

  /**
   * Visitor method for a return action.
   * 
   * @param value the return action to transform
   * @return the same return action but with a serializable TIR return value instead of a TIR value 
   */
  @Override
  public final Object visit(Return value) {
    // The return value must likewise be a TirExpression, or the cast throws ClassCastException.
    return new com.zalviren.tir.ast.core.mocking.ReturnAction(
        ((TirExpression) value.value));
  }

  /**
   * Visitor method for a do nothing action.
   * 
   * @param action the do nothing action to transform
   * @return the same action but in its serializable TIR version
   */
  @Override
  public final Object visit(DoNothing action) {
    // The serializable DoNothing and CallRealMethod actions carry no payload, so nothing is
    // copied.
    return new com.zalviren.tir.ast.core.mocking.DoNothingAction();
  }

  /**
   * Visitor method for a call real method action.
   * 
   * @param action the call real method action to transform
   * @return the same action but in its serializable TIR version
   */
  @Override
  public final Object visit(CallRealMethod action) {
    return new com.zalviren.tir.ast.core.mocking.CallRealMethodAction();
  }

}
