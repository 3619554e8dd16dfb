/*
 * Contract for suggesting ranked target candidates for a type, given target info.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.types.ResolvedType;

import java.util.List;

public interface TargetSuggester {
    List<TargetCandidate> suggest(final ResolvedType start, final TargetInfo targetInfo);
}
