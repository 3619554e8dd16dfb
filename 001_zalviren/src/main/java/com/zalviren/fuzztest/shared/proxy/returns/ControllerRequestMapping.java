package com.zalviren.fuzztest.shared.proxy.returns;

import java.util.List;

/** The request mapping of a controller method. */
public interface ControllerRequestMapping {
    /** The URI template, e.g. "/owners/{ownerId}". */
    String getRoute();

    /** The HTTP methods in lower case, e.g. "get"; empty when the mapping names none. */
    List<String> getHTTPMappings();
}
