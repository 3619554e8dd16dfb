package com.zalviren.cover.util.rules;

import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.cover.generation.phaser.RegexMatcher;

import java.util.function.Supplier;

/** A rule of a rule set: when the matcher accepts a target, the supplier makes its value. */
public class SuggestionRule<V> extends Pair<RegexMatcher, Supplier<V>> {
    public SuggestionRule(final RegexMatcher matcher, final Supplier<V> supplier) {
        super(matcher, supplier);
    }

    public static <V> SuggestionRule<V> create(final RegexMatcher matcher, final Supplier<V> supplier) {
        return new SuggestionRule<>(matcher, supplier);
    }
}
