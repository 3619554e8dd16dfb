package com.zalviren.combiner.naming;

import javax.lang.model.SourceVersion;

public final class NameUtils {
    private NameUtils() {
    }

    /**
     * A field name for a simple class name: lowerCamel, with a leading acronym lowered as a whole
     * ({@code URLParser} gives {@code urlParser}); a Java keyword gets a trailing {@code _}.
     */
    public static String toFieldName(final String simpleName) {
        int upper = 0;
        while (upper < simpleName.length() && Character.isUpperCase(simpleName.charAt(upper))) {
            upper++;
        }
        // Of an acronym followed by a word, the last capital starts the word.
        if (upper > 1 && upper < simpleName.length()) {
            upper--;
        }
        final String name = simpleName.substring(0, upper).toLowerCase() + simpleName.substring(upper);
        return SourceVersion.isKeyword(name) ? name + "_" : name;
    }
}
