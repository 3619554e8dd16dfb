/*
 * Runs the replay-tir command of FuzztestCommand in a child JVM over TIR JSON files made here,
 * then checks its exit code and summary counts. tir serializes a two-call test against a Calc
 * class compiled at test time, and replay passes a list file of TIR paths along with the user
 * classpath. A list of two good files must replay fully with exit 0. A list with a missing path,
 * broken JSON, an unknown node kind and an edited placeholder flag must count each kind once and
 * exit 1. An empty classpath must give a NoClassDefFound count.
 */
package com.zalviren.fuzztest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirJson;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.types.ExpressionContext;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The replay-tir command through the real main, in a JVM of its own. */
class FuzztestCommandTest {

    @TempDir
    Path dir;

    /**
     * Builds new Calc(base).add(x) with base and x as int constants and the add call as target,
     * each operand placed before its use, and returns it as JSON text.
     */
    private String tir(ExpressionBuilder builder, int base, int x) {
        StringConstant baseValue = ExpressionBuilder.intConstant(base);
        InvocationExpression made = builder.newInstance("demo.Calc", null, "(I)V", null, baseValue);
        StringConstant xValue = ExpressionBuilder.intConstant(x);
        InvocationExpression act = builder.instanceCall(made.getType(), "add", "(I)I", made, xValue);
        TestCase test = builder.build(List.of(baseValue, made, xValue, act), act, new TreeSet<>(),
            new ArrayList<>(), act.getExecutable());
        return TirJson.toJson(test).toJSONString();
    }

    private Path write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8);
    }

    private String replay(Path userClasspath, Path tirs, int expectedExit) throws Exception {
        // Uses the same java binary and classpath as this test, with FuzztestCommand as main
        // class; stderr is merged into stdout, so the returned output holds everything.
        Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), FuzztestCommand.class.getName(),
            "replay-tir", "--user-cp", userClasspath.toString(), tirs.toString())
            .redirectErrorStream(true).start();
        // The output is read in full before waitFor, so a full pipe cannot block the child, and it
        // serves as the message if the exit code differs.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExit, process.waitFor(), output);
        return output;
    }

    @Test
    void replaysTirFilesAndCountsEachFailureKind() throws Exception {
        // add returns base when x is over 100, so the inputs 5 and 500 take different branches.
        Path source = write("Calc.java", "package demo; public class Calc { private final int base;"
            + " public Calc(int base) { this.base = base; }"
            + " public int add(int x) { if (x > 100) { return base; } return base + x; } }");
        Path classes = Files.createDirectories(dir.resolve("classes"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", classes.toString(), source.toString()));
        // The builder's loader sees demo.Calc, so the constructor and add signatures can be
        // resolved.
        ExpressionBuilder builder = new ExpressionBuilder(new ExpressionContext(
            new URLClassLoader(new URL[] {classes.toUri().toURL()})));
        String small = tir(builder, 2, 5);
        Path first = write("small.json", small);
        Path second = write("large.json", tir(builder, 2, 500));

        // A "#" line in the list file is not counted, since the summary reports exactly two
        // replays.
        String good = replay(classes, write("good.txt", "# two calls\n" + first + "\n" + second + "\n"), 0);
        assertTrue(good.contains("Summary: 2 replays, 2 success"), good);

        Path invalidJson = write("broken.json", "{\"statements\": [");
        // Renaming "construction" to an unknown kind keeps the JSON valid but breaks the schema.
        Path invalidSchema = write("schema.json", small.replace("\"construction\"", "\"nosuchkind\""));
        // Flipping the placeholder flag on the constant 5 still passes the schema, but the TIR
        // regenerated from it no longer matches the file.
        Path differs = write("differs.json", small.replace("\"placeholder\":false,\"type\":\"int\",\"value\":\"5\"",
            "\"placeholder\":true,\"type\":\"int\",\"value\":\"5\""));
        String bad = replay(classes, write("bad.txt", dir.resolve("missing.json") + "\n" + invalidJson + "\n"
            + invalidSchema + "\n" + differs + "\n"), 1);
        for (String count : List.of("invalid paths", "invalid JSON files", "invalid TIR format (schema)",
                "invalid TIR document: different regenerated TIR")) {
            // Each of the four kinds must show a count of 1, laid out with the spacing of the
            // summary's columns.
            assertTrue(bad.contains(" 1      " + count), count + "\n" + bad);
        }

        Path empty = Files.createDirectories(dir.resolve("empty"));
        // With an empty user classpath, demo.Calc cannot be found at replay.
        String missingClass = replay(empty, first, 1);
        assertTrue(missingClass.contains(" 1      invalid TIR replay: NoClassDefFound"), missingClass);
    }
}
