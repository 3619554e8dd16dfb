package com.zalviren.fuzztest.main;

import com.zalviren.cover.sandboxing.SafeExecutor;
import com.zalviren.cover.sandboxing.SafeTimedExecutor;
import com.zalviren.cover.sandboxing.WorkerThread;
import com.zalviren.cover.util.coverage.CoverageTracker;
import com.zalviren.fuzztest.assertions.SandboxedRunner;
import com.zalviren.fuzztest.assertions.TirMinimizer;
import com.zalviren.fuzztest.d.recorded.RecordedValuesStore;
import com.zalviren.fuzztest.engine.DefaultFuzzContext;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.FuzzRunner;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.errors.ErrorMerger;
import com.zalviren.fuzztest.errors.MethodKey;
import com.zalviren.fuzztest.filter.TestTargetFilter;
import com.zalviren.fuzztest.generator.FuzzConfig;
import com.zalviren.fuzztest.generator.Harness;
import com.zalviren.fuzztest.harness.HarnessBuilder;
import com.zalviren.fuzztest.spring.MockBeanInjector;
import com.zalviren.fuzztest.reflective.TirRecorder;
import com.zalviren.fuzztest.spring.SpringAutowireBackend;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.spring.SpringTestAnnotations;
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
 * A scenario that builds a first test of one method, fuzzes it (with the Spring context, if any),
 * adds assertions to each kept test, minimises it and writes it into the base path. By default
 * the bean under test is autowired, its bean dependencies are mocked beans and the assertions come
 * from a sandboxed run; the plain and the web-method scenarios replace some of these steps.
 */
@CallsUserCodeProtected
abstract class FuzzScenario extends Scenario {
    final HarnessBuilder context;
    final SpringContext spring;

    // Set by generate before the steps run.
    ExecutableInstance method;
    FuzzConfig config;
    String basePackage;
    TestTargetFilter filter;
    ExpressionBuilder builder;

    @DoesNotCallUserCode
    FuzzScenario(Mutant scenario, HarnessBuilder context, SpringContext spring) {
        super(Collections.singletonList(scenario));
        this.context = context;
        this.spring = spring;
    }

    /** Throws the first ErrorInfo met when no test could be written. */
    @Override
    @CallsUserCodeProtected
    public final Report execute() {
        return new Report(SafeExecutor.run(
            () -> WorkerThread.callWorkerThread(this::generate), ErrorMerger::runUnchecked, null));
    }

    @CallsUserCodeUnprotected
    private List<ReplayTarget> generate() throws IOException {
        Mutant mutant = scenarios.get(0);
        Executable executable = mutant.resolve(context.getClassLoader());
        method = ExecutableInstance.of(executable);
        config = context.getConfig() != null ? context.getConfig() : new FuzzConfig();
        basePackage = IndentationUtil.packageOf(executable.getDeclaringClass());
        filter = new TestTargetFilter(
            context.getExtraClasspath() != null ? context.getExtraClasspath() : new ArrayList<>(),
            ResolvedType.of(executable.getDeclaringClass()));
        builder = new ExpressionBuilder(context.getTirContext());

        FuzzContext fuzz = fuzzContext();
        TestCase first = firstTest(fuzz);
        List<ReplayTarget> kept = new ArrayList<>();
        int iterations = context.getMaxTests() > 0 ? context.getMaxTests() : config.dfuzzCount;
        new FuzzRunner(fuzz, method, iterations, kept::add, new CoverageTracker()).run(first);
        return DumpWriter.writeKept(context.getBasePath(), mutant, executable.getDeclaringClass(),
            kept, this::addAssertions, this::minimize);
    }

    /** The fuzz context, running the tests with Spring. */
    @DoesNotCallUserCode
    FuzzContext fuzzContext() {
        return DefaultFuzzContext.create(builder, new RecordedValuesStore(), filter, context.getIndex(),
            config, spring, context.getTimeoutMillis(), basePackage);
    }

    /**
     * One call of the method, made by the generator harness, on a receiver Spring builds, with a
     * mocked bean for each bean dependency of its class.
     */
    @CallsUserCodeUnprotected
    TestCase firstTest(FuzzContext fuzz) {
        // Spring builds the beans the recorder autowires, so this may run user code.
        TestCase test = record(new SpringAutowireBackend(
            new TreeSet<>(), new ArrayList<>(), context.getTirContext(), spring));
        // A dependency left unmocked must come from the whole application context.
        boolean skipped = MockBeanInjector.injectMockBeans(context, builder, test, method, filter);
        return annotate(test, skipped);
    }

    /** Records one call of the method, with receiver and arguments made by the generator harness. */
    @CallsUserCodeUnprotected
    final TestCase record(TirRecorder recorder) {
        Harness<TirExpression> harness = new Harness<>(
            config, basePackage, context.getClassLoader(), context.getIndex(), filter);
        SafeTimedExecutor.run(context.getTimeoutMillis(), () -> {
            harness.buildInvoker(method.getExecutable(), recorder).call();
            return null;
        }, MethodKey::callOrThrow, null);
        if (!recorder.hasMut()) {
            throw ErrorFactory.noTestsFound(method.getExecutable().getDeclaringClass());
        }
        return recorder.build(method);
    }

    /** The test with assertions, or null when its run did not finish or succeed. */
    @CallsUserCodeUnprotected
    TestCase addAssertions(TestCase test) {
        return SandboxedRunner.execute(test, context);
    }

    /** The test reduced to what its assertions need; an error when it asserts nothing. */
    @CallsUserCodeUnprotected
    TestCase minimize(TestCase test) {
        return new TirMinimizer(spring, context.getIndex()).minimize(test);
    }

    /** Adds the Spring test class annotations chosen for the test's inputs. */
    @DoesNotCallUserCode
    final TestCase annotate(TestCase test, boolean wholeContext) {
        test.getConfigs().addAll(
            SpringTestAnnotations.buildSpringTestAnnotations(spring, test, wholeContext));
        return test;
    }
}
