package com.zalviren.cover.spring;

import java.util.HashMap;
import java.util.Map;

/** Keeps field names unique within one generated class: {@code name}, {@code name2}, ... */
public final class FieldNameGenerator {
    private final Map<String, Integer> uses = new HashMap<>();

    public String uniqueName(final String name) {
        final int count = uses.merge(name, 1, Integer::sum);
        return count == 1 ? name : name + count;
    }
}
