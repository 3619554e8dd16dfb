package com.zalviren.fuzztest.shared.proxy.returns;

import java.util.Map;

/** What a controller's response held when a test was replayed. */
public interface ReplayResults {
    /** The HTTP status code. */
    int getStatus();

    /** Null when the response has no model. */
    Model getModel();

    /** Null when the response has no body. */
    String getContentType();

    String getContent();

    Object getView();

    /** The model handed to the view. */
    interface Model {
        Map<String, ?> getModelMap();
    }
}
