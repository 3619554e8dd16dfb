/*
 * Holds an ordered list of pattern and supplier pairs; subclasses fill it in their constructors
 * through addRule, and findRules returns one candidate per matching pair.
 */
package com.zalviren.fuzztest.defaults;

import com.zalviren.cover.generation.phaser.RegexMatcher;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.mutation.Mutant;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class RuleSetBase
	implements RuleSet {

	private RuleGenerator context;

	protected RuleSetBase(RuleGenerator context) {
		this.context = context;
	}

	protected List<Pair<RegexMatcher,Supplier<ExpressionArgument>>> rules = new ArrayList<>();

	@Override
	public final List<TargetCandidate> findRules(Mutant target, String name) {
		// Matches keep insertion order and duplicates are not merged; each match calls its
		// supplier anew, so every candidate owns a fresh expression, built with the generator's
		// depth and the generator itself. No match gives an empty list.
		return rules.stream()
			.filter(rule -> rule.key.matches(target, name))
			.map(rule -> new TargetCandidate(rule.value.get(), this.context.depth, this.context))
			.collect(Collectors.toList());
	}

	protected final void addRule(String regex, Class< ? > clazz, Object value) {
		// The constant is created inside the supplier, once per candidate, typed as the given
		// class.
		Supplier<ExpressionArgument> provider = () -> ExpressionArgument.of(context.factory.constant(ResolvedType.of(clazz), value));
		rules.add(new Pair<>(new RegexMatcher(regex),provider));
	}

	protected final void addRule(String regex, Supplier<ExpressionArgument> provider) {
		rules.add(new Pair<>(new RegexMatcher(regex), provider));
	}
}
