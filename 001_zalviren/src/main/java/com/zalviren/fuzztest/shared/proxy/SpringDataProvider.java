package com.zalviren.fuzztest.shared.proxy;

import java.util.List;

/** Sample values taken from the user's Spring application. */
public interface SpringDataProvider {
    /** Values for a path variable of the controller; null when there are none. */
    List<Object> forRequestPathVariable(String pathVariableName, Class<?> parameterType);
}
