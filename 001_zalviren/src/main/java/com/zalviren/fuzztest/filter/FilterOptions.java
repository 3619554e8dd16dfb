/*
 * Immutable options made through Builder. Its one flag lets TestTargetFilter accept classes that
 * match none of the allowed prefixes.
 */
package com.zalviren.fuzztest.filter;

public final class FilterOptions {

    private final boolean includeUnlisted;

    public final boolean getIncludeUnlisted() {
        return includeUnlisted;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * Defaults to false, so a builder with nothing set yields options that honour the prefix
         * list.
         */
        private boolean includeUnlisted;

        private Builder() {}

        public final Builder setIncludeUnlisted(final boolean includeUnlisted) {
            this.includeUnlisted = includeUnlisted;
            return this;
        }

        public final FilterOptions build() {
            return new FilterOptions(includeUnlisted);
        }
    }

    private FilterOptions(final boolean includeUnlisted) {
        this.includeUnlisted = includeUnlisted;
    }
}
