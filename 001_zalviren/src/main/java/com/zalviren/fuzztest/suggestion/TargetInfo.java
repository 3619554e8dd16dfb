/*
 * Describes the target a suggestion is made for: its annotation strings, mutant scope, name, test
 * case, a fixed depth and an enabled flag. All values are set on a builder and copied into an
 * immutable instance by build. Unlike GenerationContext, the depth here is final and never counts
 * down, so suggesters read it without spending it.
 */
package com.zalviren.fuzztest.suggestion;

import com.zalviren.mutation.Mutant;
import com.zalviren.tir.TestCase;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class TargetInfo {
    /**
     * Null unless the builder's fromAnnotations was called. An empty list means it was called with
     * a null element or with one that has no declared annotations.
     */
    private final List<String> annotations;
    private final Mutant scope;
    private final String name;
    private final TestCase type;
    private final int depth;
    /**
     * False unless withEnabled(true) was called on the builder, since a boolean field starts
     * false.
     */
    private final boolean enabled;

    public static Builder builder(int depth) {
        return new Builder(depth);
    }
    private TargetInfo(
            final List<String> annotations,
            final Mutant scope,
            final String name,
            final TestCase type,
            final int depth,
            final boolean enabled
    ) {
        this.annotations = annotations;
        this.scope = scope;
        this.name = name;
        this.type = type;
        this.depth = depth;
        this.enabled = enabled;
    }

    public final List<String> getAnnotations() {
        return annotations;
    }

    public final Mutant getScope() {
        return scope;
    }

    public final String getName() {
        return name;
    }

    public final TestCase getType() {
        return type;
    }

    public final int getDepth() {
        return depth;
    }

    public final boolean isEnabled() { return enabled; }

    public static final class Builder {
        private final int depth;

        private List<String> annotations;
        private Mutant scope;
        private String name;
        private TestCase type;
        private boolean enabled;

        /**
         * Depth is the only value required up front; every other field is optional and stays null
         * or false if never set.
         */
        private Builder(int depth) {
            this.depth = depth;
        }

        /**
         * Takes only annotations declared directly on the element, not inherited ones, each turned
         * into its toString form; a null element gives none. Calling it again replaces the
         * previous list.
         */
        public final Builder fromAnnotations(AnnotatedElement methodOrField) {
            this.annotations = Arrays.stream(methodOrField == null
                    ? new Annotation[0] : methodOrField.getDeclaredAnnotations())
                    .map(Annotation::toString)
                    .collect(Collectors.toList());
            return this;
        }

        public final Builder withScope(Mutant scope) {
            this.scope = scope;
            return this;
        }

        public final Builder withName(String name) {
            this.name = name;
            return this;
        }

        public final Builder withType(TestCase type) {
            this.type = type;
            return this;
        }

        public final Builder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * The annotations list is passed by reference, so getAnnotations returns the same list the
         * builder created. A later fromAnnotations call makes a new list and leaves infos already
         * built unchanged.
         */
        public final TargetInfo build() {
            return new TargetInfo(annotations, scope, name, type, depth, enabled);
        }
    }
}
