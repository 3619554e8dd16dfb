package com.zalviren.fuzztest.shared.proxy.mockito;

/**
 * Mockito, reached through an implementation loaded in the isolated class loader (the user's own
 * Mockito when the user's classpath has one). The matcher methods register their matcher and
 * return the placeholder to pass in the stubbed call, boxed.
 */
public interface MockitoProxy {
    /** Starts stubbing the call just made on a mock. */
    IOngoingStubbing when(Object methodCall);

    /** A mock of the type whose methods return default values. */
    Object stub(Class<?> type);

    void reset(Object mock);

    Object eq(Object value);

    Object any();

    Object anyInt();

    Object anyLong();

    Object anyShort();

    Object anyFloat();

    Object anyDouble();

    Object anyBoolean();

    Object anyByte();

    Object anyChar();

    Object isA(Class<?> type);

    Object isNull();

    Object or(Object first, Object second);
}
