/*
 * Replays test case documents named by the command's path, which is either one .json file or a
 * .txt list of paths. run gets the list from readTirPaths, checks each path's extension and
 * existence, then parses and replays it on a worker thread through replayFile. Each failure lands
 * in a counter of the shared ReplayStats, chosen by exception type; the same stats object is also
 * passed into the inner replay call. After the loop run logs a per-category summary and reports
 * success only when every listed path succeeded.
 */
package com.zalviren.fuzztest.main;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.sandboxing.WorkerThread;
import com.zalviren.fuzztest.harness.ReplayTirCommand;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirParser;
import com.zalviren.tir.types.ExpressionContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.parser.ParseException;
import org.slf4j.Logger;

@CallsUserCodeProtected
public class TirReplayer extends Runner {
  /**
   * Created once per runner and accumulated over the whole run; each path is meant to land in
   * exactly one counter.
   */
  private ReplayStats stats;
  private static final Logger LOG = LogFactory.getLogger(TirReplayer.class);
  private ReplayTirCommand context;

  @DoesNotCallUserCode
  public TirReplayer(ReplayTirCommand context) {
    this.stats = new ReplayStats();
    this.context = context;
  }

  @Override
  @CallsUserCodeProtected
  public final Outcome run() throws IOException {
    List<String> tirPathsList = this.readTirPaths();
    int pathNo = 0;
    Iterator<String> pathIterator = tirPathsList.iterator();

    while(pathIterator.hasNext()) {
      String path = pathIterator.next();
      ++pathNo;
      // The check ignores case, so "a.JSON" is accepted; any other path is counted as invalid
      // without being opened.
      if (!path.toLowerCase().endsWith(".json")) {
        LOG.warn("Not a JSON file, skipping");
        ++this.stats.invalidPathCount;
      } else {
        File tirFile = new File(path);
        // A missing file and a directory are both counted as invalid paths.
        if (tirFile.exists() && !tirFile.isDirectory()) {
          ExpressionContext expressionContext = this.context.getTirContext();
          // Fixed at zero and passed through unchanged to the inner replay.
          long timeoutMillis = 0L;

          try {
            this.replayFile(tirFile, expressionContext, timeoutMillis);
            this.stats.successCount++;
          } catch (NoClassDefFoundError e) {
            LOG.error("FAILURE: You probably have an incorrect classpath. Details: ", e);
            ++this.stats.classpathErrorCount;
          } catch (ParseException e) {
            LOG.error("FAILURE: Unable to parse the JSON file. Details: ", e);
            ++this.stats.invalidJsonCount;
          } catch (InvalidTirException e) {
            LOG.error("FAILURE: TIR document has invalid format. Details: ", e);
            ++this.stats.invalidSchemaCount;
          } catch (ReplayException e) {
            // Unlike the other branches, this one increments no counter itself; the stats object
            // was handed to the inner replay call.
            LOG.error("FAILURE: {}", e.getMessage());
          } catch (Throwable e) {
            LOG.error("FAILURE: unable to replay: ", e);
            ++this.stats.otherErrorCount;
          }
        } else {
          LOG.warn("Cannot access file, skipping");
          ++this.stats.invalidPathCount;
        }
      }
    }

    // Checked only when assertions are enabled; it holds when every path increments exactly one
    // counter.
    assert tirPathsList.size() == this.stats.successCount + this.stats.getFailureCount();

    LOG.info(String.format(" %-6d TIRs replayed", tirPathsList.size()));
    LOG.info(String.format(" %-6d successful replays", this.stats.successCount));
    LOG.info(String.format(" %-6d invalid paths", this.stats.invalidPathCount));
    LOG.info(String.format(" %-6d invalid JSON files", this.stats.invalidJsonCount));
    LOG.info(String.format(" %-6d invalid TIR format (schema)", this.stats.invalidSchemaCount));
    LOG.info(String.format(" %-6d invalid TIR replay: NoClassDefFound", this.stats.classpathErrorCount));
    LOG.info(String.format(" %-6d invalid TIR document: method under test not called", this.stats.methodNotCalledCount));
    LOG.info(String.format(" %-6d invalid TIR document: different regenerated TIR", this.stats.differentTirCount));
    LOG.info(String.format(" %-6d any other error", this.stats.otherErrorCount));
    // Percentages divide by the path count, so an empty list gives 0.0/0.0, which is NaN in double
    // arithmetic and prints as "NaN".
    LOG.info(String.format("Summary: %d replays, %d success (%.2f%%), %d errors (%.2f%%)", tirPathsList.size(), this.stats.successCount, (double)this.stats.successCount * 100.0 / (double)tirPathsList.size(), this.stats.getFailureCount(), (double)this.stats.getFailureCount() * 100.0 / (double)tirPathsList.size()));
    // An empty list counts as success, since zero equals zero.
    return new Outcome(tirPathsList.size() == this.stats.successCount);
  }

  /**
   * A .json path is returned alone without checking that it exists. A .txt file is read line by
   * line, trimmed, and blank or '#' lines are dropped, so the lines "  a.json ", "" and "# x"
   * yield ["a.json"]. Any other extension throws IllegalArgumentException.
   */
  @DoesNotCallUserCode
  private List<String> readTirPaths() throws IOException {
    List tirPaths = new ArrayList();
    if (this.context.getTirPath().toLowerCase().endsWith(".json")) {
      tirPaths.add(this.context.getTirPath());
      return tirPaths;
    } else if (this.context.getTirPath().toLowerCase().endsWith(".txt")) {
      BufferedReader buffer = new BufferedReader(new FileReader(this.context.getTirPath()));

      try {
        String line;
        while((line = buffer.readLine()) != null) {
          line = line.trim();
          // lines starting with '#' are comments
          if (!line.isEmpty() && line.charAt(0) != '#') {
            tirPaths.add(line);
          }
        }
      } catch (Throwable readError) {
        try {
          buffer.close();
        } catch (Throwable closeError) {
          readError.addSuppressed(closeError);
        }

        throw readError;
      }

      // On the normal path, a close failure propagates as an IOException.
      buffer.close();
      return tirPaths;
    } else {
      throw new IllegalArgumentException(String.format("%s: unsupported extension. Please pass a .json or .txt file. Check the help of this command", this.context.getTirPath()));
    }
  }

  /**
   * Checked exceptions thrown inside the worker callable are rethrown unchanged, so run's catch
   * clauses can classify them. Any other Exception is wrapped in IllegalStateException and ends up
   * in the other-error counter.
   */
  @CallsUserCodeProtected
  private void replayFile(File tirFile, ExpressionContext expressionContext, long timeoutMillis)
      throws ParseException, InvalidTirException, IOException, ReplayException {
    try {
      WorkerThread.callWorkerThread(() -> {
        TestCase tir = TirParser.parse(tirFile.getPath(), expressionContext);
        tir.getTests().size();
        // The fully qualified name is needed because this class has the same simple name.
        com.zalviren.fuzztest.assertions.TirReplayer.replay(tir, stats, this.context.getSpringContext(), timeoutMillis);
        return null;
      });
    } catch (ParseException | InvalidTirException | IOException | ReplayException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Unexpected exception", e);
    }
  }

  /**
   * Public mutable counters shared between run and the inner replay.
   */
  @DoesNotCallUserCode
  public static final class ReplayStats {
    public int successCount;
    public int invalidPathCount;
    public int invalidJsonCount;
    public int invalidSchemaCount;
    public int classpathErrorCount;
    public int methodNotCalledCount;
    public int differentTirCount;
    public int otherErrorCount;

    @DoesNotCallUserCode
    public final int getFailureCount() {
      return this.invalidPathCount + this.invalidJsonCount + this.invalidSchemaCount + this.classpathErrorCount + this.methodNotCalledCount + this.differentTirCount + this.otherErrorCount;
    }
  }

  /**
   * run logs only the message of this exception, with no stack trace.
   */
  @DoesNotCallUserCode
  public static final class ReplayException extends Exception {
    @DoesNotCallUserCode
    public ReplayException(String message) {
      super(message);
    }
  }
}
