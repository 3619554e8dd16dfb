package com.zalviren.cover.common;

/** The annotations a generated test class or one of its fields may carry (held by a TirConfig). */
public enum AnnotationKind {
    AUTOWIRED,
    MOCK_BEAN,
    RUN_WITH_SPRINGRUNNER,
    WEB_MVC_TEST,
    CONTEXT_CONFIGURATION,
    SPRING_BOOT_TEST
}
