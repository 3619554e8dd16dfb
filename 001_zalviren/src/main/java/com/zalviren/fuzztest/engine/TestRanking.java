/*
 * Bundles what applying a RankedTest yields: an optional test case plus a collection of further
 * ranked tests. The public constructors cover the three combinations, and EMPTY has neither part.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.tir.TestCase;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/**
 * Wrapper class which includes TIR as well as a collection of ranked tests.
 */
public final class TestRanking {
	public static TestRanking EMPTY = new TestRanking(Optional.empty(), Collections.emptyList());

	public final Optional<TestCase> tir;
	public final Collection<RankedTest> tests;

	public TestRanking(TestCase tir) {
		this(Optional.of(tir), Collections.emptyList());
	}

	public TestRanking(Collection<RankedTest> tests) {
		this(Optional.empty(), tests);
	}

	public TestRanking(TestCase tir, Collection<RankedTest> tests) {
		this(Optional.of(tir), tests);
	}

	/**
	 * All public constructors delegate here; their Optional.of rejects a null test case with a
	 * NullPointerException.
	 */
	private TestRanking(Optional<TestCase> tir, Collection<RankedTest> tests) {
		this.tir = tir;
		this.tests = tests;
	}
}
