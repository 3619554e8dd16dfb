/*
 * Gives a SpringTestsBuilder that knows nothing of Spring: the type check answers false and every
 * other method returns null.
 */
package com.zalviren.fuzztest.spring.stub;

import com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder;
import com.zalviren.fuzztest.shared.proxy.returns.ReplayResults;

import java.lang.reflect.Executable;

/**
 * Empty implementation of the {@link SpringTestsBuilder}.
 */
public final class NullSpringTestsBuilder implements SpringTestsBuilder {

  @Override
  public boolean isMUTParamTypeProvidedBySpring(Class<?> paramType) {
    // Returning false means no parameter type is ever treated as provided by Spring.
    return false;
  }

  @Override
  public Class<?> getPathVariableType(String name, Executable executable) {
    return null;
  }

  @Override
  public String getPathVariableName(Executable executable, int parameterIndex) {
    return null;
  }

  @Override
  public String getStatusAssertionMethod(int statusCode) {
    return null;
  }

  @Override
  public ReplayResults getReplayResultsFromControllerResponse(Object returnValue) {
    return null;
  }
}
