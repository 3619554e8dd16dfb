package com.zalviren.fuzztest.shared.proxy;

import com.zalviren.fuzztest.shared.proxy.returns.ReplayResults;

import java.lang.reflect.Executable;

/** Spring knowledge used while writing a controller test. */
public interface SpringTestsBuilder {
    /** Whether Spring itself supplies arguments of this type to a controller method. */
    boolean isMUTParamTypeProvidedBySpring(Class<?> paramType);

    /** The type of the parameter bound to the named path variable; null when there is none. */
    Class<?> getPathVariableType(String name, Executable executable);

    /** The path variable the parameter is bound to; null when it is not a path variable. */
    String getPathVariableName(Executable executable, int parameterIndex);

    /** The name of the StatusResultMatchers method that checks this status, e.g. "isOk". */
    String getStatusAssertionMethod(int statusCode);

    /** What the controller's response (a ResultActions) carries. */
    ReplayResults getReplayResultsFromControllerResponse(Object returnValue);
}
