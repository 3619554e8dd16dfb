package com.zalviren.fuzztest.main;

import com.zalviren.mutation.Mutant;

import java.util.List;

/**
 * Represents an executable scenario.
 */
@CallsUserCodeProtected
public abstract class Scenario {
    @DoesNotCallUserCode
    protected Scenario(List<Mutant> scenarios) {
        // The list is kept by reference, not copied.
        this.scenarios = scenarios;
    }

    /** Runs this scenario and returns its report. */
    @CallsUserCodeProtected
    public abstract Report execute();

    protected final List<Mutant> scenarios;
}
