package com.zalviren.cover.instrumentation.coverage;

import java.util.BitSet;

/**
 * The basic blocks of one method that ran: block i is covered when bit i is set; total is the
 * method's block count. Immutable.
 */
public final class CoveredBytecodeRanges {

    private final int total;
    private final BitSet covered;

    public CoveredBytecodeRanges(int total, BitSet covered) {
        this.total = total;
        this.covered = (BitSet) covered.clone();
    }

    public int total() {
        return total;
    }

    public BitSet covered() {
        return (BitSet) covered.clone();
    }

    /** True when every block of the method ran. */
    public boolean isComplete() {
        return covered.cardinality() >= total;
    }

    /** The blocks covered by either; the total is the larger one. */
    public CoveredBytecodeRanges union(CoveredBytecodeRanges other) {
        BitSet both = covered();
        both.or(other.covered);
        return new CoveredBytecodeRanges(Math.max(total, other.total), both);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CoveredBytecodeRanges
                && total == ((CoveredBytecodeRanges) o).total
                && covered.equals(((CoveredBytecodeRanges) o).covered);
    }

    @Override
    public int hashCode() {
        return 31 * total + covered.hashCode();
    }

    /** For example "3/4". */
    @Override
    public String toString() {
        return covered.cardinality() + "/" + total;
    }
}
