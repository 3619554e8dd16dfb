package com.zalviren.cover.agent.coverage;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Called by the block probes of instrumented user classes. Hits are global (user code may start
 * threads) and count only while a {@link ClassCoverageRecording} is open.
 */
public final class BlockCoverageRuntime {

    /** Depth of the open recording scopes. */
    static final AtomicInteger RECORDING = new AtomicInteger();

    private static final Map<Integer, BitSet> HITS = new HashMap<>();

    private BlockCoverageRuntime() {
    }

    /** The probe: block {@code block} of the method registered as {@code methodId} starts. */
    public static void hit(int methodId, int block) {
        if (RECORDING.get() == 0) {
            return;
        }
        synchronized (HITS) {
            HITS.computeIfAbsent(methodId, id -> new BitSet()).set(block);
        }
    }

    /** Forgets all hits. */
    public static void reset() {
        synchronized (HITS) {
            HITS.clear();
        }
    }

    /** A copy of the blocks hit since the last reset, by method id. */
    public static Map<Integer, BitSet> hits() {
        Map<Integer, BitSet> copy = new HashMap<>();
        synchronized (HITS) {
            HITS.forEach((id, blocks) -> copy.put(id, (BitSet) blocks.clone()));
        }
        return copy;
    }
}
