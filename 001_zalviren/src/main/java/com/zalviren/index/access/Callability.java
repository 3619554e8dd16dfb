package com.zalviren.index.access;

import org.objectweb.asm.Opcodes;

/** Whether generated code may call a member with the given access flags. */
public final class Callability {
    public enum State { CALLABLE, NOT_CALLABLE }

    private static final int NOT_CALLABLE_FLAGS =
            Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_ABSTRACT;

    private Callability() {
    }

    /** Private, synthetic, bridge and abstract members are not callable. */
    public static State of(final int flags) {
        return (flags & NOT_CALLABLE_FLAGS) == 0 ? State.CALLABLE : State.NOT_CALLABLE;
    }
}
