/*
 * Runs the in-process fuzzing job through FuzzRequest.start(new Fuzzer()) on methods of the
 * compiled sample and reads back what it dumped. The dump holds report.json with its error
 * entries, one .json TIR per written test, and a .coverage file beside each test. The sample is
 * compiled and indexed once for all tests, and each test uses its own dump folder. The file also
 * replays written tests with ReplayTirCommand and checks the assertions Sandbox builds for
 * observed values.
 */
package com.zalviren.fuzztest.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.instrumentation.coverage.AgentMethodIdentifier;
import com.zalviren.cover.instrumentation.coverage.CoverageInformation;
import com.zalviren.cover.instrumentation.coverage.CoverageInformationIO;
import com.zalviren.cover.instrumentation.coverage.CoveredBytecodeRanges;
import com.zalviren.cover.instrumentation.coverage.MapBackedCoverageInformation;
import com.zalviren.fuzztest.SampleProject;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.harness.ReplayTirCommand;
import com.zalviren.fuzztest.main.Outcome;
import com.zalviren.fuzztest.main.Sandbox;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.assertions.AssertEquals;

import java.io.File;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine;

/** The plug-in's in-process job: a request through the Fuzzer, read back from the dump. */
class FuzzerTest {

    @TempDir
    static Path project;

    @BeforeAll
    static void buildSampleAndIndex() throws Exception {
        SampleProject.index(project, SampleProject.compile(project).toString());
    }

    /**
     * Each request runs against the sample's classes with 30 fuzz runs.
     */
    private static FuzzRequest request(String functionName, Path dump) {
        return SampleProject.request(project, functionName, project.resolve("classes").toString(), dump, 30);
    }

    private static ErrorReport report(Path dump) throws Exception {
        try (Reader in = Files.newBufferedReader(dump.resolve("report.json"))) {
            return ErrorReport.readJson(in);
        }
    }

    /**
     * Used inside assertion message suppliers, which cannot throw IOException, so a read failure
     * becomes the message text.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }

    /** Runs the job on a method of sample.Bank; the tests it wrote, whose coverage completes the method. */
    private static File[] writtenTests(String method, String descriptor, Path dump) throws Exception {
        Outcome outcome = request("sample.Bank." + method + descriptor, dump)
            .start(new Fuzzer()).awaitOutcome();

        // The report text is read only when the assertion fails.
        assertTrue(outcome.isSuccess(), () -> read(dump.resolve("report.json")));
        assertTrue(report(dump).getEntries().isEmpty());
        List<CoverageInformation> coverage = new ArrayList<>();
        // Every .json file in the dump other than report.json is a written test.
        File[] files = dump.toFile().listFiles((d, name) -> name.endsWith(".json")
            && !name.equals("report.json"));
        assertTrue(files.length > 0);
        for (File tir : files) {
            assertTrue(Files.readString(tir.toPath()).contains("\"statements\""));
            // Each test's coverage sits in a file named after the test with .coverage appended.
            try (Reader in = Files.newBufferedReader(Path.of(tir + ".coverage"))) {
                coverage.add(CoverageInformationIO.fromJSON(in));
            }
        }
        // Coverage is merged across tests because a single test may reach only one branch. For
        // sign, an input above 0 covers the "positive" return and another input covers "not
        // positive", and only their union is complete.
        CoveredBytecodeRanges ranges = MapBackedCoverageInformation.merge(coverage).getMethodCoverage(
            new AgentMethodIdentifier("sample.Bank", method, descriptor));
        assertTrue(ranges.isComplete(), ranges::toString);
        return files;
    }

    @Test
    void writesTestsWhoseCoverageCompletesATwoBranchMethod(@TempDir Path dump) throws Exception {
        writtenTests("sign", "(I)Ljava/lang/String;", dump);
    }

    @Test
    void writesTestsOfAnIntMethodThatAssertTheValueAndReplay(@TempDir Path dump) throws Exception {
        List<String> tests = new ArrayList<>();
        for (File tir : writtenTests("clamp", "(I)I", dump)) {
            // None of clamp's written tests may contain a "cast" entry.
            assertFalse(Files.readString(tir.toPath()).contains("\"cast\""), () -> read(tir.toPath()));
            tests.add(tir.toString());
        }
        ReplayTirCommand replay = new ReplayTirCommand();
        // The positional argument is a file listing the written tests' paths, one per line.
        // Files.write returns that file's path after writing it.
        new CommandLine(replay).parseArgs("--user-cp", project.resolve("classes").toString(),
            Files.write(dump.resolve("tests.txt"), tests).toString());
        assertTrue(replay.runWithDefaults().isSuccess());
    }

    @Test
    void buildsOptionalListAndQueueArgumentsAndNoIntConstantForANullListEntry(@TempDir Path dump) throws Exception {
        // Each method gets its own subfolder, since every run writes its own report.json.
        Path named = Files.createDirectories(dump.resolve("named"));
        assertTrue(request("sample.Bank.named(Ljava/util/Optional;)Ljava/lang/String;", named)
            .start(new Fuzzer()).awaitOutcome().isSuccess(), () -> read(named.resolve("report.json")));
        Path size = Files.createDirectories(dump.resolve("size"));
        assertTrue(request("sample.Bank.size(Ljava/util/List;Ljava/util/AbstractQueue;)I", size)
            .start(new Fuzzer()).awaitOutcome().isSuccess(), () -> read(size.resolve("report.json")));
        Path pair = Files.createDirectories(dump.resolve("pair"));
        assertTrue(request("sample.Bank.pair(I)Ljava/util/List;", pair).start(new Fuzzer())
            .awaitOutcome().isSuccess());
        // pair adds null to its list, and the written tests must not record that null as an int
        // constant with a null value.
        for (File tir : pair.toFile().listFiles((d, name) -> name.endsWith(".json"))) {
            String text = Files.readString(tir.toPath());
            assertFalse(text.contains("\"type\":\"int\",\"value\":null"), text);
        }
    }

    /** The code of the one error the job reported for the method. */
    private static String errorOf(String functionName, Path dump) throws Exception {
        FuzzRequest request = request(functionName, Files.createDirectories(dump));
        // The timeout is lowered from 5000 to 500 so that spin's endless loop hits it sooner.
        request.timeout = 500;
        assertFalse(request.start(new Fuzzer()).awaitOutcome().isSuccess());
        ErrorReport report = report(dump);
        assertEquals(1, report.getEntries().size());
        // The single entry names the function exactly as it was requested.
        assertEquals(functionName, report.getEntries().get(0).signature.signature);
        return report.getEntries().get(0).error.code;
    }

    @Test
    void reportsTheErrorsTheChainClassifies(@TempDir Path dump) throws Exception {
        // R010 is for spin's endless loop, and R013 is for refuse's failing owner.getBalance().
        // R005 is for sample.Missing, a class the sample does not have.
        assertEquals("R010", errorOf("sample.Bank.spin(I)I", dump.resolve("timeout")));
        assertEquals("R013", errorOf("sample.Bank.refuse(I)I", dump.resolve("throws")));
        assertEquals("R005", errorOf("sample.Missing.run()V", dump.resolve("missing")));
    }

    /** The values the test's assertEquals expect, with the methods it calls. */
    private static List<Object> expected(TestCase test) {
        // Only AssertEquals observers whose expected value is a StringConstant count. Int
        // constants are StringConstants too, so 42 shows up here as a value.
        List<Object> values = test.getObservers().stream().filter(AssertEquals.class::isInstance)
            .map(a -> ((AssertEquals) a).getExpected()).filter(StringConstant.class::isInstance)
            .map(c -> ((StringConstant) c).getValue()).collect(Collectors.toList());
        test.getStatements().stream().filter(e -> e.getExecutable() != null)
            .forEach(e -> values.add(e.getExecutable().getName()));
        return values;
    }

    @Test
    void sandboxAssertsWhatAnObservedValueHolds() throws Exception {
        // try-with-resources closes the sandbox first, then the loader that holds the sample's
        // classes.
        try (URLClassLoader loader = new URLClassLoader(
                new URL[] {project.resolve("classes").toUri().toURL()});
             Sandbox sandbox = new Sandbox(loader, new ClassIndex(project.resolve("index").toFile()),
                 "sample")) {
            assertTrue(expected(sandbox.execute(42, "int")).contains(42));
            assertTrue(expected(sandbox.execute("positive", "java.lang.String")).contains("positive"));
            Object account = loader.loadClass("sample.Account").getConstructor().newInstance();
            account.getClass().getMethod("setBalance", int.class).invoke(account, 5);
            // For an Account whose balance was set to 5, the built test calls getBalance and
            // expects 5.
            List<Object> bean = expected(sandbox.execute(account, "sample.Account"));
            assertTrue(bean.contains("getBalance") && bean.contains(5), bean::toString);
        }
    }
}
