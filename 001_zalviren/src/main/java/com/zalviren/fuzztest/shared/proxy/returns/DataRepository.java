package com.zalviren.fuzztest.shared.proxy.returns;

/** A Spring Data repository, built and understood by the isolated side only. */
public interface DataRepository {
}
