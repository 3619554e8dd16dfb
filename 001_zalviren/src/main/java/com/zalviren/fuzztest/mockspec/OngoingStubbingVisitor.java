package com.zalviren.fuzztest.mockspec;

import com.zalviren.fuzztest.generator.FuzzException;
import com.zalviren.fuzztest.shared.proxy.mockito.IOngoingStubbing;

/**
 * Simple visitor taking a reflective action object and calling the corresponding mock methods.
 * 
 * <p>This is only supported for reflective actions, since the run time instances of TIR actions 
 * has to be converted to reflective actions first.
 */
public final class OngoingStubbingVisitor implements ActionVisitor {

  /**
   * Field holding the ongoing stubbing object to visit.
   */
  private final IOngoingStubbing stubbing;

  /**
   * Constructor for a visitor for an ongoing stubbing object.
   *
   * @param stubbing the ongoing stubbing to visit when adding actions
   */
  public OngoingStubbingVisitor(IOngoingStubbing stubbing) {
    this.stubbing = stubbing;
  }
  
  /**
   * Visitor method for a throw action.
   * 
   * @param thrown the throw action to add to the stubbing
   * @return the result of stubbing the method to throw the reflective throwable
   */
  @Override
  public final Object visit(Throw thrown) {
    // The throwable must already be a runtime Throwable, as ReflectiveActionMapper produces. A TIR
    // throwable fails this cast.
    return stubbing.thenThrow(((Throwable) thrown.throwable));
  }

  /**
   * Visitor method for a return action.
   * 
   * @param value the return action to add to the stubbing
   * @return the result of stubbing the method to return the reflective value
   */
  @Override
  public final Object visit(Return value) {
    // The value goes to the stubbing unchanged, so it must be the reflective value, not a TIR
    // expression.
    return stubbing.thenReturn(value.value);
  }

  /**
   * Visitor method for a do nothing action, which is not supported.
   * 
   * @param action the do nothing action
   * @return never returns, always throws
   */
  @Override
  public final Object visit(DoNothing action) {
    // This throws instead of returning. A specification holding DoNothing therefore cannot be
    // applied to a stubbing.
    throw new FuzzException(
        "Reflective visitor: mocking a method to do nothing is not supported yet");
  }

  /**
   * Visitor method for a call real method action, which is not supported.
   * 
   * @param action the call real method action
   * @return never returns, always throws
   */
  @Override
  public final Object visit(CallRealMethod action) {
    // CallRealMethod is rejected the same way, with a FuzzException.
    throw new FuzzException(
        "Reflective visitor: mocking a method to call the real method is not supported yet");
  }

}
