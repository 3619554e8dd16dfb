package com.zalviren.tir;

import com.zalviren.cover.common.AnnotationKind;
import com.zalviren.cover.common.ClassLiteral;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** An annotation of the test class or of one of its fields: its kind and its class-literal attributes. */
public final class TirConfig {
    private final AnnotationKind annotation;
    private final Map<String, ClassLiteral[]> attributes;

    public TirConfig(final AnnotationKind annotation) {
        this(annotation, Collections.emptyMap());
    }

    public TirConfig(final AnnotationKind annotation, final Map<String, ClassLiteral[]> attributes) {
        this.annotation = annotation;
        this.attributes = Collections.unmodifiableMap(new TreeMap<>(attributes));
    }

    public AnnotationKind getAnnotation() {
        return annotation;
    }

    /** The attributes by name, in name order. */
    public Map<String, ClassLiteral[]> getAttributes() {
        return attributes;
    }
}
