package com.zalviren.fuzztest.shared.proxy.returns;

/** A parameter of a controller method, as Spring binds it from the request. */
public interface ControllerMethodParam {
    /** The request parameter name it is bound to. */
    String getName();
}
