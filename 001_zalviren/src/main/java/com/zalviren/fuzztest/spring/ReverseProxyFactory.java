package com.zalviren.fuzztest.spring;

import com.zalviren.cover.common.io.UserCodeIOCapture;
import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxyAbstractFactory;
import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;

/**
 * This class creates the reverse proxies that are handed to the isolated Spring code:
 * user code IO capture and slf4j backed loggers.
 *
 */
public final class ReverseProxyFactory implements ReverseProxyAbstractFactory {
    public UserCodeIOCaptureHandle captureUserCodeIO() {
        return UserCodeIOCapture.tryCaptureIO();
    }

    @Override
    public LoggerProxy createLogger(Class<?> clz) {
        // Each call makes a new proxy for the given class. Its debug and trace output is dropped.
        return Slf4jLoggerProxy.create(clz);
    }
}
