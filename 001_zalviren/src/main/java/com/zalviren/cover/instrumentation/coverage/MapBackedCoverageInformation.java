/*
 * Holds per-method coverage in an insertion-ordered map, used both to build snapshots and to
 * combine them; merge unions the blocks of every method that appears in any input.
 */
package com.zalviren.cover.instrumentation.coverage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Coverage held in a map; a new instance covers nothing. */
public class MapBackedCoverageInformation implements CoverageInformation {

    /**
     * LinkedHashMap keeps methods() in insertion order, which toJSON follows when writing.
     */
    private final Map<AgentMethodIdentifier, CoveredBytecodeRanges> ranges = new LinkedHashMap<>();

    @Override
    public CoveredBytecodeRanges getMethodCoverage(AgentMethodIdentifier method) {
        return ranges.get(method);
    }

    @Override
    public Set<AgentMethodIdentifier> methods() {
        return ranges.keySet();
    }

    public void put(AgentMethodIdentifier method, CoveredBytecodeRanges covered) {
        ranges.put(method, covered);
    }

    /** The union per method of all the given coverage. */
    public static CoverageInformation merge(List<CoverageInformation> coverage) {
        MapBackedCoverageInformation merged = new MapBackedCoverageInformation();
        for (CoverageInformation info : coverage) {
            for (AgentMethodIdentifier method : info.methods()) {
                // A method seen twice gets the union of both, e.g. {0} of 4 and {2} of 4 give 2/4.
                merged.ranges.merge(method, info.getMethodCoverage(method), CoveredBytecodeRanges::union);
            }
        }
        return merged;
    }
}
