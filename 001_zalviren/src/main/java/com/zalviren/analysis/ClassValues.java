package com.zalviren.analysis;

public final class ClassValues {
    private ClassValues() {
    }

    /** The package a harness for the class's methods searches for values: the class's own. */
    public static String packageOf(final Class<?> type) {
        return type.getPackageName();
    }
}
