package com.zalviren.cover.common.template;

/** What a part of a split template is: plain text, or a piece matched by a marker pattern. */
public enum PartKind {
    TEXT,
    MARKER
}
