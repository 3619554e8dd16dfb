package com.zalviren.fuzztest.shared.proxy;

/** A logger of the engine's side, for code running in the isolated class loader. */
public interface LoggerProxy {
    void debug(String message, Throwable t);

    void trace(String message, Throwable t);

    void info(String message, Throwable t);

    void warn(String message, Throwable t);

    void error(String message, Throwable t);
}
