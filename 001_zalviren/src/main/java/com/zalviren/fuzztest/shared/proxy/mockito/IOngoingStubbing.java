package com.zalviren.fuzztest.shared.proxy.mockito;

/** A stubbing in progress, as Mockito's OngoingStubbing, across class loaders. */
public interface IOngoingStubbing {
    IOngoingStubbing thenReturn(Object value);

    IOngoingStubbing thenThrow(Throwable throwable);

    IOngoingStubbing thenThrow(Class<? extends Throwable> throwableType);
}
