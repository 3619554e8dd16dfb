/*
 * Adapts the engine's MockitoProxy interface to Mockito's static API: each method forwards to
 * Mockito, ArgumentMatchers or AdditionalMatchers and hands the result back as an Object. The when
 * method wraps Mockito's OngoingStubbing in a Stubbing, and each then-method wraps the next
 * OngoingStubbing, so chained stubbing stays on the engine's interface. The matcher methods record
 * a matcher in Mockito's per-thread state and return a placeholder. They must therefore be called
 * while building the arguments of the mock call passed to when.
 */
package com.zalviren.cover.proxy.mockito;

import com.zalviren.fuzztest.shared.proxy.mockito.IOngoingStubbing;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;

import org.mockito.AdditionalMatchers;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mockito.stubbing.OngoingStubbing;

/**
 * The MockitoProxy that ProxyLoader loads inside the isolated class loader, so that it links to
 * the Mockito found there.
 */
public final class MockitoBackedProxy implements MockitoProxy {

    @Override
    public IOngoingStubbing when(final Object methodCall) {
        // Mockito stubs the last call made on a mock, so methodCall must be the result of calling
        // the mock just before this.
        return new Stubbing(Mockito.when(methodCall));
    }

    @Override
    public Object stub(final Class<?> type) {
        return Mockito.mock(type);
    }

    @Override
    public void reset(final Object mock) {
        Mockito.reset(mock);
    }

    @Override
    public Object eq(final Object value) {
        return ArgumentMatchers.eq(value);
    }

    @Override
    public Object any() {
        return ArgumentMatchers.any();
    }

    @Override
    public Object anyInt() {
        // Returns the placeholder 0 boxed as an Integer; the caller has to unbox it to pass it to
        // an int parameter.
        return ArgumentMatchers.anyInt();
    }

    @Override
    public Object anyLong() {
        return ArgumentMatchers.anyLong();
    }

    @Override
    public Object anyShort() {
        return ArgumentMatchers.anyShort();
    }

    @Override
    public Object anyFloat() {
        return ArgumentMatchers.anyFloat();
    }

    @Override
    public Object anyDouble() {
        return ArgumentMatchers.anyDouble();
    }

    @Override
    public Object anyBoolean() {
        return ArgumentMatchers.anyBoolean();
    }

    @Override
    public Object anyByte() {
        return ArgumentMatchers.anyByte();
    }

    @Override
    public Object anyChar() {
        return ArgumentMatchers.anyChar();
    }

    @Override
    public Object isA(final Class<?> type) {
        return ArgumentMatchers.isA(type);
    }

    @Override
    public Object isNull() {
        return ArgumentMatchers.isNull();
    }

    @Override
    public Object or(final Object first, final Object second) {
        // Combines the two matchers recorded last, so first and second must be the results of
        // matcher calls made just before.
        return AdditionalMatchers.or(first, second);
    }

    /**
     * Every then-method returns a new wrapper around the OngoingStubbing that Mockito returns, so
     * stubbings chain, for example throw on the first call and return on the second.
     */
    private static final class Stubbing implements IOngoingStubbing {
        private final OngoingStubbing<Object> stubbing;

        Stubbing(final OngoingStubbing<Object> stubbing) {
            this.stubbing = stubbing;
        }

        @Override
        public IOngoingStubbing thenReturn(final Object value) {
            return new Stubbing(stubbing.thenReturn(value));
        }

        @Override
        public IOngoingStubbing thenThrow(final Throwable throwable) {
            return new Stubbing(stubbing.thenThrow(throwable));
        }

        @Override
        public IOngoingStubbing thenThrow(final Class<? extends Throwable> throwableType) {
            return new Stubbing(stubbing.thenThrow(throwableType));
        }
    }
}
