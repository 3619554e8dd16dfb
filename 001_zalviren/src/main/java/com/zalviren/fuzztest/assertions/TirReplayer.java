package com.zalviren.fuzztest.assertions;

import com.zalviren.combiner.text.JsonText;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.main.TirReplayer.ReplayException;
import com.zalviren.fuzztest.main.TirReplayer.ReplayStats;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirJson;

import org.slf4j.Logger;

/**
 * Utilities for replaying a test case.
 */
public class TirReplayer {

  private static final Logger LOG = LogFactory.getLogger(TirReplayer.class);

  /**
   * This is a static utility class. Throwing here blocks instantiation, even reflective
   * instantiation.
   */
  private TirReplayer() {
      throw new UnsupportedOperationException();
  }


  /**
   * Replays the given test case and compares the regenerated test case with the original one.
   *
   * @param test the test case
   * @param stats the statistics on the test case replays
   * @param springContext the Spring context used by the backend
   * @param timeout_millis the timeout for the replay
   * @throws ReplayException on failure
   */
  public static void replay(final TestCase test,
                            final ReplayStats stats,
                            final SpringContext springContext,
                            final long timeout_millis) throws ReplayException {

    // Replay
    final ReflectiveTIRBackend backend =
        new ReflectiveTIRBackend(test.getContext(),
            test.getInputs(),
            test.getConfigs(),
            test.getExecutable(),
            false, springContext);

    final TirExecutor.ExecutionResult<ReflectiveTIRBackend> result =
        TirExecutor.executeWithTimeout(
            test, -1, backend, false, false, false, timeout_millis);

    // The checks run in order: unfinished run, method not called, backend incomplete. Each one
    // counts its failure in stats and throws.
    if (!result.isFinished()) {
      if (stats != null) {
        stats.otherErrorCount++;
      }
      throw new ReplayException("replayTIR: Executor.executeSteps() returned false "
                                                + " => replay has FAILED!");
    } else if (!result.isSuccess()) {
      // stats may be null, in which case counters are skipped.
      if (stats != null) {
        stats.methodNotCalledCount++;
      }
      throw new ReplayException("Method under test was NOT called!");
    } else if (!backend.isComplete()) {
      if (stats != null) {
        stats.differentTirCount++;
      }
      throw new ReplayException("The backend didn't produce internal TIR");
    }

    TestCase replayed = backend.toTir(test.getExecutable());

    // Equality is by exact JSON text, so the replayed test must serialize identically to the
    // input.
    String original_content = TirJson.toJson(test).toJSONString();
    String result_content = TirJson.toJson(replayed).toJSONString();
    if (!original_content.equals(result_content)) {
      if (stats != null) {
        stats.differentTirCount++;
      }
      String message =
          "Original and re-generated TIR differ:\n"
          + "Original TIR:\n"
          + JsonText.prettyPrint(original_content)
          + "\nResult TIR:\n"
          + JsonText.prettyPrint(result_content);
      throw new ReplayException(message);
    }

  }

}
