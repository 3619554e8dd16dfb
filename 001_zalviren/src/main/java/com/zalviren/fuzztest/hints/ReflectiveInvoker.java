/*
 * Calls a method or constructor by reflection inside a fixed stack of scopes. invoke nests them
 * from outside in: the context class's loader as thread context loader, optional coverage
 * recording, optional value recording, execution hooks, optional write recording and optional read
 * recording, with the reflective call innermost. Each scope is undone in a finally block or
 * try-with-resources, so teardown runs even when the call throws, in the reverse order of setup.
 * Throwables pass through sneakyThrow unchanged rather than wrapped.
 */
package com.zalviren.fuzztest.hints;

import com.zalviren.cover.agent.coverage.ClassCoverageRecording;
import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.common.hooks.ExecutionHooks;
import com.zalviren.fuzztest.assertions.AccessRecorder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.function.Consumer;

public class ReflectiveInvoker {
    @SuppressWarnings("unused")
    public static Object invoke(
            Executable executable,
            Class<?> context,
            Object target,
            Object[] args,
            AccessRecorder writeAccessRecorder,
            AccessRecorder readAccessRecorder,
            boolean generatingCoverage,
            Consumer<Runtime.RecordedValues> logValues) {

        assert (executable != null);
        // target may be null for static methods.
        assert (args != null);

        // Allow calling non-public members.
        executable.setAccessible(true);

        // The nesting order decides which setup and teardown steps each scope encloses; reordering
        // changes, for example, whether hook enter and exit run inside the coverage scope.
        return runWithContextLoader(context, () ->
                runWithCoverage(context, generatingCoverage, () ->
                        runWithValueRecording(context, logValues, () ->
                                runWithHooks(() ->
                                        runWithWriteRecording(writeAccessRecorder,
                                                () -> runWithReadRecording(readAccessRecorder,
                                                        () ->
                                                                doInvoke(executable, target, args))))))
        );
    }

    private interface Invocation {
        Object call();
    }

    /**
     * Method.invoke and Constructor.newInstance wrap an exception thrown by the member in
     * InvocationTargetException, and that wrapper, like any other throwable, is rethrown as is.
     */
    private static Object doInvoke(
            Executable executable, Object target, Object[] args) {
        try {
            return
                    executable instanceof Method
                            ? ((Method) executable).invoke(target, args)
                            : ((Constructor<?>) executable).newInstance(args);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static Object runWithContextLoader(Class<?> context, Invocation work) {
        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        // For a class from the bootstrap loader getClassLoader() returns null, which becomes the
        // context loader for the call; the previous loader is restored in every case.
        Thread.currentThread().setContextClassLoader(context.getClassLoader());
        try {
            return work.call();
        } finally {
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
    }

    /**
     * Run the given invocation inside a {@link ClassCoverageRecording} scope when coverage is
     * requested.
     */
    private static Object runWithCoverage(Class<?> context, boolean generateCoverage, Invocation work) {
        try {
            // With coverage off the call runs with no scope; with it on, the scope is closed
            // whether the call returns or throws.
            if (!generateCoverage) {
                return work.call();
            }

            // We put a coverage-recording scope around the code
            try (ClassCoverageRecording ignored = new ClassCoverageRecording(context)) {
                return work.call();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Run the given invocation with value recording and pass the recorded values to the
     * provided {@code logValues} callback.
     */
    private static Object runWithValueRecording(
            Class<?> context,
            Consumer<Runtime.RecordedValues> logValues,
            Invocation work) {

        if (logValues != null) {
            // We put a value-recording scope around the code.
            Runtime.startRecordingValues(context);
            try {
                return work.call();
            } finally {
                // Recording is stopped, its values printed and passed to logValues even when the
                // call throws, so the callback also sees values from a failed call.
                Runtime.RecordedValues recordedValues = Runtime.stopRecordingValues();
                recordedValues.print();
                logValues.accept(recordedValues);
            }
        }

        // A null callback means no value-recording scope.
        return work.call();
    }

    /**
     * Run the given invocation between the execution hooks' enter and exit calls.
     */
    private static Object runWithHooks(Invocation work) {
        ExecutionHooks.HOOKS.enter();
        try {
            return work.call();
        } finally {
            ExecutionHooks.HOOKS.exit();
        }
    }

    private static Object runWithWriteRecording(
            AccessRecorder writeAccessRecorder, Invocation work) {
        // A null recorder skips recording; otherwise stop is paired with start in finally.
        if (writeAccessRecorder == null) {
            return work.call();
        }

        writeAccessRecorder.startRecordingWrites();
        try {
            return work.call();
        } finally {
            writeAccessRecorder.stopRecordingWrites();
        }
    }

    private static Object runWithReadRecording(
            AccessRecorder readAccessRecorder, Invocation work) {
        if (readAccessRecorder == null) {
            return work.call();
        }

        readAccessRecorder.startRecordingReads();
        try {
            return work.call();
        } finally {
            readAccessRecorder.stopRecordingReads();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
