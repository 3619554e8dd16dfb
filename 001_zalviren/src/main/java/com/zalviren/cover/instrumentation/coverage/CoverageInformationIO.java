/*
 * Converts block coverage to and from the JSON file with Gson: toJSON copies each method's
 * identifier, block total and covered indices into plain holder objects, fromJSON checks the
 * parsed holders and rebuilds a map-backed coverage, and formatAllCoverageInformation prints a
 * sorted text summary. The nested classes only mirror the file's shape.
 */
package com.zalviren.cover.instrumentation.coverage;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * The ".coverage" JSON file: {"methods":[{"class":"a.B","name":"m","desc":"()V","total":4,
 * "covered":[0,2]}]}, where covered lists the indices of the blocks that ran.
 */
public final class CoverageInformationIO {

    private static final Gson GSON = new Gson();

    private CoverageInformationIO() {
    }

    private static final class Json {
        List<Method> methods = new ArrayList<>();
    }

    private static final class Method {
        /**
         * Gson maps the JSON key "class" onto this field, since class is a Java keyword.
         */
        @com.google.gson.annotations.SerializedName("class")
        String className;
        String name;
        String desc;
        int total;
        int[] covered;
    }

    public static void toJSON(CoverageInformation coverage, Writer out) throws IOException {
        Json json = new Json();
        for (AgentMethodIdentifier id : coverage.methods()) {
            CoveredBytecodeRanges ranges = coverage.getMethodCoverage(id);
            Method m = new Method();
            m.className = id.className;
            m.name = id.methodName;
            m.desc = id.descriptor;
            m.total = ranges.total();
            // BitSet.stream yields the set indices in ascending order, so blocks 0 and 2 give
            // [0,2].
            m.covered = ranges.covered().stream().toArray();
            json.methods.add(m);
        }
        GSON.toJson(json, out);
        out.flush();
    }

    /** A malformed file is reported as an IOException. */
    public static CoverageInformation fromJSON(Reader in) throws IOException {
        Json json;
        try {
            json = GSON.fromJson(in, Json.class);
        } catch (JsonParseException e) {
            throw new IOException("Malformed coverage file", e);
        }
        MapBackedCoverageInformation coverage = new MapBackedCoverageInformation();
        // Empty input parses to null, which yields empty coverage instead of an error.
        if (json == null || json.methods == null) {
            return coverage;
        }
        for (Method m : json.methods) {
            // Missing identifier parts are rejected here because AgentMethodIdentifier calls
            // replace on the class name.
            if (m == null || m.className == null || m.name == null || m.desc == null) {
                throw new IOException("Incomplete method entry in coverage file");
            }
            BitSet covered = new BitSet();
            for (int block : m.covered == null ? new int[0] : m.covered) {
                // BitSet.set throws IndexOutOfBoundsException on a negative index, so it is
                // reported as an IOException first.
                if (block < 0) {
                    throw new IOException("Negative block index in coverage file");
                }
                covered.set(block);
            }
            // A duplicate entry for the same method replaces the earlier one rather than merging
            // with it.
            coverage.put(new AgentMethodIdentifier(m.className, m.name, m.desc),
                    new CoveredBytecodeRanges(m.total, covered));
        }
        return coverage;
    }

    /** One line per method, sorted, each like "a.B.m()V 3/4". */
    public static List<String> formatAllCoverageInformation(CoverageInformation coverage) {
        List<String> lines = new ArrayList<>();
        for (AgentMethodIdentifier id : coverage.methods()) {
            lines.add(id + " " + coverage.getMethodCoverage(id));
        }
        // Sorting uses the natural String order of the whole line.
        lines.sort(null);
        return lines;
    }
}
