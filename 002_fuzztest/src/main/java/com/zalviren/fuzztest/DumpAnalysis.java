/*
 * Loads a fuzzer dump directory into memory and answers whether a method was fully covered. load
 * walks the directory tree recursively and sorts every file by name into report, coverage sidecar
 * or trace groups. It parses report.json only when exactly one exists, and turns each other
 * non-coverage file into a TraceEntry paired with the coverage read from its sibling ".coverage"
 * file. isCovered then merges the coverage of all loaded traces. The fields are filled only by
 * load; a null directory yields an instance whose traces stay null, so isCovered needs a loaded
 * instance.
 */
package com.zalviren.fuzztest;

import com.zalviren.cover.instrumentation.coverage.AgentMethodIdentifier;
import com.zalviren.cover.instrumentation.coverage.CoverageInformation;
import com.zalviren.cover.instrumentation.coverage.CoverageInformationIO;
import com.zalviren.cover.instrumentation.coverage.CoveredBytecodeRanges;
import com.zalviren.cover.instrumentation.coverage.MapBackedCoverageInformation;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.method.MethodName;
import com.zalviren.phaser.json.TestObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

@Deprecated
public class DumpAnalysis {
  private static final Logger logger = LogFactory.getLogger(DumpAnalysis.class);

  Path reportPath = null; // may be null.
  ErrorReport report = null; // may be null.
  /**
   * Null only for an instance built from a null directory; otherwise a possibly empty list with
   * unreadable trace files left out.
   */
  List<TraceEntry> traces = null;

  /**
   * Used by load for a null directory, so every field stays null.
   */
  private DumpAnalysis() {}

  private DumpAnalysis(Path dumpPath, Path reportPath, ErrorReport report, List<TraceEntry> traces) {
    this.reportPath = reportPath;
    this.report = report;
    this.traces = traces;
  }

  /** a single trace entry from the dump-tir directory */
  public static final class TraceEntry extends TestObject {
    /**
     * Kept so isCovered can merge it; the superclass receives the same coverage formatted as
     * strings plus the raw trace text.
     */
    final CoverageInformation coverage;
    public TraceEntry(CoverageInformation coverage, String serialized) {
      super(
          CoverageInformationIO.formatAllCoverageInformation(coverage).toArray(new String[0]),
          serialized);
      this.coverage = coverage;
    }
  }

  /**
   * Returns null when the trace file cannot be read; load leaves that null out of the trace list.
   */
  private static TraceEntry readTrace(File f) {
    CoverageInformation coverage = null;
    try {
      // readCoverage handles its own IOException, so this catch is reached only when reading the
      // trace text fails.
      coverage = readCoverage(f);
      // The whole trace file is decoded with the platform default charset.
      return new TraceEntry(coverage, new String(Files.readAllBytes(f.toPath())));
    } catch (IOException e) {
      logger.error("Could not read file " + f.getAbsolutePath());
      return null;
    }
  }

  private static CoverageInformation readCoverage(File f) {
    CoverageInformation coverage;

    // The sidecar sits next to the trace with ".coverage" appended to its name, e.g. dir/t42 maps
    // to dir/t42.coverage.
    File coverageFile = new File(f.getAbsoluteFile().getParentFile(), f.getName() + ".coverage");

    // A missing or unreadable sidecar, or one whose parse raises IOException, yields empty
    // map-backed coverage, so the trace is still kept.
    if (coverageFile.isFile() && coverageFile.canRead()) {
      // read coverage info
      try (FileReader input = new FileReader(coverageFile)) {
        coverage = CoverageInformationIO.fromJSON(input);
      } catch (IOException e) {
        coverage = new MapBackedCoverageInformation();
      }
    } else {
      coverage = new MapBackedCoverageInformation();
    }

    return coverage;
  }

  enum FileKind {
    REPORT,
    COVERAGE,
    TIR;

    /**
     * Classifies by file name alone, e.g. any report.json, even one in a subdirectory, is REPORT,
     * x.coverage is COVERAGE, and any other name counts as a trace.
     */
    public static FileKind classifier(Path path) {
      String name = path.getFileName().toString();
      if (name.equals("report.json")) {
        return REPORT;
      } else if (name.endsWith(".coverage")) {
        return COVERAGE;
      } else {
        return TIR;
      }
    }

    /**
     * Pre-fills every kind with an empty list, so groups.get in load never returns null even when
     * a kind has no files.
     */
    public static <V> Map<FileKind, List<V>> makeMap() {
      final Map<FileKind, List<V>> map = new EnumMap<>(FileKind.class);
      for (FileKind k : FileKind.values()) {
        map.put(k, new ArrayList<>());
      }
      return map;
    }
  }

  /**
   * Loads the content of the dump directory.
   *
   * @param dumpDir the dump directory to load.
   * @return all bits of the dump.
   */
  static DumpAnalysis load(Path dumpDir) {
    if (dumpDir == null) {
      return new DumpAnalysis();
    }
    // A null extension filter and recursive listing include files in nested directories.
    Collection<File> files = FileUtils.listFiles(dumpDir.toFile(), null, true);
    ErrorReport report = null;

    Map<FileKind, List<Path>> groups =
        files.stream().map(File::toPath).collect(Collectors.groupingBy(
                            FileKind::classifier,
                            FileKind::<Path>makeMap,
                            Collectors.toList()));


    List<Path> reportFiles = groups.get(FileKind.REPORT);
    Path reportPath = null;
    // dump-tir should contain exactly one report.json file
    if (reportFiles.size() == 1) {
      reportPath = reportFiles.get(0);
      try (BufferedReader r = new BufferedReader(new FileReader(
           reportPath.toAbsolutePath().toString()))) {
        report = ErrorReport.readJson(r);
      } catch (IOException e) {
        logger.warn("Failed reading file {}", reportPath.toAbsolutePath().toString());
      }
    }

    // Sidecar files are not read here; each trace reads its own through readTrace, and nulls from
    // unreadable traces are dropped.
    List<TraceEntry> traces = groups.get(FileKind.TIR)
                                .stream()
                                .map(
                                    t -> {
                                      return readTrace(t.toFile());
                                    })
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());

    return new DumpAnalysis(dumpDir, reportPath, report, traces);
  }

  /**
   * Returns true only if the merged coverage of all traces has ranges for this class, method and
   * descriptor and they are complete; a method absent from every trace gives false.
   */
  public boolean isCovered(String funcName) {
    MethodName method = MethodName.parse(funcName);
    AgentMethodIdentifier ami =
        new AgentMethodIdentifier(method.className, method.methodName, method.descriptor);
    List<CoverageInformation> cov =
        traces.stream().map(t -> t.coverage).collect(Collectors.toList());
    CoverageInformation merged = MapBackedCoverageInformation.merge(cov);
    CoveredBytecodeRanges ranges = merged.getMethodCoverage(ami);
    if (ranges == null) {
      return false;
    }
    return ranges.isComplete();
  }
}
