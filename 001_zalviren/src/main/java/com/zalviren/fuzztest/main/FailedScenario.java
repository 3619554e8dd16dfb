package com.zalviren.fuzztest.main;

import com.zalviren.mutation.Mutant;
import com.zalviren.fuzztest.errors.ErrorInfo;

import java.util.List;

/**
 * A scenario that fails with a previously recorded error.
 */
@DoesNotCallUserCode
final class FailedScenario extends Scenario {
    @DoesNotCallUserCode
    public FailedScenario(List<Mutant> scenarios, ErrorInfo error) {
        super(scenarios);
        this.error = error;
    }

    /** Rethrows the recorded error. */
    @Override
    @DoesNotCallUserCode
    public final Report execute() {
        // Throws the same ErrorInfo instance captured at creation, so the caller sees the original
        // failure.
        throw error;
    }

    private final ErrorInfo error;
}
