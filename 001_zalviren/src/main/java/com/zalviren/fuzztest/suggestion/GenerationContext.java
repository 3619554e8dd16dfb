/*
 * Carries the name, mutant scope and test case of one generation request, plus a depth counter
 * that CompositeSuggester spends on each call. The builder fixes the starting depth and the
 * optional fields; after build, only the depth changes, through decrementDepth.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.mutation.Mutant;
import com.zalviren.tir.TestCase;

public final class GenerationContext {
    private final String name;
    private final Mutant scope;
    private final TestCase type;

    /**
     * The one mutable field, shared by every suggester handed this context.
     */
    private int depth;

    public static GenerationContext.Builder builder(int depth) {
        return new GenerationContext.Builder(depth);
    }
    private GenerationContext(
            final String name,
            final Mutant scope,
            final TestCase type,
            final int depth
    ) {
        this.name = name;
        this.scope = scope;
        this.type = type;
        this.depth = depth;
    }

    public final String getName() {
        return name;
    }

    public final Mutant getScope() {
        return scope;
    }

    public final TestCase getType() {
        return type;
    }

    public final int getDepth() {
        return this.depth;
    }

    /**
     * Pre-decrement, so the new depth is returned: starting at 2, calls return 1, 0, then -1, and
     * CompositeSuggester stops at the first negative result.
     */
    public final int decrementDepth() {
        return --this.depth;
    }

    public static final class Builder {
        private final int depth;

        private String name;
        private Mutant scope;
        private TestCase type;

        private Builder(int depth) { this.depth = depth; }

        public final GenerationContext.Builder withScope(Mutant scope) {
            this.scope = scope;
            return this;
        }

        public final GenerationContext.Builder withName(String name) {
            this.name = name;
            return this;
        }

        public final GenerationContext.Builder withType(TestCase type) {
            this.type = type;
            return this;
        }

        /**
         * Fields never set stay null. The builder can be reused, and each build gives a fresh
         * context with its own counter.
         */
        public final GenerationContext build() {
            return new GenerationContext(name, scope, type, depth);
        }
    }
}
