package com.zalviren.fuzztest.mockspec;

import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend.ReflectiveResult;

/**
 * Simple visitor taking a reflective matcher object and generating the repeatable equivalent TIR
 * matcher object.
 */
public final class RepeatableMatcherMapper implements MatcherVisitor {

  /**
   * Visitor method for a type matcher.
   * 
   * @param typeMatcher the type matcher to transform
   * @return the same matcher but in its TIR version
   */
  @Override
  public final Object visit(TypeMatcher typeMatcher) {
    // Type matchers hold no stage-specific data, so the type is shared as is.
    return new TypeMatcher(typeMatcher.type);
  }

  /**
   * Visitor method for a value matcher.
   * 
   * @param equalsMatcher the value matcher to transform
   * @return the same matcher but in its TIR version
   */
  @Override
  public final Object visit(EqualsMatcher equalsMatcher) {
    // Only the tir half of the ReflectiveResult is kept. TirMatcherVisitor later casts it to
    // StringConstant.
    return new EqualsMatcher<>(((ReflectiveResult) equalsMatcher.value).tir);
  }

}
