package com.zalviren.index;

/** A class the index offers as a subtype, with its record for ranking. */
public class Candidate {
    /** The dotted class name. */
    public final String name;
    /** The same dotted class name, under the spelling some callers read. */
    public final String className;
    public final IndexedClass info;

    public Candidate(final IndexedClass info) {
        this.name = info.name;
        this.className = info.name;
        this.info = info;
    }
}
