package com.zalviren.fuzztest.main;

import com.zalviren.cover.common.hooks.ExecutionHooks;

/** Represents a test-generation task. */
@DoesNotCallUserCode
public abstract class Runner {
    @DoesNotCallUserCode
    public Runner() {
        // Hooks are installed before any subclass constructor body runs.
        ExecutionHooks.INSTANCE.install();
    }

    /** Executes the test-generation process of this task. */
    public abstract Outcome run() throws Exception;
}
