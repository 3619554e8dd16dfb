package com.zalviren.fuzztest.runner;

import com.zalviren.fuzztest.harness.HarnessBuilderFactory;
import com.zalviren.fuzztest.harness.HarnessConfig;
import com.zalviren.fuzztest.main.Outcome;
import com.zalviren.method.MethodName;

/**
 * Runs requests in this JVM. Builders for the same classpath share one class loader through the
 * factory, so a Fuzzer is meant to be kept and reused.
 */
public class Fuzzer {
    private final HarnessBuilderFactory factory = new HarnessBuilderFactory();

    /** Generates the tests of one request; the outcome is a success iff no error was reported. */
    @SuppressWarnings("deprecation")
    final Outcome run(FuzzRequest request) {
        HarnessConfig config = new HarnessConfig();
        config.basePath = request.dumpPath;
        config.fileName = request.reportFile;
        config.logLevel = request.logLevel;
        config.indexPath = request.indexPath;
        config.configPath = request.configPath;
        config.classpath = request.classpath;
        // The plug-in names methods as its goals do (java::a.b.C.m:(I)V); the harness takes a.b.C.m(I)V.
        config.fuzzedMethod = MethodName.parse(request.functionName).toString();
        config.timeoutMillis = request.timeout;
        config.maxTests = request.fuzzCount;
        config.extraClasspath = request.mockPrefixes;
        synchronized (factory) {
            return config.toBuilder(factory).runWithDefaults();
        }
    }
}
