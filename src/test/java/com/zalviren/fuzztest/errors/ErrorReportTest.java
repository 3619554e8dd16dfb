/*
 * Writes ErrorReports to JSON files and checks the text ErrorReport.main prints for them. It
 * prints one block per file with a count for each error code. Without arguments it prints the
 * usage text, and a missing file raises FileNotFoundException.
 */
package com.zalviren.fuzztest.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.mutation.Mutant;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ErrorReportTest {

    @TempDir
    Path dir;

    /**
     * Closing the writer in the try flushes the JSON before main reads the file.
     */
    private String write(String name, ErrorReport report) throws Exception {
        Path file = dir.resolve(name);
        try (FileWriter writer = new FileWriter(file.toFile())) {
            report.writeJson(writer);
        }
        return file.toString();
    }

    /**
     * System.out is swapped for a buffer to capture main's output and restored in finally. That
     * way a throwing main does not leave later tests writing into the buffer.
     */
    private static String runMain(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            ErrorReport.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void summarisesEachFileGroupedByCode() throws Exception {
        ErrorReport first = new ErrorReport();
        first.addEntry(Mutant.parse("a.B.f(I)V"), ErrorFactory.timeout("1000 ms"));
        first.addEntry(Mutant.parse("a.B.g()V"), ErrorFactory.timeout("2000 ms"));
        first.addEntry(Mutant.parse("a.B.h()V"), ErrorFactory.noAccessibleConstructors(String.class));
        ErrorReport second = new ErrorReport();
        second.addEntry(Mutant.parse("a.C.m()I"), ErrorFactory.noTestsFound(Integer.class));

        String one = write("one.json", first);
        String two = write("two.json", second);
        String printed = runMain(one, two);

        // The first file holds two timeouts and one R007 entry, so R010 counts 2 and R007 counts
        // 1. Methods to test prints 0 for both files.
        String expected = "\n== begin report ==\n"
                + "File: '" + one + "':\nStatistics:\n"
                + "     0  Methods to test\n"
                + "     2  Error R010: The user code did not finish in time.\n"
                + "     1  Error R007: The class has no accessible constructor.\n"
                + "== end report ==\n\n"
                + "== begin report ==\n"
                + "File: '" + two + "':\nStatistics:\n"
                + "     0  Methods to test\n"
                + "     1  Error R020: No tests were found.\n"
                + "== end report ==\n\n";
        assertEquals(expected, printed);
        // Reading the second file back yields the signature it was written with.
        assertEquals("a.C.m()I", ErrorReport.readJson(new java.io.FileReader(two))
                .getEntries().get(0).signature.getSignature());
    }

    @Test
    void unreadableReportFileFails() throws Exception {
        String good = write("good.json", new ErrorReport());
        // A missing file throws instead of being skipped.
        assertThrows(FileNotFoundException.class,
                () -> runMain(dir.resolve("missing.json").toString(), good));
        assertTrue(runMain().startsWith("Usage:"));
    }
}
