package com.zalviren.fuzztest.shared.proxy.returns;

import java.util.Collection;

/** A persistent entity class with the mapped superclasses it inherits fields from. */
public interface PersistentEntity {
    MappedClass getInfo();

    Collection<MappedClass> getMappedSuperClasses();
}
