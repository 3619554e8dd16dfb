/*
 * One operation: list the candidates a rule set offers for a target's scope and name.
 */
package com.zalviren.fuzztest.defaults;

import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.mutation.Mutant;

import java.util.List;

public interface RuleSet {
	List<TargetCandidate> findRules(Mutant target, String name);
}
