/*
 * Runs test generation for the single method named in the configuration and summarizes the result.
 * run parses that method into a Mutant, runScenarios builds one Scenario for it on the worker
 * thread, and that scenario is then executed. Any ErrorInfo raised while creating or executing it
 * becomes an entry in the ErrorReport that is also handed to the ScenarioFactory. That report's
 * entries are optionally written as JSON and drive the logged statistics and the returned Outcome.
 */
package com.zalviren.fuzztest.main;

import com.zalviren.util.IndentationUtil;
import com.zalviren.mutation.Mutant;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.sandboxing.SafeExecutor;
import com.zalviren.cover.sandboxing.WorkerThread;
import com.zalviren.fuzztest.errors.ErrorInfo;
import com.zalviren.fuzztest.errors.ErrorMerger;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.harness.HarnessBuilder;
import com.zalviren.fuzztest.hints.LoggingWriter;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Runs test generation for one target and reports statistics.
 */
@CallsUserCodeProtected
public class StatisticsRunner extends Runner {

    private static Logger log = LogFactory.getLogger(StatisticsRunner.class);

    @DoesNotCallUserCode
    public StatisticsRunner(HarnessBuilder config) {
        this.config = config;
    }

    @CallsUserCodeProtected
    private List<Scenario> runScenarios(List<Mutant> scenarios) {
        // Fall back to the configured maximum when none is set
        if (config.getMaxTests() == 0) {
            // A zero maximum is replaced only when a nested configuration exists; otherwise it
            // stays zero.
            if (Objects.nonNull(config.getConfig())) {
                config.setMaxTests(config.getConfig().maxTests);
            }
        }

        // The class loader lock timeout is six times the test timeout
        Long lockTimeoutMillis;
        // For example, a 5000 ms test timeout gives a 30000 ms lock timeout, set globally before
        // any scenario is created.
        lockTimeoutMillis = Long.valueOf(6L * config.getTimeoutMillis());
        WorkerThread.setClassLoaderLockTimeoutMillis(lockTimeoutMillis);

        ScenarioFactory factory = new ScenarioFactory(errors, config);
        List<Scenario> result = new ArrayList<>();

        for (Mutant scenario : scenarios) {
            Scenario planner;
            try {
                // Each mutant is planned on the worker thread under SafeExecutor; an ErrorInfo
                // escaping that call is caught below, so a failing mutant still contributes a
                // scenario.
                planner = SafeExecutor.run(
                    () -> WorkerThread.callWorkerThread(
                        () -> {
                            config.execute(IndentationUtil.packageOfSignature(scenario.signature));
                            Scenario created = factory.createScenario(Collections.singletonList(scenario));
                            created.getClass().getSimpleName();
                            scenario.release();
                            return created;
                        }),
                    ErrorMerger::runUnchecked,
                    null);
            } catch (ErrorInfo ex) {
                // The stored error is rethrown when this scenario is executed, so run records it
                // like an execution failure.
                planner = new FailedScenario(Collections.singletonList(scenario), ex);
            }

            result.add(planner);
        }

        return result;
    }

    private final ErrorReport errors = new ErrorReport();

    @Override
    @Deprecated
    @CallsUserCodeProtected
    @SneakyThrows
    public final Outcome run() {
        Mutant mutant = Mutant.parse(config.getFuzzedMethod());

        try {
            List<Scenario> scenarios = runScenarios(Collections.singletonList(mutant));
            assert scenarios.size() == 1 : "only one scenario expected, got " + scenarios.size();

            // Only an ErrorInfo thrown here, including one replayed by a FailedScenario, reaches
            // the error report.
            scenarios.get(0).execute();
        } catch (ErrorInfo ex) {
            errors.addEntry(mutant, ex);
        }

        if (config.getOutputFile() != null) {
            // @SneakyThrows on run lets an IOException from writing propagate undeclared; the
            // writer is closed either way.
            try (FileWriter writer = new FileWriter(config.getOutputFile())) {
                errors.writeJson(writer);
            }

            config.getOutputFile();
        }

        // Always 1, since the list holds just the fuzzed method.
        int numberOfClasses = Collections.singletonList(config.getFuzzedMethod()).size();
        assert numberOfClasses > 0;

        int numberOfErrors = errors.getEntries().size();
        // For example, one class with no errors gives 100.00%, and one class with one error gives
        // 0.00%.
        double successPercentage = (100.0 * (numberOfClasses - numberOfErrors)) / numberOfClasses;
        errors.printSummary(new LoggingWriter(log, Level.INFO), numberOfClasses);
        log.info(String.format(
                "Statistics: %d mut signatures, %d errors, %d generated test cases (%.2f%%)",
                numberOfClasses, numberOfErrors, numberOfClasses - numberOfErrors, successPercentage));
        // Success means no error entry was recorded.
        return new Outcome(errors.getEntries().isEmpty());
    }

    private HarnessBuilder config;
}
