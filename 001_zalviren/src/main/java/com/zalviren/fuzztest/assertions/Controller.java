package com.zalviren.fuzztest.assertions;

import com.zalviren.fuzztest.reflective.ValueSupplier;
import com.zalviren.tir.ast.core.TirExpression;

/**
 * The setters configure a run. isRunning and isStopped report its state separately from start and
 * stop.
 */
public interface Controller {
    public abstract void stop();
    public abstract void setDepth(int i);
    public abstract void setThreads(int i);
    public abstract void setLimit(int i);
    public abstract void start();
    public abstract void check(TirExecutor.ExecutionResult<? extends ValueSupplier> result);

    boolean isRunning();

    boolean accepts(TirExpression expression);

    boolean isStopped();
}
