/*
 * Runs the fuzzing job on Opener.open, whose Box<String> parameter has two indexed
 * implementations. Before the run, the class file of BadBox's second interface is deleted, so
 * BadBox stays listed in the index but cannot be loaded. The job must still succeed and build its
 * argument from GoodBox.
 */
package com.zalviren.fuzztest.hints;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.fuzztest.SampleProject;
import com.zalviren.fuzztest.main.Outcome;
import com.zalviren.fuzztest.runner.Fuzzer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The job on a method taking a generic interface, one of whose indexed implementations cannot load. */
class SubtypeSearchTest {

    private static final String[][] SOURCES = {
        {"box/Box.java", "package box; public interface Box<T> { T get(); }"},
        {"box/Extra.java", "package box; public interface Extra { }"},
        {"box/BadBox.java", "package box; public class BadBox implements Box<String>, Extra { public String get() { return \"bad\"; } }"},
        {"box/GoodBox.java", "package box; public class GoodBox implements Box<String> { public String get() { return \"good\"; } }"},
        {"box/Opener.java", "package box; public class Opener { public String open(Box<String> box) { return \"opened \" + box.get(); } }"},
    };

    @Test
    void anImplementationWhoseDependencyIsMissingIsSkipped(@TempDir Path project) throws Exception {
        String classes = SampleProject.compile(project, SOURCES, List.of()).toString();
        // Indexing runs before the deletion, so the index still records both BadBox and Extra.
        SampleProject.index(project, classes);
        // BadBox's interface is left off the classpath, as an optional dependency would be.
        Files.delete(Path.of(classes, "box", "Extra.class"));
        // The project folder doubles as the dump, which is why report.json and the written test
        // are read from it. The request asks for 10 fuzz runs.
        Outcome outcome = SampleProject.request(project, "box.Opener.open(Lbox/Box;)Ljava/lang/String;",
            classes, project, 10).start(new Fuzzer()).awaitOutcome();
        assertTrue(outcome.isSuccess(), Files.readString(project.resolve("report.json")));
        // The written test's recorded value "opened good" shows that the argument was a GoodBox.
        assertTrue(Files.readString(project.resolve("box.Opener.open-0.json")).contains("\"value\":\"opened good\""));
    }
}
