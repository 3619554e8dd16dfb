package com.zalviren.fuzztest;

import com.zalviren.cover.essential.EssentialTestCreator;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.project.JavaProject;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.main.Outcome;
import com.zalviren.fuzztest.runner.FuzzRequest;
import com.zalviren.fuzztest.runner.Fuzzer;
import com.zalviren.index.IndexBuilder;
import com.zalviren.intellij.plugin.preferences.ErrorInfo;
import com.zalviren.intellij.plugin.preferences.PhaseEvent;
import com.zalviren.phaser.PhaseListener;
import com.zalviren.phaser.PhaseStatus;
import com.zalviren.phaser.analysis.AnalysisStatus;
import com.zalviren.phaser.analysis.Analyzer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

@Deprecated
public class PhaserWrapper extends Analyzer {

  private static final Logger logger = LogFactory.getLogger(PhaserWrapper.class);

  private static Fuzzer fuzzer = new Fuzzer();

  private List<PhaseListener> listeners = new LinkedList<>();

  public PhaserWrapper(String name, File branchesJson) {
    super(name, branchesJson);
  }

  public final void addListener(PhaseListener listener) {
    listeners.add(listener);
  }

  public final AnalysisStatus runFuzzing(
      File classpath,
      JavaProject javaProject,
      String functionName,
      Set<String> goalsToCover,
      Set<String> goalsToIgnore,
      ObjectNode configNode,
      Long timeout,
      EssentialTestCreator essentialTestCreator) {
    // dis-regard specific function if not selected
    if (!GoalTypeSelector.isFunctionSelected(functionName, goalsToCover, goalsToIgnore)) {
      // Ignored functions return before the config is parsed, so they never need "indexPath" and
      // never create the index directory.
      return AnalysisStatus.FUNCTIONIGNORED;
    }
    PhaserConfig config = new PhaserConfig(configNode, timeout);

    // The parsed count is written back so the config file passed to the fuzzer always holds
    // "dFuzzCount"; when the key was absent, it holds 0.
    configNode.set("dFuzzCount", new IntNode(config.fuzzCount));
    if (!config.indexDir.exists()) {
      // mkdirs returns false when the directory cannot be created, and the run stops here before
      // any fuzzing.
      if (!config.indexDir.mkdirs()) {
        throw new IllegalArgumentException(
            "Could not create index at " + config.indexDir.getAbsolutePath());
      }
    }
    // listFiles returns null when the path is not a readable directory. Both null and empty
    // trigger indexing, and any non-empty directory is reused without a rebuild.
    File[] files = config.indexDir.listFiles();
    // Running indexing if index directory is empty
    if (files == null || files.length == 0) {
      // Try-with-resources closes the builder even when build or flush throws.
      try (IndexBuilder indexBuilder = new IndexBuilder(javaProject, config.indexDir)) {
        indexBuilder.build();
        indexBuilder.flush();
      } catch (com.zalviren.fuzztest.errors.ErrorInfo e) {
        // An indexing failure is sent to every listener as a phase event, and the run ends without
        // writing a config file.
        listeners.forEach(
            l ->
                l.onEvent(
                    new PhaseEvent(
                        "fuzztest",
                        PhaseStatus.ERROR,
                        new ErrorInfo.Details(
                            e.code, e.message, e.details, e.hint))));

        return AnalysisStatus.ERROR;
      }
    }
    // pass the classpath and the application classpath through the config file
    configNode.set("classpath", new TextNode(javaProject.getClasspath()));
    configNode.set("appClasspath", new TextNode(javaProject.getAppClasspath()));

    File configFile = writeConfigFile(configNode);
    if (configFile == null) {
      logger.error("Error writing config file");
      return AnalysisStatus.ERROR;
    }

    // buildRequest returns null only when the temporary dump directory cannot be created.
    FuzzRequest request =
        buildRequest(
            classpath,
            functionName,
            config.logLevel,
            config.indexDir.toPath(),
            configFile,
            config.timeoutMillis,
            javaProject,
            config.fuzzCount,
            config.mockPrefixes);
    FuzzResult result;
    if (request != null) {
      Outcome outcome;
      try {
        // Forking runs through the test creator, while an in-process run uses the shared fuzzer.
        // The assert is checked only with -ea; otherwise, forkJvm with a null creator fails with a
        // NullPointerException.
        assert config.forkJvm == (essentialTestCreator != null);
        if (config.forkJvm) {
          outcome = essentialTestCreator.createEssentialTests(request);
        } else {
          outcome = request.start(fuzzer).awaitOutcome();
        }
        // Only a successful outcome is rated for coverage. A failed one loads whatever report the
        // dump holds.
        if (outcome.isSuccess()) {
          result = FuzzResult.fromCoverage(request.functionName, Paths.get(request.dumpPath));
        } else {
          result = FuzzResult.fromReport(Paths.get(request.dumpPath));
        }
      } finally {
        // Cleaning up temporary files, also when the run throws
        deleteTempFiles(request.dumpPath, configFile);
      }
    } else {
      // A null path yields an empty dump, so no trace or report events follow and the status is
      // ERROR.
      result = FuzzResult.fromReport(null);
    }

    // signal that we got traces
    if (result.dump.traces != null) {
      // Traces are the outer loop, so every listener sees trace 1 before any listener sees trace
      // 2.
      result.dump.traces.forEach(t -> listeners.forEach(l -> l.onTrace(t)));
    }

    if (result.dump.report != null) {
      // signal that we got an error
      for (ErrorReport.Entry err : result.dump.report.getEntries()) {
        PhaseStatus status = result.status.toPhaseStatus();
        listeners.forEach(
            l ->
                l.onEvent(
                    new PhaseEvent(
                        "fuzztest",
                        status,
                        new ErrorInfo.Details(
                            err.error.code, err.error.message, err.error.details, err.error.hint))));
        // Only the code of the fatal error is compared, so null arguments suffice. Listeners are
        // notified of this entry first, and later entries are never reported.
        if (ErrorFactory.unrecoverableRuntime(null, null)
            .code
            .equals(err.error.code)) {
          throw new IllegalStateException(err.error);
        }
      }
    }

    return result.status;
  }

  /**
   * Returns null on any IOException. The caller owns the temp file and deletes it after the run.
   */
  private static File writeConfigFile(ObjectNode configNode) {
    try {
      File configFile = File.createTempFile("phaser-config", ".json");
      FileWriter out = new FileWriter(configFile);
      ObjectMapper mapper = new ObjectMapper();
      mapper.writeValue(out, configNode);
      out.close();
      return configFile;
    } catch (IOException e) {
      logger.error("Error writing config file: " + e.getMessage());
      return null;
    }
  }

  private static FuzzRequest buildRequest(
      File classPathFile,
      String functionName,
      String logLevel,
      Path indexPath,
      File configPath,
      long timeout,
      JavaProject project,
      int fuzzCount,
      List<String> mockPrefixes) {
    final Path dumpPath; // empty temporary folder for TIR
    final String classpath;

    try {
      // A fresh empty directory per request keeps dumps from earlier runs out of this result.
      dumpPath = Files.createTempDirectory("dump-tir");
    } catch (IOException e) {
      logger.error("could not create temporary directory " + e.getMessage());
      return null;
    }

    // For example, "/p/classes" and a project classpath "a.jar" give "/p/classes:a.jar" on Unix.
    // With no classpath file, the project classpath is used unchanged.
    final String cpPrepend;
    if (classPathFile == null) {
      cpPrepend = "";
    } else {
      cpPrepend = classPathFile + File.pathSeparator;
    }
    classpath = cpPrepend + project.getClasspath();

    FuzzRequest request = new FuzzRequest();
    request.functionName = functionName;
    request.logLevel = logLevel;
    request.indexPath = indexPath.toFile().getAbsolutePath();
    request.configPath = configPath.getAbsolutePath();
    // This name must match "report.json", the only file name that DumpAnalysis classifies as a
    // report.
    request.reportFile = "report.json";
    request.dumpPath = dumpPath.toFile().getAbsolutePath();
    request.timeout = timeout;
    request.classpath = classpath;
    request.fuzzCount = fuzzCount;
    request.mockPrefixes = mockPrefixes;

    return request;
  }

  /**
   * Pairs the analysis status with the dump that was loaded to decide it.
   */
  static final class FuzzResult {

    /** the status of the method analysis (see {@link AnalysisStatus}). */
    AnalysisStatus status;

    /**
     * The contents of files produced by the Fuzzer.
     */
    DumpAnalysis dump;

    /**
     * Constructs a fuzz result from a status and the loaded dump.
     * @param status fuzzer result status
     * @param dump the dump analysis result
     */
    private FuzzResult(AnalysisStatus status, DumpAnalysis dump) {
      this.status = status;
      this.dump = dump;
    }

    /**
     * Loads the dump and rates the coverage of the method under test.
     *
     * @param funcName the method under test.
     * @param dumpDir a file path containing the dump files.
     * @return an error result if the dump has no report or no traces, insufficient coverage if the
     *     method is not fully covered, otherwise full coverage; each with the loaded dump.
     */
    static FuzzResult fromCoverage(String funcName, Path dumpDir) {
      final DumpAnalysis analysis = DumpAnalysis.load(dumpDir);

      // no report or no traces were found
      if (analysis.reportPath == null || analysis.traces == null || analysis.traces.isEmpty()) {
        return fromReport(dumpDir);
      }

      // Coverage is merged over all traces, so a method can be fully covered even when no single
      // trace covers it.
      final AnalysisStatus status =
          analysis.isCovered(funcName)
              ? AnalysisStatus.FULLCOVERAGE
              : AnalysisStatus.INSUFFICIENTCOVERAGE;
      return new FuzzResult(status, analysis);
    }

    /**
     * Construct an error result from a possible error report.
     * @param dumpDir a file path possibly containing the dump files.
     * @return an error result with the loaded dump, which is empty if the path is null.
     */
    static FuzzResult fromReport(Path dumpDir) {
      return new FuzzResult(AnalysisStatus.ERROR, DumpAnalysis.load(dumpDir));
    }
  }

  /**
   * Failures are only logged, so a cleanup problem never changes the analysis status.
   */
  private static void deleteTempFiles(
      String tempDirPath, File configFile) {
    try {
      FileUtils.deleteDirectory(new File(tempDirPath));
    } catch (IOException e) {
      logger.warn("Failed to delete temporary folder: " + tempDirPath, e);
    }

    try {
      Files.deleteIfExists(configFile.toPath());
    } catch (IOException e) {
      logger.warn(
          "Failed to delete temporary file: " + configFile.getAbsolutePath(), e);
    }
  }
}
