package com.zalviren.cover.sandboxing;

/** A domain switch of the current thread; closing it restores the domain it replaced. */
public final class TemporaryThreadDomain implements AutoCloseable {
    private final Boolean previousUserCode;

    TemporaryThreadDomain(final Boolean previousUserCode) {
        this.previousUserCode = previousUserCode;
    }

    @Override
    public void close() {
        ExecutionContext.setUserCode(previousUserCode);
    }
}
