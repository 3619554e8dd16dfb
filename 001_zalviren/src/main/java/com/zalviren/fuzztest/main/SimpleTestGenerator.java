package com.zalviren.fuzztest.main;

import com.zalviren.cover.sandboxing.SafeExecutor;
import com.zalviren.cover.sandboxing.SafeTimedExecutor;
import com.zalviren.cover.sandboxing.WorkerThread;
import com.zalviren.cover.util.coverage.CoverageTracker;
import com.zalviren.fuzztest.assertions.SandboxedRunner;
import com.zalviren.fuzztest.assertions.TirMinimizer;
import com.zalviren.fuzztest.d.recorded.RecordedValuesStore;
import com.zalviren.fuzztest.engine.DefaultFuzzContext;
import com.zalviren.fuzztest.engine.FuzzRunner;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.errors.ErrorMerger;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.errors.MethodKey;
import com.zalviren.fuzztest.filter.TestTargetFilter;
import com.zalviren.fuzztest.generator.FuzzConfig;
import com.zalviren.fuzztest.generator.Harness;
import com.zalviren.fuzztest.harness.HarnessBuilder;
import com.zalviren.fuzztest.reflective.TirRecorder;
import com.zalviren.mutation.Mutant;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.util.IndentationUtil;

import java.io.IOException;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;


/**
 * Generates the tests of one method of a project without Spring: builds a first test, fuzzes it,
 * adds assertions to each kept test, minimises it, and writes it with its coverage into the base
 * path.
 */
@CallsUserCodeProtected
public final class SimpleTestGenerator extends Scenario {
    private final HarnessBuilder context;

    @DoesNotCallUserCode
    public SimpleTestGenerator(Mutant scenario, ErrorReport report, HarnessBuilder context) {
        super(Collections.singletonList(scenario));
        this.context = context;
    }

    /**
     * Throws the first ErrorInfo met when no test could be written; tests that fail on the way
     * are left out otherwise.
     */
    @Override
    @CallsUserCodeProtected
    public Report execute() {
        List<ReplayTarget> written = SafeExecutor.run(
            () -> WorkerThread.callWorkerThread(this::generate), ErrorMerger::runUnchecked, null);
        return new Report(written);
    }

    @CallsUserCodeUnprotected
    private List<ReplayTarget> generate() throws IOException {
        Mutant mutant = scenarios.get(0);
        Executable executable = mutant.resolve(context.getClassLoader());
        ExecutableInstance method = ExecutableInstance.of(executable);
        FuzzConfig config = context.getConfig() != null ? context.getConfig() : new FuzzConfig();
        String basePackage = IndentationUtil.packageOf(executable.getDeclaringClass());
        List<String> mockPrefixes = context.getExtraClasspath() != null
            ? context.getExtraClasspath() : new ArrayList<>();
        TestTargetFilter filter =
            new TestTargetFilter(mockPrefixes, ResolvedType.of(executable.getDeclaringClass()));

        TestCase first = firstTest(method, config, basePackage, filter);

        List<ReplayTarget> kept = new ArrayList<>();
        DefaultFuzzContext fuzzContext = DefaultFuzzContext.create(
            new ExpressionBuilder(context.getTirContext()), new RecordedValuesStore(), filter,
            context.getIndex(), config, null, context.getTimeoutMillis(), basePackage);
        int iterations = context.getMaxTests() > 0 ? context.getMaxTests() : config.dfuzzCount;
        new FuzzRunner(fuzzContext, method, iterations, kept::add, new CoverageTracker()).run(first);

        return DumpWriter.writeKept(context.getBasePath(), mutant, executable.getDeclaringClass(),
            kept, t -> SandboxedRunner.execute(t, context), new TirMinimizer(null, context.getIndex()));
    }

    /** One call of the method, with receiver and arguments made by the generator harness. */
    private TestCase firstTest(ExecutableInstance method, FuzzConfig config, String basePackage,
                               TestTargetFilter filter) {
        Harness<TirExpression> harness = new Harness<>(
            config, basePackage, context.getClassLoader(), context.getIndex(), filter);
        TirRecorder recorder =
            new TirRecorder(new TreeSet<>(), new ArrayList<>(), context.getTirContext());
        // Recording runs no user code, but generating values may load and initialise classes.
        SafeTimedExecutor.run(context.getTimeoutMillis(), () -> {
            harness.buildInvoker(method.getExecutable(), recorder).call();
            return null;
        }, MethodKey::callOrThrow, null);
        if (!recorder.hasMut()) {
            throw ErrorFactory.noTestsFound(method.getExecutable().getDeclaringClass());
        }
        return recorder.build(method);
    }
}
