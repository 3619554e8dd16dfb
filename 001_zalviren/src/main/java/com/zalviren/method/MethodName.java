package com.zalviren.method;

/**
 * A method named the way the analysis plug-in names its functions and goals:
 * {@code java::a.b.C.m:(I)V:12,14-16}, or without the {@code java::} prefix, the line part or the
 * colon ({@code a.b.C.m(I)V}); the class part may use {@code /}.
 */
public final class MethodName {
    private static final String PREFIX = "java::";

    /** Dotted class name. */
    public final String className;
    public final String methodName;
    /** JVM descriptor with return type, e.g. {@code (I)V}. */
    public final String descriptor;

    private MethodName(final String className, final String methodName, final String descriptor) {
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
    }

    public static MethodName parse(final String name) {
        final String text = name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
        final int open = text.indexOf('(');
        final int close = text.indexOf(')', open);
        if (open < 1 || close < 0) {
            throw new IllegalArgumentException("Not a method name: " + name);
        }
        // The return type runs to the end, or to the colon before the line numbers.
        final int colon = text.indexOf(':', close);
        final String descriptor = text.substring(open, colon < 0 ? text.length() : colon);
        final String owner = text.charAt(open - 1) == ':' ? text.substring(0, open - 1) : text.substring(0, open);
        final int dot = owner.lastIndexOf('.');
        if (dot <= 0 || dot == owner.length() - 1 || descriptor.length() == close - open + 1) {
            throw new IllegalArgumentException("Not a method name: " + name);
        }
        return new MethodName(owner.substring(0, dot).replace('/', '.'), owner.substring(dot + 1), descriptor);
    }

    @Override
    public String toString() {
        return className + "." + methodName + descriptor;
    }
}
