package com.zalviren.cover.common.template;

/** One part of a split template; {@code value} and {@code text} hold the same string. */
public final class TemplatePart {
    public final PartKind kind;
    public final String value;
    public final String text;

    private TemplatePart(final PartKind kind, final String value) {
        this.kind = kind;
        this.value = value;
        this.text = value;
    }

    public static TemplatePart ofText(final String text) {
        return new TemplatePart(PartKind.TEXT, text);
    }

    public static TemplatePart ofMarker(final String marker) {
        return new TemplatePart(PartKind.MARKER, marker);
    }

    @Override
    public String toString() {
        return kind + ":" + value;
    }
}
