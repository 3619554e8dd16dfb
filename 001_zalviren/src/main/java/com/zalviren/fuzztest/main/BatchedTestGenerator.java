package com.zalviren.fuzztest.main;

import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.harness.HarnessBuilder;
import com.zalviren.mutation.Mutant;

/**
 * Tests a method of a Spring Boot controller that is not a web method: the controller is
 * autowired and its bean dependencies are mocked beans.
 */
@CallsUserCodeProtected
public final class BatchedTestGenerator extends FuzzScenario {
    @DoesNotCallUserCode
    public BatchedTestGenerator(Mutant scenario, ErrorReport report, HarnessBuilder context) {
        super(scenario, context, context.getSpringContext());
    }
}
