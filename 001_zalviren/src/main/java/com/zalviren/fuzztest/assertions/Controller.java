package com.zalviren.fuzztest.assertions;

import com.zalviren.fuzztest.reflective.ValueSupplier;
import com.zalviren.tir.ast.core.TirExpression;

/**
 * The add methods accumulate the amounts drained in a run. The accepts methods report, separately
 * from start and stop, whether a value is still to be observed.
 */
public interface Controller {
    public abstract void stop();
    public abstract void addReturnCost(int cost);
    public abstract void addArgumentCost(int cost);
    public abstract void addReceiverCost(int cost);
    public abstract void start();
    public abstract void check(TirExecutor.ExecutionResult<? extends ValueSupplier> result);

    boolean acceptsReturnValue();

    boolean acceptsArgument(TirExpression expression);

    boolean acceptsReceiver();
}
