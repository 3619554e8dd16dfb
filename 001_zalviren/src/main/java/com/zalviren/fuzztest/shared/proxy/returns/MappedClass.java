package com.zalviren.fuzztest.shared.proxy.returns;

import java.util.List;

/** A class that a persistent entity is mapped from: the entity or a mapped superclass. */
public interface MappedClass {
    Class<?> getType();

    List<MappedField> getMappedFields();
}
