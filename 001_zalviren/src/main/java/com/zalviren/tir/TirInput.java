package com.zalviren.tir;

import com.zalviren.cover.common.AnnotationKind;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A field of the test class (e.g. an injected bean or a mock), ordered by name. */
public final class TirInput implements Comparable<TirInput> {
    private final ResolvedType type;
    private final String name;
    private final List<TirConfig> configs;

    public TirInput(final ResolvedType type, final String name, final List<TirConfig> configs) {
        this.type = type;
        this.name = name;
        this.configs = new ArrayList<>(configs);
    }

    public ResolvedType getType() {
        return type;
    }

    /** The field name. */
    public String getName() {
        return name;
    }

    /** The field's annotations. */
    public List<TirConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    /** True when one of the field's annotations is of this kind. */
    public boolean hasConfig(final AnnotationKind kind) {
        return configs.stream().anyMatch(c -> c.getAnnotation() == kind);
    }

    @Override
    public int compareTo(final TirInput other) {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof TirInput && name.equals(((TirInput) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + name;
    }
}
