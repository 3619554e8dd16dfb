package com.zalviren.cover.sandboxing;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * The thread user code runs on: a daemon with a large stack, the caller's context class loader,
 * starting in the user-code domain. The timed executors stop it when it runs out of time.
 */
public final class WorkerThread extends Thread {
    private static final long STACK_SIZE = 256L * 1024 * 1024;
    private static final long POLL_MILLIS = 50;

    private static volatile long classLoaderLockTimeoutMillis = Long.MAX_VALUE;

    private final Callable<?> task;
    // Read by the waiting thread once the worker has ended.
    Object result;
    Throwable failure;

    private WorkerThread(final Callable<?> task) {
        super(null, null, "zalviren-worker", STACK_SIZE);
        this.task = task;
        setDaemon(true);
        setContextClassLoader(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Runs the task on a worker and waits for it. The task's own exception is rethrown unwrapped.
     * If the worker stays blocked on a lock (such as a class loading lock) for longer than the
     * class loader lock timeout, it is stopped and a TimeoutException is thrown.
     */
    @SuppressWarnings("unchecked")
    public static <T> T callWorkerThread(final Callable<T> task) throws Exception {
        final WorkerThread worker = start(task);
        long blockedSince = -1;
        while (!worker.awaitEnd(POLL_MILLIS)) {
            if (worker.getState() != State.BLOCKED) {
                blockedSince = -1;
            } else if (blockedSince < 0) {
                blockedSince = System.nanoTime();
            } else if ((System.nanoTime() - blockedSince) / 1_000_000
                    >= classLoaderLockTimeoutMillis) {
                worker.kill();
                throw new TimeoutException("the worker was blocked on a lock for more than "
                        + classLoaderLockTimeoutMillis + " ms");
            }
        }
        if (worker.failure instanceof Exception) {
            throw (Exception) worker.failure;
        } else if (worker.failure instanceof Error) {
            throw (Error) worker.failure;
        } else if (worker.failure != null) {
            throw new ExecutionException(worker.failure);
        }
        return (T) worker.result;
    }

    public static void setClassLoaderLockTimeoutMillis(final long millis) {
        classLoaderLockTimeoutMillis = millis;
    }

    static WorkerThread start(final Callable<?> task) {
        final WorkerThread worker = new WorkerThread(task);
        worker.start();
        return worker;
    }

    /** Waits up to millis for the task to end; true if it ended. Stops the worker if interrupted. */
    boolean awaitEnd(final long millis) throws InterruptedException {
        try {
            // 0 or less waits without limit, as Thread.join(0) does.
            join(Math.max(millis, 0));
        } catch (InterruptedException e) {
            kill();
            throw e;
        }
        return !isAlive();
    }

    /** Interrupts the worker, then stops it; where Thread.stop is gone the daemon is abandoned. */
    @SuppressWarnings("deprecation")
    void kill() {
        interrupt();
        try {
            stop();
        } catch (UnsupportedOperationException e) {
            // JDK 20 and later: the daemon thread is left to run out.
        }
    }

    @Override
    public void run() {
        ExecutionContext.setUserCode(Boolean.TRUE);
        try {
            result = task.call();
        } catch (Throwable t) {
            failure = t;
        }
    }
}
