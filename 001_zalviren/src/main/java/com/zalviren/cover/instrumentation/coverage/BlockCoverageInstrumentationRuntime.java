package com.zalviren.cover.instrumentation.coverage;

import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * The methods the class loader instrumented, each with its block count, and the coverage built
 * from them and the hits of {@link BlockCoverageRuntime}.
 */
public final class BlockCoverageInstrumentationRuntime {

    private static final List<AgentMethodIdentifier> METHODS = new ArrayList<>();
    private static final List<Integer> BLOCK_COUNTS = new ArrayList<>();

    private BlockCoverageInstrumentationRuntime() {
    }

    /**
     * Called while instrumenting; returns the id the method's probes pass to
     * {@link BlockCoverageRuntime#hit}. A class defined again by another loader gets new ids.
     */
    public static synchronized int registerMethod(String className, String name, String desc,
            int blocks) {
        METHODS.add(new AgentMethodIdentifier(className, name, desc));
        BLOCK_COUNTS.add(blocks);
        return METHODS.size() - 1;
    }

    /** A snapshot of the methods hit since the last reset; methods not hit are left out. */
    public static CoverageInformation getCoverageInstrumentation() {
        MapBackedCoverageInformation coverage = new MapBackedCoverageInformation();
        for (Map.Entry<Integer, BitSet> hit : BlockCoverageRuntime.hits().entrySet()) {
            AgentMethodIdentifier method;
            int blocks;
            synchronized (BlockCoverageInstrumentationRuntime.class) {
                method = METHODS.get(hit.getKey());
                blocks = BLOCK_COUNTS.get(hit.getKey());
            }
            CoveredBytecodeRanges ranges = new CoveredBytecodeRanges(blocks, hit.getValue());
            CoveredBytecodeRanges known = coverage.getMethodCoverage(method);
            coverage.put(method, known == null ? ranges : known.union(ranges));
        }
        return coverage;
    }
}
