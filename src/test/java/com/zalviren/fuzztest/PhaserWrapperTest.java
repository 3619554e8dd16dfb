/*
 * Runs PhaserWrapper.runFuzzing end to end on the compiled sample project, as its host would, and
 * checks the AnalysisStatus it returns along with what reached a PhaseListener. Each test passes a
 * function name, cover and ignore goal sets, a JSON config and, optionally, a host test creator.
 * The INDEX placeholder in the config becomes the path of project/index. Events collect the
 * reported errors, and traces collect the executed tests with their covered lines.
 */
package com.zalviren.fuzztest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.essential.EssentialTestCreator;
import com.zalviren.cover.project.JavaProject;
import com.zalviren.intellij.plugin.preferences.PhaseEvent;
import com.zalviren.phaser.PhaseListener;
import com.zalviren.phaser.PhaseStatus;
import com.zalviren.phaser.analysis.AnalysisStatus;
import com.zalviren.phaser.json.TestObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in job as its host runs it: goals, config, index, fuzzer (in process or forked), dump. */
@SuppressWarnings("deprecation")
class PhaserWrapperTest {

    @TempDir
    static Path project;

    private static JavaProject javaProject;

    /**
     * These are instance fields, so under JUnit's default per-method lifecycle each test starts
     * with empty lists.
     */
    private final List<PhaseEvent> events = new ArrayList<>();
    private final List<TestObject> traces = new ArrayList<>();

    @BeforeAll
    static void compileSample() throws Exception {
        String classes = SampleProject.compile(project).toString();
        javaProject = new JavaProject(classes, classes);
    }

    private AnalysisStatus run(String function, Set<String> cover, Set<String> ignore,
                               String config, EssentialTestCreator creator) throws Exception {
        PhaserWrapper wrapper = new PhaserWrapper("fuzztest", null);
        wrapper.addListener(new PhaseListener() {
            @Override
            public void onEvent(PhaseEvent event) {
                events.add(event);
            }

            @Override
            public void onTrace(TestObject trace) {
                traces.add(trace);
            }
        });
        // The config is parsed only after the placeholder is swapped for the real index path,
        // because the tests' JSON literals cannot know the temporary folder.
        ObjectNode node = (ObjectNode) new ObjectMapper().readTree(
            config.replace("INDEX", project.resolve("index").toString()));
        return wrapper.runFuzzing(null, javaProject, function, cover, ignore, node, 5L, creator);
    }

    @Test
    void fullCoverageInThisJvmWithTheTracesToTheListeners() throws Exception {
        String sign = "java::sample.Bank.sign:(I)Ljava/lang/String;";
        assertEquals(AnalysisStatus.FULLCOVERAGE, run(sign, Set.of(sign + ":4-7"), Set.of(),
            "{\"indexPath\": \"INDEX\", \"forkJvm\": false, \"dFuzzCount\": 30}", null));
        assertTrue(events.isEmpty());
        assertFalse(traces.isEmpty());
        // The first trace's coverage lines mention sign, which ties the trace to the target
        // method.
        assertTrue(String.join("", traces.get(0).coverageLines).contains("sign"));
    }

    @Test
    void insufficientCoverageThroughTheHostsTestCreator() throws Exception {
        // never's condition x > 0 && x < 0 cannot hold, so its "both" line stays uncovered and the
        // job ends with insufficient coverage. This runs with the default forkJvm, which is true.
        assertEquals(AnalysisStatus.INSUFFICIENTCOVERAGE, run("sample.Bank.never(I)Ljava/lang/String;",
            Set.of(), Set.of(), "{\"indexPath\": \"INDEX\"}", new EssentialTestCreator()));
        assertTrue(events.isEmpty());
    }

    @Test
    void everyReportedErrorIsAnEvent() throws Exception {
        // owner is never assigned in Bank's code, so owner.getBalance() fails on a freshly built
        // Bank. The job reports this as exactly one ERROR event with code R013.
        assertEquals(AnalysisStatus.ERROR, run("sample.Bank.refuse(I)I", null, null,
            "{\"indexPath\": \"INDEX\", \"forkJvm\": false}", null));
        assertEquals(1, events.size());
        assertEquals(PhaseStatus.ERROR, events.get(0).status);
        assertEquals("R013", events.get(0).details.code);
    }

    @Test
    void anIgnoredFunctionReturnsBeforeTheConfigIsRead() throws Exception {
        String sign = "java::sample.Bank.sign:(I)Ljava/lang/String;";
        // The config "{}" lacks the indexPath that PhaserConfig requires. Getting FUNCTIONIGNORED
        // instead of an exception shows the ignore check returns before the config is read.
        assertEquals(AnalysisStatus.FUNCTIONIGNORED,
            run(sign, Set.of(), Set.of(sign + ":4-7"), "{}", null));
        assertTrue(events.isEmpty() && traces.isEmpty());
    }
}
