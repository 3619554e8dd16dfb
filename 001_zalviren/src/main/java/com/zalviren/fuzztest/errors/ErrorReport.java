package com.zalviren.fuzztest.errors;

import com.zalviren.mutation.Mutant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A report of failures from running fuzztest for one or more method mutants.
 *
 * It maps a method signature to a failure.
 *
 * You can explore it in terms of clusters of similar errors.
 */
@Deprecated
public class ErrorReport {

    private static Logger LOG = LoggerFactory.getLogger(ErrorReport.class);
    private List<Entry> entries = new ArrayList<>();

    /**
     * An error together with the method signature it was reported for.
     */
    public static final class Entry {
        public final Mutant signature;
        public final ErrorInfo error;

        public Entry(final Mutant signature, final ErrorInfo error) {
            this.error = error;
            this.signature = signature;
        }
    }

    /**
     * Register an error for a method.
     *
     * @param method the subject of our experiment
     * @param error description of the error
     */
    public final void addEntry(final Mutant method, final ErrorInfo error) {
        assert error != null;
        method.getSignature();
        logCauseChain(error);
        entries.add(new Entry(method, error));
    }

    /**
     * Remove all entries from the report.
     */
    public final void clear() {
        entries.clear();
    }

    /**
     * Read-only view backed by the live list, so later addEntry or clear calls show through it.
     */
    public final List<Entry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Serialise this report to Json.
     *
     * The report can be read back using {@link #readJson(Reader)}.
     *
     * @param fw a writer.
     * @throws IOException when flushing the writer fails
     */
    public final void writeJson(final Writer fw) throws IOException {

        final JsonArray entriesObj = new JsonArray();
        for (final Entry entry : entries) {
            final JsonObject entryObj = new JsonObject();
            entryObj.addProperty("signature", entry.signature.getSignature());
            entryObj.addProperty("code", entry.error.code);
            entryObj.addProperty("message", entry.error.message);
            entryObj.addProperty("details", entry.error.details);
            entryObj.addProperty("hint", entry.error.hint);
            entriesObj.add(entryObj);
        }

        final JsonObject resultObj = new JsonObject();
        resultObj.add("entries", entriesObj);

        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        gson.toJson(resultObj, fw);
        fw.flush();
    }

    /**
     * Deserialise an error report from a json file produced by {@link #writeJson(Writer)}.
     *
     * @param fr a reader.
     * @return the loaded report.
     */
    public static ErrorReport readJson(final Reader fr) {
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        final JsonObject resultObj = gson.fromJson(fr, JsonObject.class);

        final ErrorReport report = new ErrorReport();
        final JsonArray entriesObj = resultObj.getAsJsonArray("entries");

        for (final JsonElement entry : entriesObj) {
            final JsonObject entryObj = entry.getAsJsonObject();
            report.entries.add(new ErrorReport.Entry(
                    Mutant.parse(entryObj.get("signature").getAsString()),
                    new ErrorInfo(
                            entryObj.get("code").getAsString(),
                            entryObj.get("message").getAsString(),
                            entryObj.get("details").getAsString(),
                            entryObj.get("hint").getAsString())));
        }

        return report;
    }

    /**
     * Visits each throwable in the chain once, using the set's equality. The walk ends at a null
     * cause or at the first repeat.
     */
    private void logCauseChain(final ErrorInfo error) {
        error.getStackTrace();
        final Set<Throwable> errorInChain = new HashSet<>();
        // Save the original throwable, so a cycle in the
        // error chain can be detected.
        errorInChain.add(error);
        Throwable errorCause = error.getCause();
        // Step through the chain, stopping once a cycle is found.
        while (errorCause != null) {
            // The test runs before the add, so only a throwable seen earlier counts as a repeat.
            // The repeated one is still stepped past once before the loop exits.
            final boolean seenBefore = errorInChain.contains(errorCause);
            errorInChain.add(errorCause);
            errorCause.getStackTrace();
            errorCause = errorCause.getCause();
            if (seenBefore) {
                // breaking out of the loop to prevent cycle
                break;
            }
        }
    }

    /**
     * Dump a summary of the report.
     *
     * @param fw a writer
     */
    public final void printSummary(final Writer fw, final int methodsCount) {

        final PrintWriter pw = new PrintWriter(fw);

        final Map<String, List<Entry>> errorsByCode = new HashMap<>();
        for (final Entry entry : entries) {
            errorsByCode.putIfAbsent(entry.error.code, new ArrayList<>());
            errorsByCode.get(entry.error.code).add(entry);
        }
        final Object[] ecodes = errorsByCode.keySet().toArray();
        // Orders codes by descending count; codes with equal counts keep HashMap order.
        Arrays.sort(ecodes, (x, y) -> errorsByCode.get(y).size() - errorsByCode.get(x).size());

        for (final List<Entry> l : errorsByCode.values()) {
            // This sort decides which entry's message is shown. Every details value must be
            // non-null here, or compareTo throws.
            Collections.sort(l, (x, y) -> (x.error.details.compareTo(y.error.details)));
        }

        // Lines end with \n regardless of platform.
        pw.printf("%6d  Methods to test\n", methodsCount);
        for (final Object code : ecodes) {
            final List<Entry> errors = errorsByCode.get(code);
            assert (errors.size() > 0);
            pw.printf(
                    "%6d  Error %s: %s\n",
                    errors.size(),
                    code,
                    errors.get(0).error.message);
        }
        pw.flush();
    }

    @Override
    public String toString() {
        final StringWriter writer = new StringWriter();
        printSummary(writer, -1);
        return writer.toString();
    }

    /**
     * A CLI tool to summarise json error report files.
     */
    public static void main(final String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("Usage: java -jar fuzztest.jar c.d.f.e.ErrorReport [FILE...]\n");
            System.out.println("where FILE is one or more report files in JSON format\n");
            return;
        }
        final Writer writer = new OutputStreamWriter(System.out);
        writer.write("\n");

        for (final String file : args) {
            try (FileReader fr = new FileReader(file)) {
                final ErrorReport report = readJson(fr);
                writer.flush();
                writer.write("== begin report ==\n");
                writer.write(String.format("File: '%s':\n", file));
                writer.write("Statistics:\n");
                report.printSummary(writer, 0);
                writer.write("== end report ==\n\n");
            }
        }
        writer.flush();
    }
}
