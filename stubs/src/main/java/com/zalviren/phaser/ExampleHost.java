// An example host (not a stand-in): does the analysis orchestrator's part for one method and no
// more. It creates a PhaserWrapper, registers a listener that prints events and traces, runs the
// fuzzer on the method and prints the status.
// Usage: ExampleHost <project classpath> <method> <config.json> [goal to cover...]
// with the method and goals named as the host names them: java::a.b.C.m:(I)V and java::a.b.C.m:(I)V:12-15.
package com.zalviren.phaser;

import com.zalviren.cover.essential.EssentialTestCreator;
import com.zalviren.cover.project.JavaProject;
import com.zalviren.fuzztest.PhaserWrapper;
import com.zalviren.intellij.plugin.preferences.PhaseEvent;
import com.zalviren.phaser.analysis.AnalysisStatus;
import com.zalviren.phaser.json.TestObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

@SuppressWarnings("deprecation")
public class ExampleHost {
    public static void main(String[] args) throws Exception {
        ObjectNode config = (ObjectNode) new ObjectMapper().readTree(new File(args[2]));
        PhaserWrapper wrapper = new PhaserWrapper("fuzztest", null);
        wrapper.addListener(new PhaseListener() {
            @Override
            public void onEvent(PhaseEvent event) {
                System.out.println("event " + event.phase + " " + event.status + " "
                    + event.details.code + ": " + event.details.message);
            }

            @Override
            public void onTrace(TestObject trace) {
                System.out.println("trace " + String.join("; ", trace.coverageLines));
            }
        });
        // The host forks a JVM through its test creator only when the config asks for it.
        EssentialTestCreator creator =
            config.path("forkJvm").asBoolean(true) ? new EssentialTestCreator() : null;
        AnalysisStatus status = wrapper.runFuzzing(null, new JavaProject(args[0], args[0]), args[1],
            Set.copyOf(Arrays.asList(args).subList(3, args.length)), Set.of(), config, 5L, creator);
        System.out.println("status " + status);
    }
}
