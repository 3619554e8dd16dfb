package com.zalviren.fuzztest.main;

import com.zalviren.cover.sandboxing.WorkerThread;
import com.zalviren.fuzztest.assertions.AssertionGenerator;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.TestCase;

/**
 * Generates test cases on the worker thread.
 */
@CallsUserCodeProtected
public class Sandbox implements AutoCloseable {
    private final AssertionGenerator generator =
        new AssertionGenerator();
    private final ClassLoader classLoader;
    private final ClassIndex index;
    private final String target;

    /** Creates a sandbox over the given class loader and index. */
    @DoesNotCallUserCode
    public Sandbox(ClassLoader classLoader, ClassIndex index, String target) {
        this.classLoader = classLoader;
        this.index = index;
        this.target = target;
    }

    /** Generates a test case on the worker thread. */
    @CallsUserCodeProtected
    public final TestCase execute(Object obj, String template) {
        // Unchecked exceptions pass through unchanged, while checked ones are wrapped in
        // IllegalStateException, so callers need no throws clause.
        try {
            return WorkerThread.callWorkerThread(
                () -> generator.generateTestCase(obj, template, classLoader, index, target));
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("Unexpected exception", ex);
        }
    }

    /** Closes the underlying generator. */
    @Override
    @CallsUserCodeProtected
    public void close() {
        // Closes the generator on the calling thread, not on the worker thread.
        generator.close();
    }
}
