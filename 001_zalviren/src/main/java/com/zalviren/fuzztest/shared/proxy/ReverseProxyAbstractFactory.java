package com.zalviren.fuzztest.shared.proxy;

/** The engine's services that code in the isolated class loader calls back into. */
public interface ReverseProxyAbstractFactory {
    /** Starts capturing the user code's System streams; closing the handle ends it. */
    UserCodeIOCaptureHandle captureUserCodeIO();

    LoggerProxy createLogger(Class<?> clz);
}
