package com.zalviren.fuzztest.runner;

import com.zalviren.fuzztest.main.Outcome;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * One test-generation job: the method to test, where its project and index are, and where the
 * tests and the error report go.
 */
public class FuzzRequest {
    /** Signature of the method under test, {@code a.b.C.m(I)V} or {@code java::a.b.C.m:(I)V}. */
    public String functionName;
    /** Log level name, or null to keep the current one. */
    public String logLevel;
    /** The class index folder (or file). */
    public String indexPath;
    /** The harness configuration file (JSON or java properties). */
    public String configPath;
    /** Name of the error report inside dumpPath. */
    public String reportFile;
    /** Folder that receives the tests, their coverage and the report. */
    public String dumpPath;
    /** Time limit per test run, in milliseconds. */
    public long timeout;
    /** Classpath of the user code. */
    public String classpath;
    /** Number of fuzz iterations; 0 takes the configuration's. */
    public int fuzzCount;
    /** Package prefixes of the classes that may be mocked. */
    public List<String> mockPrefixes;

    /** Runs this request with the fuzzer on a thread of its own. */
    public final Handle start(Fuzzer fuzzer) {
        FutureTask<Outcome> task = new FutureTask<>(() -> fuzzer.run(this));
        Thread thread = new Thread(task, "fuzz " + functionName);
        thread.setDaemon(true);
        thread.start();
        return new Handle(task);
    }

    /** A started request. */
    public static final class Handle {
        private final FutureTask<Outcome> task;

        Handle(FutureTask<Outcome> task) {
            this.task = task;
        }

        /** Waits for the job; a job that failed or was interrupted gives {@link Outcome#failure()}. */
        public Outcome awaitOutcome() {
            try {
                return task.get();
            } catch (ExecutionException e) {
                return Outcome.failure();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Outcome.failure();
            }
        }
    }
}
