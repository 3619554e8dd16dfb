/*
 * Immutable name and test case describing one query, built through a builder whose unset fields
 * stay null.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.tir.TestCase;

public final class SearchQuery {
    private final String name;
    private final TestCase type;

    public static Builder builder() {
        return new Builder();
    }
    private SearchQuery(String name, TestCase type) {
        this.name = name;
        this.type = type;
    }

    public final String getName() {
        return name;
    }

    public final TestCase getType() {
        return type;
    }

    public static final class Builder {
        private String name;
        private TestCase type;

        private Builder() {}

        public final Builder withName(String name) {
            this.name = name;
            return this;
        }

        public final Builder withType(TestCase type) {
            this.type = type;
            return this;
        }

        /**
         * Each build copies the builder's current values into a new query, so the builder can be
         * changed and reused without affecting queries already built.
         */
        public final SearchQuery build() {
            return new SearchQuery(name, type);
        }
    }
}
