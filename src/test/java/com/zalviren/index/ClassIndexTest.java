/*
 * Compiles six small classes of package sample, builds a class index over them with IndexBuilder
 * and checks what ClassIndex answers about subtypes, setters, accessors, constants, accessibility
 * and scope. The index is built once in buildIndex and shared by all tests, together with a class
 * loader over the same compiled classes so reflected methods can be compared with indexed ones.
 * The last test reads the index from its index.json file and shows that building into a file
 * instead of a folder fails on flush.
 */
package com.zalviren.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.project.JavaProject;
import com.zalviren.fuzztest.errors.ErrorInfo;
import com.zalviren.mutation.Mutant;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassIndexTest {

    @TempDir
    static Path dir;
    static ClassIndex index;
    static ClassLoader loader;

    /**
     * Names are given without a package; buildIndex prefixes each text with package sample. Square
     * is package-private and Polygon is abstract. Bean mixes public setters, a transient field, a
     * private setter and a static factory. Constants holds static constants plus literals inside
     * method bodies.
     */
    private static final String[][] SOURCES = {
        {"Shape", "public interface Shape { double area(); }"},
        {"Circle", "public class Circle implements Shape { public double area() { return 3; } }"},
        {"Square", "class Square implements Shape { public double area() { return 4; } }"},
        {"Polygon", "public abstract class Polygon implements Shape { }"},
        {"Bean", "public class Bean { private String name; private int age; private boolean active;"
                + " private transient Object memo;"
                + " public String getName() { return name; } public void setName(String n) { name = n; }"
                + " public int getAge() { return age; } public void setAge(int a) { age = a; }"
                + " public boolean isActive() { return active; } public void setActive(boolean a) { active = a; }"
                + " public String label() { return name; } private void setSecret(String s) { }"
                + " public static Bean create() { return new Bean(); } }"},
        {"Constants", "public class Constants { public static final String GREETING = \"hello\";"
                + " public static final int LIMIT = 42;"
                + " int scale(int x) { return x * 1000; } String mode() { return \"fast\"; } }"},
    };

    @BeforeAll
    static void buildIndex() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/sample"));
        Path classes = Files.createDirectories(dir.resolve("classes"));
        List<String> args = new ArrayList<>(List.of("-d", classes.toString()));
        for (String[] source : SOURCES) {
            Path file = src.resolve(source[0] + ".java");
            Files.writeString(file, "package sample; " + source[1]);
            args.add(file.toString());
        }
        // The system compiler returns 0 only when every file compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        File indexDir = dir.resolve("index").toFile();
        // The classpath lists a missing.jar that is never created, so the build runs with an entry
        // that does not exist.
        JavaProject project = new JavaProject(classes + File.pathSeparator + dir.resolve("missing.jar"),
                classes.toString());
        // flush comes after build and before the builder is closed; the last test shows that flush
        // is the step that fails on a bad target.
        try (IndexBuilder builder = new IndexBuilder(project, indexDir)) {
            builder.build();
            builder.flush();
        }
        index = new ClassIndex(indexDir);
        // Loads the same compiled classes so reflection can be checked against the index.
        loader = new URLClassLoader(new URL[] {classes.toUri().toURL()});
    }

    private static Set<String> names(java.util.Collection<Candidate> candidates) {
        return candidates.stream().map(c -> c.className).collect(Collectors.toSet());
    }

    @Test
    void subtypesComeFromTheHierarchyWithinThePackagePrefix() {
        // Square counts although it is package-private, and Polygon is left out by findSubclasses
        // but included by findSubtypes. The class may be named with dots or slashes, null as the
        // prefix gives the same result here, and the prefix other excludes both classes.
        assertEquals(Set.of("sample.Circle", "sample.Square"), names(index.findSubclasses("sample.Shape", "sample")));
        assertEquals(Set.of("sample.Circle", "sample.Square"), names(index.findSubclasses("sample/Shape", null)));
        assertTrue(index.findSubclasses("sample.Shape", "other").isEmpty());
        assertEquals(Set.of("sample.Circle", "sample.Square", "sample.Polygon"),
                names(index.findSubtypes("sample.Shape", "sample")));
        assertTrue(index.getClassNames().isEmpty(), "no sample class is a Spring configuration");
    }

    @Test
    void settersMatchTheReflectedMethodsAsHarnessLooksThemUp() throws Exception {
        Class<?> bean = loader.loadClass("sample.Bean");
        // Keys are built with MethodKeys.keyOf, so the setter keys returned by the index must
        // match these for the lookups below to succeed.
        Map<String, Method> reflected = Stream.of(bean.getMethods())
                .collect(Collectors.toMap(MethodKeys::keyOf, m -> m));
        Map<String, String> setters = index.settersOf("sample.Bean");
        // Only the three public setters count; the private setSecret is not reported.
        assertEquals(Set.of("name", "age", "active"), Set.copyOf(setters.values()));
        for (String key : setters.keySet()) {
            assertTrue(reflected.get(key).getName().startsWith("set"), key);
        }
    }

    @Test
    void accessorsAreZeroArgumentGettersAndFieldReaders() {
        Map<MethodKeys, String> accessors = index.getAccessorMap("sample.Bean");
        // label has no get or is prefix, but it takes no arguments and returns the field name, so
        // it counts as an accessor.
        assertEquals(Set.of("getName", "getAge", "isActive", "label"),
                index.getAccessors("sample.Bean").stream().map(k -> k.name).collect(Collectors.toSet()));
        assertEquals("name", accessors.get(new MethodKeys("label", "()Ljava/lang/String;")));
        // The transient field memo is the only excluded field.
        assertEquals(Set.of("memo"), Set.copyOf(index.getExcludedFields("sample.Bean").values()));
        // The static factory create is the only method found that returns Bean.
        assertEquals(List.of(new Mutant("sample.Bean", "create", "()Lsample/Bean;")),
                index.findMethodsByReturnType("sample.Bean"));
    }

    @Test
    void constantsAreServedByTheirUnboxedType() {
        IndexedClass constants = index.findClass("sample.Constants");
        assertTrue(constants.accepts(String.class));
        // Values come both from static final fields and from literals inside methods: "hello" and
        // "fast", 42 and 1000.
        assertTrue(constants.getValues(String.class).containsAll(List.of("hello", "fast")));
        assertTrue(constants.getValues(Integer.class).containsAll(List.of(42, 1000)));
        // No long constant exists, so the class does not accept long.
        assertFalse(constants.accepts(long.class));
        assertEquals(int.class, IndexedClass.of(Integer.class).unboxedType);
    }

    @Test
    void accessibilityAndScopeFollowVisibilityPackageAndIndex() throws Exception {
        Class<?> square = loader.loadClass("sample.Square");
        // Package-private Square is accessible only from its own package, while public Circle is
        // accessible from any.
        assertTrue(index.isAccessible(square, "sample"));
        assertFalse(index.isAccessible(square, "other"));
        assertTrue(index.isAccessible(loader.loadClass("sample.Circle"), "other"));
        // A public JDK constructor is in scope, while the constructor of this test class, which is
        // not in the index, is out of scope even for its own package.
        assertTrue(index.isInScope(ArrayList.class.getConstructor(), "sample"));
        assertFalse(index.isInScope(ClassIndexTest.class.getDeclaredConstructor(), "com.zalviren.index"));
    }

    @Test
    void theIndexFileReadsLikeItsFolderAndAFileAsFolderFails() throws Exception {
        // The index folder holds index.json, and reading that file gives the same setters as
        // reading the folder.
        File file = dir.resolve("index").resolve("index.json").toFile();
        assertEquals(index.settersOf("sample.Bean"), new ClassIndex(file).settersOf("sample.Bean"));
        JavaProject project = new JavaProject("", dir.resolve("classes").toString());
        // Building with that file as the target folder fails with ErrorInfo when flush runs.
        try (IndexBuilder builder = new IndexBuilder(project, file)) {
            builder.build();
            assertThrows(ErrorInfo.class, builder::flush);
        }
    }
}
