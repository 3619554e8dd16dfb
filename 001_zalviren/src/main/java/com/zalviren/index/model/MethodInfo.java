package com.zalviren.index.model;

/** What the class index knows of one method or constructor. */
public class MethodInfo {
    /** The ASM access flags ({@code Opcodes.ACC_*}). */
    public final int flags;
    /** The field of its own class that the method's body only reads and returns; else null. */
    public final String field;

    public MethodInfo(final int flags, final String field) {
        this.flags = flags;
        this.field = field;
    }
}
