package com.zalviren.fuzztest.shared.proxy;

/** An active capture of the System streams; closing it restores them. */
public interface UserCodeIOCaptureHandle extends AutoCloseable {
    @Override
    void close();
}
