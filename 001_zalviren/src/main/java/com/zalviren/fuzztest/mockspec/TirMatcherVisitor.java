package com.zalviren.fuzztest.mockspec;

import com.zalviren.tir.ast.StringConstant;

/**
 * Simple visitor translating mocking matcher objects from the repeatable TIR representation to the
 * more compact serializable TIR representation.
 */
public final class TirMatcherVisitor implements MatcherVisitor {

  /**
   * Visitor method for a type matcher.
   * 
   * @param typeMatcher the type matcher to transform
   * @return the same type matcher but in its serializable TIR version
   */
  @Override
  public final Object visit(TypeMatcher typeMatcher) {
    // The ResolvedType passes through unchanged.
    return new com.zalviren.tir.ast.core.mocking.TypeArgMatcher(typeMatcher.type);
  }

  /**
   * Visitor method for a value matcher.
   * 
   * @param equalsMatcher the value matcher to transform
   * @return the same value matcher but in its serializable TIR version
   */
  @Override
  public final Object visit(EqualsMatcher equalsMatcher) {
    // The value must already be a StringConstant. Any other TIR value fails the cast with
    // ClassCastException.
    return new com.zalviren.tir.ast.core.mocking.EqualsArgMatcher(
        ((StringConstant) equalsMatcher.value));
  }

}
