/*
 * Rewrites one class file through the ASM tree API and returns the new bytes. Each method with
 * code, apart from bridge methods, first gets its value and field probes and then its block
 * probes, and the class is written back with only the maximum stack and locals recomputed. Block
 * probes carry a method id from BlockCoverageInstrumentationRuntime plus a block index, while the
 * other probes call static methods of the agent's Runtime class. Both passes rely on each probe
 * being stack-neutral, so existing frames still describe the code around them.
 */
package com.zalviren.cover.instrumentation;

import com.zalviren.cover.instrumentation.coverage.BlockCoverageInstrumentationRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Adds the probes to one class file. Every probe leaves the operand stack as it found it, so the
 * class's stack map frames stay valid and only the maximum stack size is recomputed.
 * <ul>
 * <li>Block probes: {@code BlockCoverageRuntime.hit(method, block)} at the start of each basic
 * block (method entry, jump and switch targets, exception handlers, the fall-through of a
 * conditional jump).</li>
 * <li>Field probes: {@code Runtime.fieldRead/fieldWrite(objOrClass, name)} before field reads
 * and writes (not the writes of constructors, whose object may be uninitialised).</li>
 * <li>Value probes: the strings passed to String comparisons, the regexes compiled or matched,
 * int, long, float and double constants compared with, null tests (with the member whose value
 * was tested), and the classes of instanceof and casts.</li>
 * </ul>
 */
final class ClassInstrumenter implements Opcodes {

    /**
     * Internal names (with slashes) of the classes the probes call; the calls are linked by name
     * only when instrumented code runs, so these must match the real classes and their method
     * descriptors exactly.
     */
    private static final String BLOCKS = "com/zalviren/cover/agent/coverage/BlockCoverageRuntime";
    private static final String VALUES = "com/zalviren/cover/agent/readwrite/Runtime";

    /** String methods whose receiver and argument are recorded, by name + descriptor. */
    private static final Set<String> STRING_COMPARISONS = Set.of(
            "java/lang/String.equals(Ljava/lang/Object;)Z",
            "java/lang/String.equalsIgnoreCase(Ljava/lang/String;)Z",
            "java/lang/String.startsWith(Ljava/lang/String;)Z",
            "java/lang/String.endsWith(Ljava/lang/String;)Z",
            "java/lang/String.contains(Ljava/lang/CharSequence;)Z",
            "java/lang/String.contentEquals(Ljava/lang/CharSequence;)Z",
            "java/lang/String.compareTo(Ljava/lang/String;)I",
            "java/lang/String.compareToIgnoreCase(Ljava/lang/String;)I",
            "java/util/Objects.equals(Ljava/lang/Object;Ljava/lang/Object;)Z");

    /** Methods whose last argument is a regex. */
    private static final Set<String> REGEX_LAST = Set.of(
            "java/lang/String.matches(Ljava/lang/String;)Z",
            "java/lang/String.split(Ljava/lang/String;)[Ljava/lang/String;",
            "java/util/regex/Pattern.compile(Ljava/lang/String;)Ljava/util/regex/Pattern;");

    /** Methods whose regex argument is followed by one single-slot argument. */
    private static final Set<String> REGEX_BEFORE_LAST = Set.of(
            "java/lang/String.replaceAll(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
            "java/lang/String.replaceFirst(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
            "java/lang/String.split(Ljava/lang/String;I)[Ljava/lang/String;",
            "java/util/regex/Pattern.compile(Ljava/lang/String;I)Ljava/util/regex/Pattern;",
            "java/util/regex/Pattern.matches(Ljava/lang/String;Ljava/lang/CharSequence;)Z");

    private ClassInstrumenter() {
    }

    /**
     * Reading with flags 0 keeps the frames, line numbers and local variable tables, which are
     * written back as they were read.
     */
    static byte[] instrument(byte[] bytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        // A module descriptor has no methods to probe, so the input array itself is returned.
        if ((cn.access & ACC_MODULE) != 0) {
            return bytes;
        }
        // ldc of a class constant needs class files of Java 5 or later
        boolean classLiterals = (cn.version & 0xFFFF) >= V1_5;
        for (MethodNode m : cn.methods) {
            // Methods without instructions (abstract or native) and bridge methods are left as
            // they are.
            if (m.instructions.size() == 0 || (m.access & ACC_BRIDGE) != 0) {
                continue;
            }
            // Value probes go in first, so at a block leader the block probe ends up in front of
            // the value probe; value probes contain no jumps, so they add no blocks.
            addValueProbes(m, classLiterals);
            addBlockProbes(cn.name, m);
        }
        // COMPUTE_MAXS recomputes max stack and locals, but frames are not recomputed; this holds
        // only because every inserted sequence leaves the stack and locals as it found them.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cn.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Two passes: first collect every label reached other than by falling through, then walk the
     * code in order and mark as leader the first real instruction after such a label or after a
     * conditional jump. Block indices follow code order. For ILOAD x, IFLE L1, a call, L1, another
     * call, this gives three blocks: the ILOAD is block 0, the first call after IFLE is block 1,
     * and the first call after L1 is block 2.
     */
    private static void addBlockProbes(String owner, MethodNode m) {
        Set<LabelNode> targets = new HashSet<>();
        for (AbstractInsnNode n : m.instructions) {
            if (n instanceof JumpInsnNode) {
                targets.add(((JumpInsnNode) n).label);
            } else if (n instanceof TableSwitchInsnNode) {
                targets.add(((TableSwitchInsnNode) n).dflt);
                targets.addAll(((TableSwitchInsnNode) n).labels);
            } else if (n instanceof LookupSwitchInsnNode) {
                targets.add(((LookupSwitchInsnNode) n).dflt);
                targets.addAll(((LookupSwitchInsnNode) n).labels);
            }
        }
        // Handlers are entered by a throw, not a jump instruction, so their labels are added
        // separately.
        for (TryCatchBlockNode tcb : m.tryCatchBlocks) {
            targets.add(tcb.handler);
        }
        // Code after an unconditional jump that is no jump target is unreachable, so it starts no
        // block of its own.
        List<AbstractInsnNode> leaders = new ArrayList<>();
        // Starting true makes the method's first real instruction leader 0.
        boolean start = true;
        for (AbstractInsnNode n : m.instructions) {
            // Labels that nothing jumps to, such as those used by line numbers or local variable
            // ranges, do not split a block.
            if (n instanceof LabelNode && targets.contains(n)) {
                start = true;
            } else if (n.getOpcode() >= 0) {
                if (start) {
                    leaders.add(n);
                    start = false;
                }
                // Only a conditional jump's fall-through opens a block; after GOTO or JSR, as
                // after a return or throw, the next instruction starts one only when a jump target
                // precedes it.
                if (n instanceof JumpInsnNode && n.getOpcode() != GOTO && n.getOpcode() != JSR) {
                    start = true;
                }
            }
        }
        // The returned id is baked into each of this method's probes as a constant, next to the
        // block index.
        int id = BlockCoverageInstrumentationRuntime.registerMethod(owner, m.name, m.desc, leaders.size());
        for (int block = 0; block < leaders.size(); block++) {
            AbstractInsnNode leader = leaders.get(block);
            InsnList probe = new InsnList();
            probe.add(pushInt(id));
            probe.add(pushInt(block));
            probe.add(new MethodInsnNode(INVOKESTATIC, BLOCKS, "hit", "(II)V", false));
            // Taken before insertion, because insertBefore moves the instructions out of probe and
            // leaves it empty.
            AbstractInsnNode probeStart = probe.getFirst();
            m.instructions.insertBefore(leader, probe);
            // A block that starts with NEW now has the probe between the NEW and the labels in
            // front of it.
            if (leader.getOpcode() == NEW) {
                moveUninitializedLabel(m, probeStart, leader);
            }
        }
    }

    /**
     * Frames name an object made by NEW but not yet constructed by the label of its NEW. A probe
     * put between that label and the NEW would take the label's place, so the NEW gets a new
     * label and the frames are pointed at it.
     */
    private static void moveUninitializedLabel(MethodNode m, AbstractInsnNode probeStart,
            AbstractInsnNode newInsn) {
        // Every label directly before the probe, back to the previous real instruction, is
        // collected, since any of them may be the one frames use for the uninitialised object.
        Set<LabelNode> old = new HashSet<>();
        for (AbstractInsnNode n = probeStart.getPrevious(); n != null && n.getOpcode() < 0;
                n = n.getPrevious()) {
            if (n instanceof LabelNode) {
                old.add((LabelNode) n);
            }
        }
        // The fresh label goes after the probe and directly before NEW, so it marks the NEW's
        // offset again; the old labels stay in place, so jumps into the block still run the probe
        // first.
        LabelNode moved = new LabelNode();
        m.instructions.insertBefore(newInsn, moved);
        // Every frame in the method is scanned, since an uninitialised object's type may appear in
        // any frame until its constructor runs.
        for (AbstractInsnNode f : m.instructions) {
            if (f instanceof FrameNode) {
                replace(((FrameNode) f).local, old, moved);
                replace(((FrameNode) f).stack, old, moved);
            }
        }
    }

    /**
     * Frame entries are type names, Integer tags or labels; only labels in old are swapped, in
     * place. A list a frame does not carry is null and is skipped.
     */
    private static void replace(List<Object> types, Set<LabelNode> old, LabelNode moved) {
        if (types != null) {
            for (ListIterator<Object> it = types.listIterator(); it.hasNext(); ) {
                if (old.contains(it.next())) {
                    it.set(moved);
                }
            }
        }
    }

    /**
     * Iterates over a snapshot array, so inserted probe instructions are never visited themselves.
     * Each probe is built in its own list and placed directly before the instruction it observes,
     * so it runs on that instruction's operands and must leave them exactly as they were.
     */
    private static void addValueProbes(MethodNode m, boolean classLiterals) {
        for (AbstractInsnNode n : m.instructions.toArray()) {
            InsnList probe = new InsnList();
            int op = n.getOpcode();
            if (n instanceof FieldInsnNode) {
                FieldInsnNode f = (FieldInsnNode) n;
                // Stack is ..., obj; DUP gives fieldRead its own copy of obj, and GETFIELD still
                // finds the original.
                if (op == GETFIELD) {
                    probe.add(new InsnNode(DUP));
                    probe.add(call("fieldRead", "(Ljava/lang/Object;Ljava/lang/String;)V", f.name));
                } else if (op == PUTFIELD && !m.name.equals("<init>")) {
                    // object below the value: copy the object to the top, keep the value
                    if (Type.getType(f.desc).getSize() == 1) {
                        // One-slot value v: obj, v becomes obj, v, obj, v after DUP2 and obj, v,
                        // obj after POP, so fieldWrite takes the top obj and the field's name.
                        probe.add(new InsnNode(DUP2));
                        probe.add(new InsnNode(POP));
                    } else {
                        // Two-slot value w (long or double): obj, w becomes w, obj, w after
                        // DUP2_X1, w, obj after POP2 and obj, w, obj after DUP_X2.
                        probe.add(new InsnNode(DUP2_X1));
                        probe.add(new InsnNode(POP2));
                        probe.add(new InsnNode(DUP_X2));
                    }
                    probe.add(call("fieldWrite", "(Ljava/lang/Object;Ljava/lang/String;)V", f.name));
                } else if (classLiterals && (op == GETSTATIC || op == PUTSTATIC)) {
                    // A static field has no object, so the Class of the owner named by the
                    // instruction is pushed instead; a class-constant LDC needs a Java 5 or later
                    // class file, which the version check above ensures.
                    probe.add(new LdcInsnNode(Type.getObjectType(f.owner)));
                    probe.add(call(op == GETSTATIC ? "fieldRead" : "fieldWrite",
                            "(Ljava/lang/Object;Ljava/lang/String;)V", f.name));
                }
            } else if (n instanceof MethodInsnNode) {
                MethodInsnNode mi = (MethodInsnNode) n;
                String key = mi.owner + "." + mi.name + mi.desc;
                // The receiver and argument (or the two arguments of Objects.equals) are the top
                // two slots, and DUP2 copies both for strings(), which keeps only the values that
                // are Strings.
                if (STRING_COMPARISONS.contains(key)) {
                    probe.add(new InsnNode(DUP2));
                    probe.add(new MethodInsnNode(INVOKESTATIC, VALUES, "strings",
                            "(Ljava/lang/Object;Ljava/lang/Object;)V", false));
                } else if (REGEX_LAST.contains(key)) {
                    // The regex is the top slot for each of these methods, so one DUP copies it
                    // for pattern().
                    probe.add(new InsnNode(DUP));
                    probe.add(new MethodInsnNode(INVOKESTATIC, VALUES, "pattern", "(Ljava/lang/Object;)V", false));
                } else if (REGEX_BEFORE_LAST.contains(key)) {
                    // The regex lies under a one-slot argument: r, a becomes a, r after SWAP and
                    // r, a, r after DUP_X1, so pattern() consumes the top r and leaves r, a as
                    // before.
                    probe.add(new InsnNode(SWAP));
                    probe.add(new InsnNode(DUP_X1));
                    probe.add(new MethodInsnNode(INVOKESTATIC, VALUES, "pattern", "(Ljava/lang/Object;)V", false));
                }
            } else if (op >= IF_ICMPEQ && op <= IF_ICMPLE) {
                // For example, ILOAD x, BIPUSH 10, IF_ICMPLT records 10; comparisons of two
                // variables find no constant and get no probe.
                Object c = constantBefore(n);
                if (c instanceof Integer) {
                    probe.add(pushInt((Integer) c));
                    probe.add(new MethodInsnNode(INVOKESTATIC, VALUES, "intValue", "(I)V", false));
                }
            } else if (op == LCMP) {
                Object c = constantBefore(n);
                // A long constant is recorded through the int probe only when it fits in an int:
                // 5L is recorded as 5, while a constant of 2^40 is skipped.
                if (c instanceof Long && (Long) c == ((Long) c).intValue()) {
                    probe.add(pushInt(((Long) c).intValue()));
                    probe.add(new MethodInsnNode(INVOKESTATIC, VALUES, "intValue", "(I)V", false));
                }
            } else if (op == FCMPL || op == FCMPG) {
                Object c = constantBefore(n);
                if (c instanceof Float) {
                    // The constant gets its own LDC for the probe, so the compared values below it
                    // are not touched.
                    probe.add(new LdcInsnNode(c));
                    probe.add(new MethodInsnNode(INVOKESTATIC, VALUES, "floatValue", "(F)V", false));
                }
            } else if (op == DCMPL || op == DCMPG) {
                Object c = constantBefore(n);
                if (c instanceof Double) {
                    probe.add(new LdcInsnNode(c));
                    probe.add(new MethodInsnNode(INVOKESTATIC, VALUES, "doubleValue", "(D)V", false));
                }
            } else if (op == IFNULL || op == IFNONNULL) {
                // The instruction that produced the tested reference decides the probe: a field
                // load or a method call gets nullCheck naming that member, and any other producer
                // gets the plain nullTest.
                AbstractInsnNode load = previousInsn(n);
                if (load instanceof FieldInsnNode
                        && (load.getOpcode() == GETFIELD || load.getOpcode() == GETSTATIC)) {
                    FieldInsnNode f = (FieldInsnNode) load;
                    nullCheck(probe, f.owner, f.name, f.desc, true);
                } else if (load instanceof MethodInsnNode) {
                    MethodInsnNode mi = (MethodInsnNode) load;
                    nullCheck(probe, mi.owner, mi.name, mi.desc, false);
                } else {
                    probe.add(new MethodInsnNode(INVOKESTATIC, VALUES, "nullTest", "()V", false));
                }
            } else if (op == INSTANCEOF || op == CHECKCAST) {
                // The operand is an internal name or, for arrays, a descriptor; going through Type
                // yields a dotted name such as java.lang.String or int[].
                probe.add(new LdcInsnNode(Type.getObjectType(((TypeInsnNode) n).desc).getClassName()));
                probe.add(new MethodInsnNode(INVOKESTATIC, VALUES, "typeCheck", "(Ljava/lang/String;)V", false));
            }
            if (probe.size() > 0) {
                m.instructions.insertBefore(n, probe);
            }
        }
    }

    /**
     * DUP copies the tested reference; nullCheck consumes that copy along with owner, name,
     * descriptor and the field flag, so IFNULL or IFNONNULL still finds the original.
     */
    private static void nullCheck(InsnList probe, String owner, String member, String desc,
            boolean isField) {
        probe.add(new InsnNode(DUP));
        probe.add(new LdcInsnNode(owner));
        probe.add(new LdcInsnNode(member));
        probe.add(new LdcInsnNode(desc));
        probe.add(new InsnNode(isField ? ICONST_1 : ICONST_0));
        probe.add(new MethodInsnNode(INVOKESTATIC, VALUES, "nullCheck",
                "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false));
    }

    /**
     * Pushes the field name and calls the probe; the object, or the Class for a static field, must
     * already be on the stack beneath.
     */
    private static InsnList call(String probe, String desc, String fieldName) {
        InsnList list = new InsnList();
        list.add(new LdcInsnNode(fieldName));
        list.add(new MethodInsnNode(INVOKESTATIC, VALUES, probe, desc, false));
        return list;
    }

    /** The previous instruction, past labels, line numbers and frames. */
    private static AbstractInsnNode previousInsn(AbstractInsnNode n) {
        AbstractInsnNode p = n.getPrevious();
        while (p != null && p.getOpcode() < 0) {
            p = p.getPrevious();
        }
        return p;
    }

    /**
     * The constant pushed by one of the two instructions before a comparison ("x < 10" pushes it
     * last, "10 < x" just before loading x); null when neither pushes a constant.
     */
    private static Object constantBefore(AbstractInsnNode compare) {
        AbstractInsnNode p = previousInsn(compare);
        Object c = constant(p);
        // Only a primitive local load (ILOAD to DLOAD) is looked past; an ALOAD, field read or
        // call between constant and comparison leaves the result null.
        if (c == null && p instanceof VarInsnNode && p.getOpcode() >= ILOAD && p.getOpcode() <= DLOAD) {
            c = constant(previousInsn(p));
        }
        return c;
    }

    private static Object constant(AbstractInsnNode n) {
        if (n == null) {
            return null;
        }
        int op = n.getOpcode();
        // ICONST_M1 to ICONST_5 are consecutive opcodes, so subtracting ICONST_0 yields -1 to 5;
        // the LCONST, FCONST and DCONST cases work the same way, boxed as Long, Float and Double.
        if (op >= ICONST_M1 && op <= ICONST_5) {
            return op - ICONST_0;
        } else if (op == LCONST_0 || op == LCONST_1) {
            return (long) (op - LCONST_0);
        } else if (op >= FCONST_0 && op <= FCONST_2) {
            return (float) (op - FCONST_0);
        } else if (op == DCONST_0 || op == DCONST_1) {
            return (double) (op - DCONST_0);
        } else if (op == BIPUSH || op == SIPUSH) {
            return ((IntInsnNode) n).operand;
        } else if (op == LDC) {
            // The LDC constant is returned as ASM holds it, possibly a String or Type; each caller
            // keeps only the boxed type it expects.
            return ((LdcInsnNode) n).cst;
        }
        return null;
    }

    /**
     * Chooses the shortest push: ICONST for -1 to 5, BIPUSH for a byte, SIPUSH for a short, else
     * LDC. For example, 7 gives BIPUSH 7 and 40000 gives LDC 40000, so method ids and block
     * indices of any size can be pushed.
     */
    private static AbstractInsnNode pushInt(int value) {
        if (value >= -1 && value <= 5) {
            return new InsnNode(ICONST_0 + value);
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            return new IntInsnNode(BIPUSH, value);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            return new IntInsnNode(SIPUSH, value);
        }
        return new LdcInsnNode(value);
    }
}
