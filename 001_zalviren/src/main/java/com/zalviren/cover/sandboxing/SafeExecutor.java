package com.zalviren.cover.sandboxing;

import java.util.concurrent.Callable;
import java.util.function.BiFunction;

/** Runs a task through a handler that turns its failures into results or errors. */
public final class SafeExecutor {
    private SafeExecutor() {
    }

    /** Returns handler.apply(task, defaultValue), on the current thread. */
    public static <T> T run(
            final Callable<T> task, final BiFunction<Callable<T>, T, T> handler,
            final T defaultValue) {
        return handler.apply(task, defaultValue);
    }
}
