package com.zalviren.fuzztest.shared.proxy;

import java.lang.annotation.Annotation;
import java.util.Optional;

/**
 * Spring's classes as the user's class loader sees them, so generated tests and instance checks
 * refer to the user's own Spring. Each accessor is named after the simple name of its class.
 */
public interface IsolatedTypes {
    Class<?> MockMvc();

    Class<?> ResultActions();

    Class<?> MockHttpServletRequestBuilder();

    Class<?> MockMvcRequestBuilders();

    Class<?> ContentResultMatchers();

    Class<?> MockMvcResultMatchers();

    Class<?> ModelResultMatchers();

    Class<?> StatusResultMatchers();

    Class<?> Matchers();

    Class<?> MultiValueMap();

    Class<?> RequestBuilder();

    Class<?> Repository();

    Class<? extends Annotation> PathVariable();

    Class<? extends Annotation> ModelAttribute();

    Class<? extends Annotation> Configuration();

    /** Empty when no JPA is on the user's classpath. */
    Optional<Class<? extends Annotation>> Entity();

    Optional<Class<? extends Annotation>> Embeddable();
}
