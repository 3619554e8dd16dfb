package com.zalviren.cover.sandboxing;

/**
 * Runs a {@link Future} on a worker under a time limit; subclasses decide what a timeout or an
 * interrupted wait yields.
 */
public abstract class TimedExecutor<R> {

    /** A task that stores its outcome with setResult. */
    public abstract static class Future<R> {
        private R result;

        protected abstract void executeTask();

        protected final void setResult(final R result) {
            this.result = result;
        }
    }

    /**
     * Returns the result the task set, handleTimeout() if it did not end in time (the worker is
     * stopped), or handleInterruptedException(e) if the waiting thread was interrupted.
     */
    protected final R runWithTimeout(final long timeoutMillis, final Future<R> task) {
        final WorkerThread worker = WorkerThread.start(() -> {
            task.executeTask();
            return null;
        });
        try {
            if (!worker.awaitEnd(timeoutMillis)) {
                worker.kill();
                return handleTimeout();
            }
        } catch (InterruptedException e) {
            return handleInterruptedException(e);
        }
        return task.result;
    }

    protected abstract R handleInterruptedException(InterruptedException e);

    protected abstract R handleTimeout();

    /** Nothing stays open: each task's worker ends with it, or is stopped at its time limit. */
    public void close() {
    }
}
