package com.zalviren.cover.sandboxing;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;

/**
 * Runs a task on a worker under a time limit. The handler (e.g. MethodKey::callOrThrow or
 * SafeCalls::callOrDefault) receives a callable that runs the task and classifies its outcome:
 * it throws TimeoutException when the limit is reached (the worker is stopped), the sandbox's
 * ForbiddenByPolicyException as is, and any other failure of the task wrapped in an
 * ExecutionException, like Future.get.
 */
public final class SafeTimedExecutor {
    private SafeTimedExecutor() {
    }

    /** Long.MAX_VALUE or 0 as timeoutMillis means no limit. */
    public static <T> T run(
            final long timeoutMillis, final Callable<T> task,
            final BiFunction<Callable<T>, T, T> handler, final T defaultValue) {
        return handler.apply(() -> call(timeoutMillis, task), defaultValue);
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(final long timeoutMillis, final Callable<T> task)
            throws InterruptedException, TimeoutException, ExecutionException {
        final WorkerThread worker = WorkerThread.start(task);
        if (!worker.awaitEnd(timeoutMillis)) {
            worker.kill();
            throw new TimeoutException(timeoutMillis + " ms");
        }
        if (worker.failure instanceof ForbiddenByPolicyException) {
            throw (ForbiddenByPolicyException) worker.failure;
        } else if (worker.failure != null) {
            throw new ExecutionException(worker.failure);
        }
        return (T) worker.result;
    }
}
