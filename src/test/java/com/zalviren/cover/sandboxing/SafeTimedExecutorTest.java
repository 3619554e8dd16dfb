/*
 * Tests SafeTimedExecutor.run, which runs a task on a worker under a time limit and passes
 * failures to a strategy. With MethodKey::callOrThrow failures come back as ErrorInfo, and with
 * SafeCalls::callOrDefault they give the default value passed in. The cases cover timeouts that
 * must really stop the worker, sandbox refusals of exit and of writes outside the temporary
 * directory, and how the task's own exceptions come back. UserCodeSecurityManager keeps the last
 * observed failure and reading it clears it, so the tests read it both to check it and to reset
 * it.
 */
package com.zalviren.cover.sandboxing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.common.hooks.ExecutionHooks;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.errors.ErrorInfo;
import com.zalviren.fuzztest.errors.MethodKey;
import com.zalviren.fuzztest.errors.SafeCalls;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeTimedExecutorTest {
    /**
     * The endless task increments this field, so its loop has an effect and runs until the worker
     * is stopped.
     */
    private static volatile long spins;

    @TempDir
    Path temp;

    /**
     * Installs the hooks once for the class, then reads the last failure to clear anything left
     * over.
     */
    @BeforeAll
    static void installSandbox() {
        ExecutionHooks.INSTANCE.install();
        UserCodeSecurityManager.INSTANCE.getLastObservedFailure();
    }

    /**
     * Runs a task that is expected to fail under callOrThrow and returns its error code; the limit
     * of 5_000 is generous, so only the task's own behavior decides the result.
     */
    private static <T> String errorCode(final Callable<T> task) {
        return assertThrows(ErrorInfo.class,
                () -> SafeTimedExecutor.run(5_000, task,
                        MethodKey::callOrThrow, null)).code;
    }

    @Test
    void endlessLoopIsStoppedAndTimesOut() throws InterruptedException {
        final AtomicReference<Thread> worker = new AtomicReference<>();
        final Callable<String> endless = () -> {
            worker.set(Thread.currentThread());
            while (true) {
                spins++;
            }
        };
        // The loop never ends, so the 200 limit must give the timeout error.
        final ErrorInfo timeout = assertThrows(ErrorInfo.class,
                () -> SafeTimedExecutor.run(200, endless,
                        MethodKey::callOrThrow, null));
        // Only codes are compared, so the "x" passed to the factory does not matter.
        assertEquals(ErrorFactory.timeout("x").code, timeout.code);
        // The join has its own limit, and isAlive must be false, so the worker has to have been
        // stopped and not merely left running.
        worker.get().join(5_000);
        assertFalse(worker.get().isAlive());

        // Under callOrDefault the same timeout returns the default instead of throwing.
        assertEquals("default",
                SafeTimedExecutor.run(200, endless, SafeCalls::callOrDefault, "default"));
    }

    @Test
    void exitAndWritesOutsideTempAreRefusedAndReportedOnce() throws Exception {
        final String violation = ErrorFactory.sandboxingViolation("x", null).code;
        // System.exit is refused and reported as a sandboxing violation rather than ending the
        // JVM.
        assertEquals(violation, errorCode(() -> {
            System.exit(3);
            return null;
        }));
        assertTrue(UserCodeSecurityManager.INSTANCE.getLastObservedFailure().getProblem()
                .contains("exit"));
        // The read above cleared the stored failure.
        assertNull(UserCodeSecurityManager.INSTANCE.getLastObservedFailure());

        // The file system root lies outside the temporary directory wherever the build runs.
        final File outside = new File(File.listRoots()[0], "sandbox-escape.txt");
        assertEquals(violation, errorCode(() -> new FileOutputStream(outside)));
        assertFalse(outside.exists());
        // Read to clear the failure from the refused write before the next case.
        UserCodeSecurityManager.INSTANCE.getLastObservedFailure();

        // A refusal the user code swallows is still reported, once.
        assertEquals("swallowed", SafeTimedExecutor.run(5_000, () -> {
            try {
                System.exit(4);
            } catch (SecurityException e) {
                // user code ignores it
            }
            return "swallowed";
        }, SafeCalls::callOrDefault, null));
        // The SecurityException the task swallowed still left a failure record, and the second
        // read shows it was reported only once.
        assertTrue(UserCodeSecurityManager.INSTANCE.getLastObservedFailure() != null);
        assertNull(UserCodeSecurityManager.INSTANCE.getLastObservedFailure());

        // Inside the temporary directory, writing is allowed.
        final File inside = temp.resolve("allowed.txt").toFile();
        // Writing under the @TempDir path succeeds, and no failure is recorded.
        assertEquals("written", SafeTimedExecutor.run(5_000, () -> {
            new FileOutputStream(inside).close();
            return "written";
        }, MethodKey::callOrThrow, null));
        assertNull(UserCodeSecurityManager.INSTANCE.getLastObservedFailure());
    }

    @Test
    void ownExceptionComesBackAsItself() {
        // callWorkerThread rethrows the task's checked exception as the same object.
        final IOException checked = new IOException("mine");
        assertSame(checked, assertThrows(IOException.class,
                () -> WorkerThread.callWorkerThread(() -> {
                    throw checked;
                })));
        final AssertionError error = new AssertionError("mine");
        // An Error comes back as itself even under callOrDefault, so no default replaces it.
        assertSame(error, assertThrows(AssertionError.class,
                () -> SafeTimedExecutor.run(5_000, () -> {
                    throw error;
                }, SafeCalls::callOrDefault, null)));
        // Under callOrThrow a checked exception is wrapped twice: ErrorInfo's cause is an
        // ExecutionException whose cause is the original exception.
        final ErrorInfo wrapped = assertThrows(ErrorInfo.class,
                () -> SafeTimedExecutor.run(5_000, () -> {
                    throw checked;
                }, MethodKey::callOrThrow, null));
        assertSame(checked, ((ExecutionException) wrapped.getCause()).getCause());
    }
}
