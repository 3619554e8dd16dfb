package com.zalviren.fuzztest.mockspec;

import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend.ReflectiveResult;

/**
 * Simple visitor taking a TIR matcher object and generating the runnable equivalent reflective
 * matcher object.
 */
public final class ReflectiveMatcherMapper implements MatcherVisitor {

  /**
   * Visitor method for a type matcher.
   * 
   * @param typeMatcher the type matcher to transform
   * @return the same matcher but in its reflective version
   */
  @Override
  public final Object visit(TypeMatcher typeMatcher) {
    // The type needs no conversion between stages, so the same ResolvedType is reused.
    return new TypeMatcher(typeMatcher.type);
  }

  /**
   * Visitor method for a value matcher.
   * 
   * @param equalsMatcher the value matcher to transform
   * @return the same matcher but in its reflective version
   */
  @Override
  public final Object visit(EqualsMatcher equalsMatcher) {
    // This unwraps the runnable value from the ReflectiveResult. MockitoMatcherVisitor later
    // passes it to eq.
    return new EqualsMatcher<>(((ReflectiveResult) equalsMatcher.value).value);
  }

}
