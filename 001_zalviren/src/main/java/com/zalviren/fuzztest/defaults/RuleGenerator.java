/*
 * Answers target suggestions from fixed per-type rule sets: suggest takes the scope and name from
 * the target info, has the selector pick a rule set for the type, and returns that set's matches.
 * The depth and builder fields are read by the rule sets, which cache the first generator passed
 * to them.
 */
package com.zalviren.fuzztest.defaults;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.mutation.Mutant;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.types.ResolvedType;

import java.util.List;

import org.slf4j.Logger;

public class RuleGenerator
		implements TargetSuggester {
	private final Logger log = LogFactory.getLogger(RuleGenerator.class);

	final int depth;
	final ExpressionBuilder factory;
	private final RuleSelector selector;

	public RuleGenerator(ExpressionBuilder factory, int depth) {
		this.factory = factory;
		this.depth = depth;
		this.selector = new RuleSelector(this);
	}

	@Override
	public final List<TargetCandidate> suggest(ResolvedType type, TargetInfo info) {
		Mutant target = info.getScope();
		String name = info.getName();
		// Describes who we are trying to find a candidate for; not used further
		Object[] description = {type.getName(), target != null ? target.getName() : "<unknown>", name != null ? name : "<unknown>"};

		return selector.selectRuleSet(type).findRules(target, name);
	}
}
