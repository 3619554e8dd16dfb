package com.zalviren.cover.util;

import com.zalviren.cover.common.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    /** Pairs the elements at equal positions; the longer list's extra elements are dropped. */
    public static <A, B> List<Pair<A, B>> zip(final List<A> left, final List<B> right) {
        final int size = Math.min(left.size(), right.size());
        final List<Pair<A, B>> pairs = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            pairs.add(Pair.of(left.get(i), right.get(i)));
        }
        return pairs;
    }
}
