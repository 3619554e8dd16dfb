package com.zalviren.fuzztest.suggestion.pattern;

import com.github.curiousoddman.rgxgen.RgxGen;

import java.util.Random;

/** Turns a regular expression recorded from user code into a string it matches. */
public final class PatternConverter {
    private PatternConverter() {
    }

    /** The same regex always gives the same sample, so runs are reproducible. */
    public static String convert(String regex) {
        return RgxGen.parse(regex).generate(new Random(regex.hashCode()));
    }
}
