package com.zalviren.fuzztest.shared.proxy.returns;

/** A persistent field of a mapped class. */
public interface MappedField {
    String getFieldName();

    Class<?> getType();

    /** Whether the mapping forbids a null (or blank) value. */
    boolean isRequired();
}
