package com.zalviren.cover.common;

import com.zalviren.cover.common.template.TemplatePart;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits a text into text parts and the marker parts that the given patterns match. */
public final class TemplateParser {
    private TemplateParser() {
    }

    /**
     * Scans left to right; at each step the earliest match of any pattern becomes a marker (on a
     * tie, the pattern listed first). Text between markers becomes text parts; empty text parts
     * are left out. For example {@code "a${x}b"} with {@code \$\{[^}]*\}} gives
     * {@code a}, marker {@code ${x}}, {@code b}.
     */
    public static List<TemplatePart> parse(final List<Pattern> patterns, final String text) {
        final List<TemplatePart> parts = new ArrayList<>();
        final List<Matcher> matchers = new ArrayList<>();
        for (final Pattern pattern : patterns) {
            matchers.add(pattern.matcher(text));
        }
        int position = 0;
        while (position < text.length()) {
            Matcher best = null;
            for (final Matcher matcher : matchers) {
                // An empty match would never advance, so only non-empty matches count.
                if (findNonEmpty(matcher, position)
                        && (best == null || matcher.start() < best.start())) {
                    best = matcher;
                }
            }
            if (best == null) {
                break;
            }
            if (best.start() > position) {
                parts.add(TemplatePart.ofText(text.substring(position, best.start())));
            }
            parts.add(TemplatePart.ofMarker(best.group()));
            position = best.end();
        }
        if (position < text.length()) {
            parts.add(TemplatePart.ofText(text.substring(position)));
        }
        return parts;
    }

    private static boolean findNonEmpty(final Matcher matcher, final int from) {
        int start = from;
        while (start <= matcher.regionEnd() && matcher.find(start)) {
            if (matcher.end() > matcher.start()) {
                return true;
            }
            start = matcher.start() + 1;
        }
        return false;
    }
}
