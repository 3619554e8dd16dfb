package com.zalviren.tir;

/**
 * A class-level annotation of a test (its kind and attributes). The kind is the enum
 * {@code com.zalviren.cover.common.AnnotationKind}; the members that carry it come with that enum.
 */
public final class TirConfig {
}
