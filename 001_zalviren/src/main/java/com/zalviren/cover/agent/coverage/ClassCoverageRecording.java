package com.zalviren.cover.agent.coverage;

/**
 * A scope in which block hits are recorded; scopes nest. The hits of every instrumented class
 * count, not only those of the context class.
 */
public final class ClassCoverageRecording implements AutoCloseable {

    public ClassCoverageRecording(Class<?> context) {
        BlockCoverageRuntime.RECORDING.incrementAndGet();
    }

    @Override
    public void close() {
        BlockCoverageRuntime.RECORDING.decrementAndGet();
    }
}
