package com.zalviren.cover.instrumentation.coverage;

import java.util.Set;

/** Block coverage per method. */
public interface CoverageInformation {

    /** Null when the method has no coverage recorded. */
    CoveredBytecodeRanges getMethodCoverage(AgentMethodIdentifier method);

    Set<AgentMethodIdentifier> methods();
}
