/*
 * Compiles a small sample class at test time, loads it through TransientClassLoader, and checks
 * what the instrumentation records while it runs. The first test drives check through the reset,
 * recording-scope and tracker sequence in run. Each branch must give new coverage exactly once,
 * and only the merge of both traces may complete the method. Writing the traces as JSON .coverage
 * files and reading them back must not change the merged result. The second test records values
 * while both methods run and checks that the constants, patterns, casts and failed null checks in
 * the sample's code show up. Coverage is reset and value recording started through static calls
 * before sample code runs.
 */
package com.zalviren.cover.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;
import com.zalviren.cover.agent.coverage.ClassCoverageRecording;
import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.instrumentation.coverage.AgentMethodIdentifier;
import com.zalviren.cover.instrumentation.coverage.BlockCoverageInstrumentationRuntime;
import com.zalviren.cover.instrumentation.coverage.CoverageInformation;
import com.zalviren.cover.instrumentation.coverage.CoverageInformationIO;
import com.zalviren.cover.instrumentation.coverage.MapBackedCoverageInformation;
import com.zalviren.cover.util.coverage.CoverageTracker;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransientClassLoaderTest {

    /**
     * check has exactly two outcomes for the coverage test, and mixed uses the constants 7, 3 and
     * 1.5, the patterns "[a-z]+" and "x+", an instanceof String and a null check on field name,
     * which the recording test looks for.
     */
    private static final String SAMPLE = String.join("\n",
            "package sample;",
            "public class Sample {",
            "    private String name;",
            "    private long count;",
            "    public static String check(String s) {",
            "        if (s.equals(\"magic\")) {",
            "            return \"yes\";",
            "        } else {",
            "            return \"no\";",
            "        }",
            "    }",
            // probes of every kind, which must all pass the verifier
            "    public String mixed(Object o, int n, double d) {",
            "        name = o instanceof String ? (String) o : null;",
            "        for (int i = 0; i < n; i++) { count += n > 7 ? 1L : i; }",
            // NEW right at a jump target, inside a ternary: its frames name the NEW's label
            "        StringBuilder b = new StringBuilder(n < 3 ? \"a\" : \"b\");",
            "        try { b.append(name.length()); } catch (NullPointerException e) { b.append(d > 1.5); }",
            "        if (name != null && java.util.regex.Pattern.matches(\"[a-z]+\", name)) {",
            "            b.append(name.split(\",\", 2).length);",
            "        }",
            "        return b.toString().replaceAll(\"x+\", \"y\");",
            "    }",
            "}");

    @TempDir
    Path dir;

    /**
     * The source goes under src/sample to match its package and is compiled with the JDK's system
     * compiler into classes; a nonzero return code fails here rather than later at loadClass.
     */
    private Class<?> loadSample() throws Exception {
        Path source = dir.resolve("src/sample/Sample.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, SAMPLE);
        Path classes = Files.createDirectories(dir.resolve("classes"));
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), source.toString());
        assertEquals(0, rc);
        return TransientClassLoader.create(List.of(classes.toUri().toURL())).loadClass("sample.Sample");
    }

    /** One fuzz run as FuzzRunner sees it: reset, run in a recording scope, then ask the tracker. */
    private static boolean run(Class<?> sample, String input, CoverageTracker tracker) throws Exception {
        // Reset right before the call, so the tracker sees only the blocks hit by this one input.
        BlockCoverageRuntime.reset();
        try (ClassCoverageRecording ignored = new ClassCoverageRecording(sample)) {
            sample.getMethod("check", String.class).invoke(null, input);
        }
        // Committing only when coverage is new makes a repeat of the same input report nothing
        // new, as the second "magic" run expects.
        boolean newCoverage = tracker.hasNewCoverage();
        if (newCoverage) {
            tracker.commit();
        }
        return newCoverage;
    }

    @Test
    void eachBranchGivesNewCoverageOnceAndBothCompleteTheMethod() throws Exception {
        Class<?> sample = loadSample();
        CoverageTracker tracker = new CoverageTracker();
        AgentMethodIdentifier check =
                new AgentMethodIdentifier("sample.Sample", "check", "(Ljava/lang/String;)Ljava/lang/String;");
        List<CoverageInformation> traces = new ArrayList<>();

        // "magic" takes only the then-branch, so the method is hit but not complete.
        assertTrue(run(sample, "magic", tracker));
        // The snapshot is taken right after each run that found new coverage, so traces holds one
        // run per branch.
        traces.add(BlockCoverageInstrumentationRuntime.getCoverageInstrumentation());
        assertFalse(traces.get(0).getMethodCoverage(check).isComplete());
        // After the commit, the same input adds no block.
        assertFalse(run(sample, "magic", tracker));
        assertTrue(run(sample, "plain", tracker));
        traces.add(BlockCoverageInstrumentationRuntime.getCoverageInstrumentation());
        assertFalse(traces.get(1).getMethodCoverage(check).isComplete());

        // Each trace covers one return, so merging the two covers both and check becomes complete.
        CoverageInformation merged = MapBackedCoverageInformation.merge(traces);
        assertTrue(merged.getMethodCoverage(check).isComplete());

        // Written as .coverage files and read back, the traces merge to the same coverage.
        List<CoverageInformation> readBack = new ArrayList<>();
        // Each trace is written and read back on its own, so the comparison checks both the JSON
        // form and that merge works on deserialized data.
        for (int i = 0; i < traces.size(); i++) {
            Path file = dir.resolve("t" + i + ".coverage");
            try (Writer out = Files.newBufferedWriter(file)) {
                CoverageInformationIO.toJSON(traces.get(i), out);
            }
            try (Reader in = Files.newBufferedReader(file)) {
                readBack.add(CoverageInformationIO.fromJSON(in));
            }
        }
        CoverageInformation mergedBack = MapBackedCoverageInformation.merge(readBack);
        assertEquals(merged.getMethodCoverage(check), mergedBack.getMethodCoverage(check));
        // Comparing the full formatted text covers everything recorded, not just the entry for
        // check.
        assertEquals(CoverageInformationIO.formatAllCoverageInformation(merged),
                CoverageInformationIO.formatAllCoverageInformation(mergedBack));
    }

    @Test
    void recordedValuesHoldTheConstantsTheSampleComparesWith() throws Exception {
        Class<?> sample = loadSample();
        Method check = sample.getMethod("check", String.class);
        Method mixed = sample.getMethod("mixed", Object.class, int.class, double.class);
        Object instance = sample.getConstructor().newInstance();

        // Recording spans both calls until stopRecordingValues returns what was collected.
        Runtime.startRecordingValues(sample);
        // "input" is not "magic", yet the equals call still records "magic" as a compared string.
        check.invoke(null, "input");
        // With o null, name becomes null, so name.length() throws NullPointerException and the
        // catch appends d > 1.5, which is true; n = 2 is below 3, so the builder starts with "a",
        // giving "atrue". The loop runs twice and evaluates n > 7.
        assertEquals("atrue", mixed.invoke(instance, null, 2, 2.0));
        Runtime.RecordedValues values = Runtime.stopRecordingValues();

        assertTrue(values.stringValues.contains("magic"));
        assertTrue(values.patternValues.contains("x+"));
        assertTrue(values.intValues.containsAll(List.of(7, 3)));
        assertTrue(values.doubleValues.contains(1.5));
        assertTrue(values.instanceOfOrCastClasses.contains("java.lang.String"));
        // name != null fails because name was set to null from o, and this is recorded as a failed
        // check on the field name.
        assertTrue(values.failedNullChecks.stream().anyMatch(c -> c.isField() && c.member.equals("name")));
    }
}
