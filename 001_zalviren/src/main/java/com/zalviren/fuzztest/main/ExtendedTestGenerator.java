package com.zalviren.fuzztest.main;

import com.zalviren.fuzztest.d.recorded.RecordedValuesStore;
import com.zalviren.fuzztest.engine.ActionGenerator;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.generator.FuzzException;
import com.zalviren.fuzztest.harness.HarnessBuilder;
import com.zalviren.fuzztest.hints.GenericTypeResolver;
import com.zalviren.fuzztest.spring.SpringMvcTestsBuilder;
import com.zalviren.mutation.Mutant;
import com.zalviren.tir.TestCase;

/**
 * Tests a Spring Boot web method through MockMvc: a request to the route its mapping names, with
 * generated (then fuzzed) request parameters, and assertions on the replayed response.
 */
@CallsUserCodeProtected
public final class ExtendedTestGenerator extends FuzzScenario {
    // Made by fuzzContext, the first step.
    private SpringMvcTestsBuilder tests;
    private SpringMvcTestsBuilder.BuildResult request;

    @DoesNotCallUserCode
    public ExtendedTestGenerator(Mutant scenario, ErrorReport report, HarnessBuilder context) {
        super(scenario, context, context.getSpringContext());
    }

    /** Analyses the request; the fuzz context adds request parameters to it. */
    @Override
    @CallsUserCodeUnprotected
    FuzzContext fuzzContext() {
        tests = SpringMvcTestsBuilder.create(spring);
        request = tests.analyzeRequest(method.getDeclaringType(), method, builder,
            new GenericTypeResolver(basePackage, context.getClassLoader(), context.getIndex()),
            context.getTimeoutMillis(), config, context.getIndex());
        return ActionGenerator.create(builder, new RecordedValuesStore(), filter, context.getIndex(),
            config, spring, context.getTimeoutMillis(), basePackage, request);
    }

    /**
     * mockMvc.perform of the request; required entity fields take the fuzz context's suggestions,
     * at the depth the action generator asks them for.
     */
    @Override
    @CallsUserCodeUnprotected
    TestCase firstTest(FuzzContext fuzz) {
        TestCase test = tests.buildArrangeAndAct(method, builder, request, fuzz.getTargetSuggester(), 5);
        if (test == null) {
            throw ErrorFactory.noTestsFound(method.getExecutable().getDeclaringClass());
        }
        return annotate(test, false);
    }

    /**
     * The request is built from the mapping's parameters only, and its andExpect checks are no
     * assertion statements the minimizer would count, so the test is written as replayed.
     */
    @Override
    @DoesNotCallUserCode
    TestCase minimize(TestCase test) {
        return test;
    }

    /** Status, model or content assertions on the replayed response. */
    @Override
    @CallsUserCodeUnprotected
    TestCase addAssertions(TestCase test) {
        try {
            return tests.replay(test, builder, context.getTimeoutMillis());
        } catch (FuzzException e) {
            throw ErrorFactory.testReplayFailed(e);
        }
    }
}
