package com.zalviren.cover.generation.phaser;

import com.zalviren.mutation.Mutant;

import java.util.regex.Pattern;

/**
 * Matches a value's target against a regular expression. The key matched is
 * {@code "<class>:<method>:<name>"}, each part empty when unknown, so {@code ^[^:]*:[^:]*:[Ff]rom$}
 * matches any parameter or field named {@code from}.
 */
public final class RegexMatcher {
    private final Pattern pattern;

    public RegexMatcher(final String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /** {@code target} and {@code name} may be null. */
    public boolean matches(final Mutant target, final String name) {
        final String key = orEmpty(target == null ? null : target.className) + ":"
                + orEmpty(target == null ? null : target.name) + ":" + orEmpty(name);
        return pattern.matcher(key).matches();
    }

    private static String orEmpty(final String part) {
        return part == null ? "" : part;
    }

    @Override
    public String toString() {
        return pattern.pattern();
    }
}
