package com.zalviren.combiner.core;

import java.util.List;

/** Folds a recorded trace into a small id, the same in every run for the same trace. */
public final class Combiner {
    private Combiner() {
    }

    /**
     * Combines the first {@code head} and the last {@code tail} entries of the trace (each entry
     * once when they overlap) into an id in {@code [0, bound)}. With {@code ordered} the order of
     * the entries counts; without it only which entries occur (and how often) does. Entries are
     * read through their {@code toString()}, whose hash the JDK fixes for strings, so the id does
     * not depend on the run.
     */
    public static int combine(final List<?> trace, final int head, final int tail, final int bound,
            final boolean ordered) {
        final int size = trace.size();
        final int firstTail = Math.max(Math.min(head, size), size - tail);
        int hash = 0;
        for (int i = 0; i < size; i++) {
            if (i >= head && i < firstTail) {
                continue;
            }
            final int entry = String.valueOf(trace.get(i)).hashCode();
            hash = ordered ? 31 * hash + entry : hash + entry;
        }
        return Math.floorMod(hash, bound);
    }
}
