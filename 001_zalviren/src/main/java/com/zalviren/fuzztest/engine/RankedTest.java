package com.zalviren.fuzztest.engine;

import com.zalviren.common.Equality;
import com.zalviren.tir.TestCase;

/**
 * Wraps a {@link TestCase} with additional data that is used to rank the
 * test among others to determine selection order.
 */
public abstract class RankedTest implements Comparable {

	protected final TestCase tir;
	protected final int testId;
	protected final int depth;
	protected final int rank;

	protected RankedTest(TestCase tir, int testId, int depth, int rank) {
		this.tir = tir;
		this.testId = testId;
		this.depth = depth;
		this.rank = rank;
	}

	public abstract TestRanking apply();

	public final int getDepth() {
		 return this.depth;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append("(rank=").append(rank).append(") ");
		describe(builder);
		// A space is added only when describe did not end with whitespace. With the default empty
		// describe, rank 3 and test 7 give "Name(rank=3) in test 7".
		if (!Character.isWhitespace(builder.charAt(builder.length() - 1))) {
			builder.append(" ");
		}
		builder.append("in test ").append(testId);
		return builder.toString();
	}

	protected void describe(StringBuilder builder) {
		// Empty by default, override me to provide useful additional info depending on the subclass.
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final RankedTest other = (RankedTest) o;
		// Equality uses content only; rank, testId and depth are ignored, and subclasses of
		// different classes are never equal.
		return Equality.equal(tir.getContent(), other.tir.getContent());
	}

	@Override
	public int hashCode() {
		return Equality.hash(tir.getContent());
	}

	@Override
	public int compareTo(Object other) {
		final RankedTest o = (RankedTest) other;
		// Higher ranks should come first, so return inverse of comparing:
		return -Integer.compare(this.rank, o.rank);
	}
}
