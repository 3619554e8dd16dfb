package com.zalviren.fuzztest.engine;

import com.zalviren.common.Equality;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.tir.TestCase;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * A queue of {@link RankedTest}s that can be added to, truncated, or popped.
 */
public class TestCaseQueue {

	private static final Logger LOG = LogFactory.getLogger(TestCaseQueue.class);

	private List<RankedTest> entries = new LinkedList<>();

	public final boolean add(RankedTest element) {
		return entries.add(element);
	}

	public final boolean addAll(Collection<RankedTest> elements) {
		return entries.addAll(elements);
	}

	public final boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Remove duplicates and excess items after sorting in the defined order of {@link RankedTest}.
	 */
	public final void truncate(int maxSize) {
		// Sorting comes before distinct, and distinct keeps the first of equal entries, so among
		// duplicates the highest rank survives. Equal ranks keep insertion order. The limit counts
		// unique entries, and a negative maxSize throws IllegalArgumentException.
		entries = entries.stream().sorted().distinct().limit(maxSize).collect(Collectors.toList());
	}

	public final void logContents() {
		if (!LOG.isDebugEnabled()) {
			return;
		}
		// The entries are only walked here; no output is produced.
		entries.size();
		entries.stream().limit(5).forEachOrdered(test -> {
		});
		if (LOG.isTraceEnabled()) {
			entries.stream().skip(5).forEachOrdered(test -> {
			});
		}
	}

	/**
	 * Remove and return the first element of this queue. The queue is expected to be ordered in the
	 * {@link RankedTest#compareTo} order.
	 */
	public final RankedTest poll() {
		// Throws IndexOutOfBoundsException on an empty queue, so callers check isEmpty first.
		return entries.remove(0);
	}

	static final class TirKey {
		private final TestCase tir;

		public TirKey(TestCase tir) {
			this.tir = tir;
		}

		@Override
		public final int hashCode() {
			// Hash and equality both use only the TIR content, so two distinct TestCase objects
			// with equal content count as one key.
			return Equality.hash(tir.getContent());
		}

		@Override
		public final boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			if (other.getClass() != getClass()) {
				return false;
			}
			final TirKey key = (TirKey) other;
			return Equality.equal(this.tir.getContent(), key.tir.getContent());
		}
	}

	private final Set<TirKey> seenTirs = new HashSet<>();

	public final boolean addUnique(TestCase tir) {
		// Returns false when equal content was already seen. Seen keys are never removed.
		return seenTirs.add(new TirKey(tir));
	}
}
