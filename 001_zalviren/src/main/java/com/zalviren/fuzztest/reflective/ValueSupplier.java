/*
 * Single-method supplier of a value, typed only as Object.
 */
package com.zalviren.fuzztest.reflective;

public interface ValueSupplier {
    public Object getValue();
}
