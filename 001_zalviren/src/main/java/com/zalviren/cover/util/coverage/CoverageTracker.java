package com.zalviren.cover.util.coverage;

import com.zalviren.cover.instrumentation.coverage.AgentMethodIdentifier;
import com.zalviren.cover.instrumentation.coverage.BlockCoverageInstrumentationRuntime;
import com.zalviren.cover.instrumentation.coverage.CoverageInformation;
import com.zalviren.cover.instrumentation.coverage.CoveredBytecodeRanges;

import java.util.HashMap;
import java.util.Map;

/** The blocks covered by the runs committed so far, compared with the current run's. */
public class CoverageTracker {

    private final Map<AgentMethodIdentifier, CoveredBytecodeRanges> committed = new HashMap<>();

    /** True when the current run hit a block that no committed run hit. */
    public boolean hasNewCoverage() {
        CoverageInformation current = BlockCoverageInstrumentationRuntime.getCoverageInstrumentation();
        for (AgentMethodIdentifier method : current.methods()) {
            CoveredBytecodeRanges known = committed.get(method);
            if (known == null || !known.union(current.getMethodCoverage(method)).equals(known)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the current run's blocks to the committed ones. */
    public void commit() {
        CoverageInformation current = BlockCoverageInstrumentationRuntime.getCoverageInstrumentation();
        for (AgentMethodIdentifier method : current.methods()) {
            committed.merge(method, current.getMethodCoverage(method), CoveredBytecodeRanges::union);
        }
    }
}
