/*
 * Gathers one IndexedClass record per class name from a project's classpath into the shared
 * classes map and serialises that map to JSON. build turns both classpaths into an ordered entry
 * list, scan expands each directory or jar into class files, and read parses each file with ASM
 * into a record of hierarchy, access flags, methods keyed by name and descriptor, excluded fields
 * and, for application classes, literal constants. returnedField and addValue fill parts of each
 * record. Call build before flush, then close to release the jars that scan left open.
 */
package com.zalviren.index;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.project.JavaProject;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.errors.ErrorInfo;
import com.zalviren.index.model.MethodInfo;

import com.google.gson.JsonIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;

/**
 * Builds a project's class index: {@link #build()} reads the classes with ASM, the application
 * classpath in full (constants and method bodies included), the rest of the classpath for its
 * hierarchy and signatures; {@link #flush()} writes the index into its folder, where
 * {@link ClassIndex} reads it. Failures are ErrorInfo values.
 */
public class IndexBuilder implements AutoCloseable {
    private static final Logger LOG = LogFactory.getLogger(IndexBuilder.class);
    /**
     * Prefixes of field descriptors; a field whose descriptor starts with one is excluded, so any
     * java.time type matches the first, while the others end in ";" and match only that exact
     * type, not arrays of it.
     */
    private static final String[] TIME_AND_RANDOM = {"Ljava/time/", "Ljava/util/Date;",
        "Ljava/util/Calendar;", "Ljava/util/Random;", "Ljava/security/SecureRandom;",
        "Ljava/util/concurrent/ThreadLocalRandom;", "Ljava/util/UUID;"};
    /** Annotations of the classes a Spring context can be started from. */
    private static final List<String> STARTUP = List.of(
        "Lorg/springframework/boot/autoconfigure/SpringBootApplication;",
        "Lorg/springframework/boot/SpringBootConfiguration;",
        "Lorg/springframework/context/annotation/Configuration;");

    private final JavaProject project;
    private final File indexDir;
    private final IndexProgress progress = new IndexProgress();
    /**
     * Every jar opened by scan stays open here until close.
     */
    private final List<JarFile> jars = new ArrayList<>();
    /** By class name; the first class of a name on the classpath wins. */
    private final Map<String, IndexedClass> classes = new LinkedHashMap<>();

    public IndexBuilder(final JavaProject project, final File indexDir) {
        this.project = project;
        this.indexDir = indexDir;
        // Each progress step is logged at debug level.
        progress.addReporter((position, total, message) ->
                LOG.debug("Indexing {}/{}: {}", position, total, message));
    }

    /** Reads the application classpath, then the entries of the classpath not in it. */
    public void build() throws ErrorInfo {
        final List<String> app = entries(project.getAppClasspath());
        final List<String> all = new ArrayList<>(app);
        // Application entries stay first and keep their order; classpath entries already listed
        // are dropped, so the same entry is never scanned twice.
        entries(project.getClasspath()).stream().filter(e -> !all.contains(e)).forEach(all::add);
        for (int i = 0; i < all.size(); i++) {
            progress.report(i, all.size(), all.get(i));
            // Indices below app.size() are exactly the application entries because they were
            // copied to the front of all; since the first class of a name wins, application
            // classes shadow same-named library classes.
            scan(new File(all.get(i)), i < app.size());
        }
        // The last report has position equal to total.
        progress.report(all.size(), all.size(), classes.size() + " classes indexed");
    }

    /** Writes the index to {@code index.json} in the index folder, creating the folder. */
    public void flush() throws ErrorInfo {
        // The file name is shared with ClassIndex, so passing this folder to its constructor finds
        // the file.
        final Path file = indexDir.toPath().resolve(ClassIndex.FILE_NAME);
        try {
            Files.createDirectories(indexDir.toPath());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // Written as a JSON array, the shape ClassIndex reads back as a List of
                // IndexedClass.
                ClassIndex.GSON.toJson(new ArrayList<>(classes.values()), writer);
            }
        } catch (IOException | JsonIOException e) {
            throw ErrorFactory.unrecoverableRuntime("Cannot write the class index " + file, e);
        }
    }

    /** Closes the jar files that build opened. */
    @Override
    public void close() throws ErrorInfo {
        for (final JarFile jar : jars) {
            try {
                jar.close();
            } catch (IOException e) {
                throw ErrorFactory.cannotLoadClass(jar.getName(), e);
            }
        }
        // Clearing stops a second close from closing the same jars again.
        jars.clear();
    }

    private static List<String> entries(final String classpath) {
        // A null classpath yields no entries; blank pieces are dropped, so "a.jar::b" on a
        // Unix-like system yields a.jar and b.
        return classpath == null ? List.of() : Stream.of(classpath.split(File.pathSeparator))
                .map(String::trim).filter(e -> !e.isEmpty()).collect(Collectors.toList());
    }

    private void scan(final File entry, final boolean app) {
        try {
            if (entry.isDirectory()) {
                final List<Path> files;
                try (Stream<Path> walk = Files.walk(entry.toPath())) {
                    // Paths are sorted so the scan order, and with it which class of a duplicated
                    // name wins, is stable.
                    files = walk.filter(p -> p.toString().endsWith(".class")).sorted()
                            .collect(Collectors.toList());
                }
                for (final Path file : files) {
                    read(Files.readAllBytes(file), app, file.toString());
                }
            } else if (entry.isFile()) {
                // Not closed here; close releases it once the builder is done.
                final JarFile jar = new JarFile(entry);
                jars.add(jar);
                for (final Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    final JarEntry classFile = e.nextElement();
                    // Versioned copies in multi-release jars repeat the base classes.
                    if (classFile.getName().endsWith(".class")
                            && !classFile.getName().startsWith("META-INF/")) {
                        try (InputStream in = jar.getInputStream(classFile)) {
                            read(in.readAllBytes(), app, entry + "!" + classFile.getName());
                        }
                    }
                }
            } else {
                LOG.warn("Classpath entry {} does not exist; it is left out of the index", entry);
            }
        } catch (IOException e) {
            // Any I/O failure while listing or reading an entry is reported against the whole
            // entry.
            throw ErrorFactory.cannotLoadClass(entry.toString(), e);
        }
    }

    private void read(final byte[] bytes, final boolean app, final String source) {
        final ClassReader reader;
        try {
            reader = new ClassReader(bytes);
        } catch (IllegalArgumentException e) {
            // ASM rejects class files of versions it does not know.
            throw ErrorFactory.classVersionMismatch(source, e);
        }
        // ASM gives internal names such as com/x/Foo; the index uses dotted names.
        final String name = reader.getClassName().replace('/', '.');
        // module-info is recognised by its ACC_MODULE flag; a name already present came from an
        // earlier entry and is kept.
        if ((reader.getAccess() & Opcodes.ACC_MODULE) != 0 || name.endsWith("package-info")
                || classes.containsKey(name)) {
            return;
        }
        final ClassNode node = new ClassNode();
        // Library classes are read without code, so their methods have no instructions: no
        // constants are collected from them and returnedField finds no body and returns null.
        reader.accept(node, app ? 0 : ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG);
        final IndexedClass record = new IndexedClass(name,
                node.superName == null ? null : node.superName.replace('/', '.'),
                node.interfaces.stream().map(i -> i.replace('/', '.')).collect(Collectors.toList()),
                node.access, app);
        // Only annotations with runtime-visible retention appear in visibleAnnotations.
        record.startup = app && node.visibleAnnotations != null
                && node.visibleAnnotations.stream().anyMatch(a -> STARTUP.contains(a.desc));
        for (final FieldNode field : node.fields) {
            if (excluded(field)) {
                record.excludedFields.add(field.name);
            }
            // field.value is set only for fields with a constant initial value, typically static
            // final primitives and strings.
            if (app && field.value != null) {
                addValue(record, field.value);
            }
        }
        for (final MethodNode method : node.methods) {
            // Keyed by name and descriptor, so overloads get separate entries.
            record.methods.put(new MethodKeys(method.name, method.desc),
                    new MethodInfo(method.access, returnedField(node.name, method)));
            for (final AbstractInsnNode insn : method.instructions) {
                if (insn instanceof LdcInsnNode) {
                    addValue(record, ((LdcInsnNode) insn).cst);
                } else if (insn.getOpcode() == Opcodes.BIPUSH
                        || insn.getOpcode() == Opcodes.SIPUSH) {
                    // Only BIPUSH and SIPUSH operands are taken as ints here; values loaded by
                    // ICONST opcodes are not IntInsnNode and are not collected.
                    addValue(record, ((IntInsnNode) insn).operand);
                }
            }
        }
        classes.put(name, record);
    }

    private static boolean excluded(final FieldNode field) {
        // Transient or synthetic fields, or names containing "cache" in any case such as
        // "userCache", are excluded.
        if ((field.access & (Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC)) != 0
                || field.name.toLowerCase().contains("cache")) {
            return true;
        }
        // Otherwise the field is excluded when its type is one of the time or random types above.
        return Stream.of(TIME_AND_RANDOM).anyMatch(field.desc::startsWith);
    }

    /** Strings and numbers, by the name of their primitive type; other constants are left out. */
    private static void addValue(final IndexedClass record, final Object value) {
        // Keys are "java.lang.String" for strings and the primitive name for the boxed numbers;
        // class, handle and other LDC constants are ignored.
        final String type;
        if (value instanceof String) {
            type = String.class.getName();
        } else if (value instanceof Integer) {
            type = "int";
        } else if (value instanceof Long) {
            type = "long";
        } else if (value instanceof Float) {
            type = "float";
        } else if (value instanceof Double) {
            type = "double";
        } else {
            return;
        }
        final List<Object> values = record.values.computeIfAbsent(type, t -> new ArrayList<>());
        // equals-based check keeps each value once, in first-seen order; 42 and 42L differ and go
        // under "int" and "long".
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    /** The field of owner that an instance method's body only loads and returns, or null. */
    private static String returnedField(final String owner, final MethodNode method) {
        // Only instructions with a real opcode are kept, so the pattern check sees the bare
        // bytecode.
        final List<AbstractInsnNode> code = new ArrayList<>();
        // Labels, line numbers and frames have opcode -1.
        method.instructions.forEach(insn -> {
            if (insn.getOpcode() >= 0) {
                code.add(insn);
            }
        });
        // Matches exactly ALOAD 0, GETFIELD, then one of IRETURN to ARETURN (int, long, float,
        // double, reference), which excludes plain RETURN; for example, return this.name compiles
        // to ALOAD 0, GETFIELD name, ARETURN and yields "name".
        if ((method.access & Opcodes.ACC_STATIC) != 0 || code.size() != 3
                || code.get(0).getOpcode() != Opcodes.ALOAD || ((VarInsnNode) code.get(0)).var != 0
                || code.get(1).getOpcode() != Opcodes.GETFIELD
                || code.get(2).getOpcode() < Opcodes.IRETURN
                || code.get(2).getOpcode() > Opcodes.ARETURN) {
            return null;
        }
        final FieldInsnNode field = (FieldInsnNode) code.get(1);
        // owner is the internal name from the ClassNode, as is field.owner, so a field read
        // through another class's reference yields null.
        return field.owner.equals(owner) ? field.name : null;
    }
}
