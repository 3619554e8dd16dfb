/*
 * Chooses which kind of Scenario to build for one mutant, based on its resolved executable and on
 * the Spring context held by the HarnessBuilder. The mutant is resolved through the context's
 * class loader, and its declaring class decides whether the Spring-specific generators apply. The
 * ErrorReport and the context are passed on to whichever generator is built.
 */
package com.zalviren.fuzztest.main;

import com.zalviren.mutation.Mutant;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.harness.HarnessBuilder;

import java.lang.reflect.Executable;
import java.util.List;

/**
 * Creates the test scenario matching a single mutant.
 */
@CallsUserCodeUnprotected
class ScenarioFactory {
    static {
        LogFactory.getLogger(ScenarioFactory.class);
    }

    @DoesNotCallUserCode
    ScenarioFactory(ErrorReport errors, HarnessBuilder context) {
        this.report = errors;
        this.context = context;
    }

    @CallsUserCodeUnprotected
    final Scenario createScenario(List<Mutant> scenarios) {
        if (scenarios.size() == 1) {
            Mutant scenario = scenarios.get(0);
            Executable executable = scenario.resolve(context.getClassLoader());
            Class<?> targetClass = executable.getDeclaringClass();

            // Spring handling needs a Spring context, Spring enabled, and known bean dependencies for the
            // declaring class.
            final boolean isSpringBoot =
                context.getSpringContext() != null
                    && context.getSpringContext().isUsable()
                    && context.getSpringContext().getObjectConstructor().getBeanDependencies(
                        targetClass) != null;

            if (isSpringBoot) {
                boolean isWebMethod = context.getSpringContext().getObjectConstructor().isSpringBootWebMethod(
                    targetClass, executable);

                boolean isController = context.getSpringContext().getObjectConstructor().isSpringBootController(
                    targetClass);

                // The web-method check comes first, so a web method on a controller gets an
                // ExtendedTestGenerator, not a BatchedTestGenerator.
                if (isWebMethod) {
                    return new ExtendedTestGenerator(scenario, report, context);
                } else if (isController) {
                    return new BatchedTestGenerator(scenario, report, context);
                }

                // Spring classes whose method is neither a web method nor on a controller end up
                // here.
                return new ChunkedTestGenerator(scenario, report, context);
            }

            return new SimpleTestGenerator(scenario, report, context);
        }

        // Only single-element lists are handled; any other size fails here when assertions are
        // enabled and otherwise returns null.
        assert false;
        return null;
    }

    private final ErrorReport report;
    private final HarnessBuilder context;
}
