package com.zalviren.cover.util;

import java.util.Arrays;
import java.util.List;

/**
 * Which classes generated tests may use: not JDK internals, not this engine, not the mocking and
 * bytecode libraries, and not the JDK types that reach the process, threads, class loading,
 * reflection, files or sockets.
 */
public final class ClassNameFilter {
    private static final List<String> REJECTED_PREFIXES = Arrays.asList(
            "sun.", "com.sun.", "jdk.", "com.zalviren.",
            "org.mockito.", "net.bytebuddy.", "org.objenesis.", "org.objectweb.asm.",
            "java.lang.reflect.", "java.io.File", "java.net.Socket", "java.lang.ProcessBuilder");

    private static final List<String> REJECTED_CLASSES = Arrays.asList(
            "java.lang.Runtime", "java.lang.System", "java.lang.Thread", "java.lang.ClassLoader");

    private ClassNameFilter() {
    }

    /** {@code className} is a binary name such as {@code a.b.C$D} or {@code [La.b.C;}. */
    public static boolean isAllowed(final String className) {
        final String name = className.replace('/', '.');
        for (final String prefix : REJECTED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return !REJECTED_CLASSES.contains(name);
    }
}
