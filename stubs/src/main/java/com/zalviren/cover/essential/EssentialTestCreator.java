// Stand-in for the plug-in host's test creator (host program, not rebuilt here): the host's way of
// running a request, which forks a JVM; this stand-in runs the request in this JVM through Fuzzer.
package com.zalviren.cover.essential;

import com.zalviren.fuzztest.main.Outcome;
import com.zalviren.fuzztest.runner.FuzzRequest;
import com.zalviren.fuzztest.runner.Fuzzer;

public class EssentialTestCreator {
    private final Fuzzer fuzzer = new Fuzzer();

    public Outcome createEssentialTests(FuzzRequest request) {
        return request.start(fuzzer).awaitOutcome();
    }
}
