package com.zalviren.util;

import com.zalviren.combiner.naming.NameUtils;

/** Indentation for trace output, and the names of classes and packages. */
public final class IndentationUtil {
    private IndentationUtil() {
    }

    /** Two spaces per level. */
    public static String indent(final int depth) {
        return "  ".repeat(Math.max(0, depth));
    }

    /**
     * The package of the class a signature names ({@code a.b.C.m(I)V} or {@code a.b.C} gives
     * {@code a.b}): the package a harness searches for its start-up class.
     */
    public static String packageOfSignature(final String signature) {
        final int paren = signature.indexOf('(');
        final String owner = paren < 0
                ? signature
                : signature.substring(0, Math.max(0, signature.lastIndexOf('.', paren)));
        return packageOf(owner.replace('/', '.'));
    }

    /** The name as source code writes it ({@code a.b.Outer.Inner}); the binary name when none. */
    public static String nameOf(final Class<?> type) {
        final String canonical = type.getCanonicalName();
        return canonical != null ? canonical : type.getName();
    }

    /** {@code ""} for the default package; an array's is that of its element type. */
    public static String packageOf(final Class<?> type) {
        return type.getPackageName();
    }

    /** The package part of a dotted class name, {@code ""} when there is none. */
    public static String packageOf(final String className) {
        final int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }

    /** {@code a.b} for {@code a.b.c}; null for a top-level package. */
    public static String parentPackageOf(final String packageName) {
        final int dot = packageName.lastIndexOf('.');
        return dot < 0 ? null : packageName.substring(0, dot);
    }

    /** {@code a/b/C} and {@code La/b/C;} both give {@code a.b.C}. */
    public static String normalizeClassName(final String name) {
        String normalized = name.replace('/', '.');
        if (normalized.startsWith("L") && normalized.endsWith(";")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    /** A variable name for a value of the class: {@code OrderService} gives {@code orderService}. */
    public static String toVariableName(final Class<?> type) {
        return NameUtils.toFieldName(type.getSimpleName());
    }
}
