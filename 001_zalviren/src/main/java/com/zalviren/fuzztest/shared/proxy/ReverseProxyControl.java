package com.zalviren.fuzztest.shared.proxy;

/** The isolated side's hold on the engine's services. */
public interface ReverseProxyControl {
    void setAbstractFactory(ReverseProxyAbstractFactory factory);
}
