package com.zalviren.cover.util.stream;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * A stateful filter that lets through the first element for each key. Use one predicate per
     * stream: it remembers every key it has seen.
     */
    public static <T> Predicate<T> distinctByKey(final Function<? super T, ?> key) {
        final Set<Object> seen = ConcurrentHashMap.newKeySet();
        return element -> seen.add(key.apply(element));
    }
}
