package com.zalviren.cover.common;

/** A class literal as an annotation value: {@code Simple.class}, with the fully qualified name. */
public final class ClassLiteral {
    public final String fqName;
    public final String simpleName;

    public ClassLiteral(final String fqName, final String simpleName) {
        this.fqName = fqName;
        this.simpleName = simpleName;
    }

    @Override
    public String toString() {
        return simpleName + ".class";
    }
}
