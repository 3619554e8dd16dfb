package com.zalviren.fuzztest.mockspec;

import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;

/**
 * Simple visitor creating the Mockito argument matchers expected by Mockito from an object 
 * representation in {@link ArgumentMatcher}.
 */
public final class MockitoMatcherVisitor implements MatcherVisitor<Object, Object> {

  /**
   * The Mockito proxy on which to create the specific matcher from the visited one.
   */
  private final MockitoProxy mockito;
  
  /**
   * Constructor for a visitor creating mockito matcher instances.
   *
   * @param mockito proxy object for Mockito, obtained from the classpath loading the Mockito library
   */
  public MockitoMatcherVisitor(MockitoProxy mockito) {
    this.mockito = mockito;
  }

  /**
   * Visit an equals matcher and translate it to a Mockito equals matcher.
   * 
   * @param equals an Equals matcher to visit
   * @return an equivalent Mockito matcher
   */
  @Override
  public final Object visit(EqualsMatcher<Object> equals) {
    return mockito.eq(equals.value);
  }

  /**
   * Visit a type matcher and translate it to a Mockito matcher.
   * 
   * @param type a type matcher to visit
   * @return an equivalent Mockito matcher
   */
  @Override
  public final Object visit(TypeMatcher<Object> type) {
    // An unbounded type matches any argument, so this returns before converting the type to a
    // class.
    if (type.type.isUnbounded()) {
      return mockito.any();
    }
    Class<?> clazz = type.type.toClass();
    // Primitive parameters get the matching typed any matcher. A primitive argument is never null,
    // so the isA-or-null path below applies only to reference types.
    if (clazz.equals(int.class)) {
      return mockito.anyInt();
    } else if (clazz.equals(long.class)) {
      return mockito.anyLong();
    } else if (clazz.equals(short.class)) {
      return mockito.anyShort();
    } else if (clazz.equals(float.class)) {
      return mockito.anyFloat();
    } else if (clazz.equals(double.class)) {
      return mockito.anyDouble();
    } else if (clazz.equals(boolean.class)) {
      return mockito.anyBoolean();
    } else if (clazz.equals(byte.class)) {
      return mockito.anyByte();
    } else if (clazz.equals(char.class)) {
      return mockito.anyChar();
    }
    // isA alone rejects null, so null is matched explicitly alongside instances of the class.
    return mockito.or(mockito.isA(type.type.toClass()), mockito.isNull());
  }

}
