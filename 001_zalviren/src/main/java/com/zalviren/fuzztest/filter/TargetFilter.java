/*
 * Contract for deciding which classes, and which methods within them, are eligible as test
 * targets.
 */
package com.zalviren.fuzztest.filter;

import com.zalviren.index.ClassIndex;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

public interface TargetFilter {

    boolean isEligibleClass(ResolvedType type, FilterOptions options);

    boolean isEligibleMethod(ExecutableInstance method, ClassIndex index);
}
