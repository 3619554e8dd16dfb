/*
 * Rule set for types with no defaults: it ignores target and name and returns a new, empty,
 * mutable list on each call.
 */
package com.zalviren.fuzztest.defaults;

import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.mutation.Mutant;

import java.util.ArrayList;
import java.util.List;

final public class EmptyRules
	implements RuleSet
{
	private final static EmptyRules INSTANCE = new EmptyRules();

	public static EmptyRules getInstance() {
		return INSTANCE;
	}

	@Override
	public final List<TargetCandidate> findRules(Mutant target, String name) {
		return new ArrayList<>();
	}
}
