package com.zalviren.fuzztest.filter;

import com.zalviren.index.ClassIndex;
import com.zalviren.tir.model.ExecutableInstance;
import com.zalviren.tir.model.ResolvedType;

/**
 * Selects the classes and methods that generated tests may use.
 */
public interface TargetFilter {

    boolean isEligibleClass(ResolvedType type, FilterOptions options);

    boolean isEligibleMethod(ExecutableInstance method, ClassIndex index);
}
