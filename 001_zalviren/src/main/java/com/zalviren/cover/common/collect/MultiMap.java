package com.zalviren.cover.common.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Several values per key; keys and each key's values keep their insertion order. */
public final class MultiMap<K, V> {
    private final Map<K, List<V>> map = new LinkedHashMap<>();

    public void put(final K key, final V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public void putAll(final K key, final Collection<? extends V> values) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
    }

    /** The live view: one entry per key, with that key's values in order. */
    public Map<K, List<V>> asMap() {
        return map;
    }
}
