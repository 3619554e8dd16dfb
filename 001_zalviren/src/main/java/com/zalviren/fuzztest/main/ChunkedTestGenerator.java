package com.zalviren.fuzztest.main;

import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.harness.HarnessBuilder;
import com.zalviren.mutation.Mutant;

/**
 * Tests a method of a Spring bean that is not a controller: the bean is autowired and its
 * bean dependencies are mocked beans.
 */
@CallsUserCodeProtected
public final class ChunkedTestGenerator extends FuzzScenario {
    @DoesNotCallUserCode
    public ChunkedTestGenerator(Mutant scenario, ErrorReport report, HarnessBuilder context) {
        super(scenario, context, context.getSpringContext());
    }
}
