package com.zalviren.cover.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.ReverseProxyAbstractFactory;
import com.zalviren.fuzztest.shared.proxy.ReverseProxyControl;
import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;

/**
 * Holds the engine's services for the helpers of one isolated class loader: every helper class is
 * defined anew in each isolated loader, so the static field is per loader.
 */
public final class IsolatedReverseProxy implements ReverseProxyControl {
    private static volatile ReverseProxyAbstractFactory factory;

    @Override
    public void setAbstractFactory(final ReverseProxyAbstractFactory abstractFactory) {
        factory = abstractFactory;
    }

    /** Logs a warning on the engine's side; dropped while no factory is set. */
    static void warn(final Class<?> source, final String message, final Throwable t) {
        if (factory != null) {
            factory.createLogger(source).warn(message, t);
        }
    }

    /** Keeps what the user's code prints out of the engine's output until closed. */
    static UserCodeIOCaptureHandle captureUserCodeIO() {
        return factory != null ? factory.captureUserCodeIO() : () -> { };
    }
}
