package com.zalviren.fuzztest.main;

import com.zalviren.cover.instrumentation.coverage.CoverageInformationIO;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.errors.ErrorInfo;
import com.zalviren.mutation.Mutant;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirJson;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;

/**
 * Writes the tests a fuzz run kept into the dump: each one as TIR JSON, with its coverage beside
 * it as {@code <name>.coverage}.
 */
@CallsUserCodeUnprotected
final class DumpWriter {
    private static final Logger log = LogFactory.getLogger(DumpWriter.class);

    private DumpWriter() {
    }

    /**
     * Adds assertions to each kept test (a null result leaves it out), minimises it and writes it
     * into basePath. Throws the first ErrorInfo met, or noTestsFound for the owner, when no test
     * was written.
     */
    @CallsUserCodeUnprotected
    static List<ReplayTarget> writeKept(String basePath, Mutant mutant, Class<?> owner,
                                        List<ReplayTarget> kept, UnaryOperator<TestCase> assertions,
                                        UnaryOperator<TestCase> minimizer) throws IOException {
        List<ReplayTarget> written = new ArrayList<>();
        ErrorInfo firstError = null;
        for (ReplayTarget target : kept) {
            try {
                TestCase withAssertions = assertions.apply(target.tir);
                if (withAssertions == null) {
                    continue;
                }
                ReplayTarget result = new ReplayTarget(
                    minimizer.apply(withAssertions), target.coverage, target.index);
                write(basePath, mutant, result, written.size());
                written.add(result);
            } catch (ErrorInfo e) {
                log.debug("Test {} of {} left out: {}", target.index, mutant.signature, e.getMessage());
                firstError = firstError != null ? firstError : e;
            }
        }
        if (written.isEmpty()) {
            throw firstError != null ? firstError : ErrorFactory.noTestsFound(owner);
        }
        return written;
    }

    /** Writes the test as TIR JSON, and its coverage beside it as {@code <name>.coverage}. */
    private static void write(String basePath, Mutant mutant, ReplayTarget target, int number)
            throws IOException {
        String name = mutant.className + "." + mutant.name + "-" + number + ".json";
        Files.writeString(new File(basePath, name).toPath(),
            TirJson.toJson(target.tir).toJSONString(), StandardCharsets.UTF_8);
        try (Writer out = Files.newBufferedWriter(
                new File(basePath, name + ".coverage").toPath(), StandardCharsets.UTF_8)) {
            CoverageInformationIO.toJSON(target.coverage, out);
        }
    }
}
