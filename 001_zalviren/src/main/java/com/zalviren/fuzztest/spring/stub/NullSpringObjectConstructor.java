package com.zalviren.fuzztest.spring.stub;

import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;

/**
 * Empty implementation of the {@link SpringObjectConstructor}.
 */
public final class NullSpringObjectConstructor implements SpringObjectConstructor {}
