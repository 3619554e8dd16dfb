package com.zalviren.fuzztest.errors;

import com.zalviren.index.IndexProgress;
import com.zalviren.index.progress.ProgressReporter;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Tracks indexing progress and forwards it to the index progress reporting.
 */
public class ErrorMerger {

  // Number of entries counted in completed rounds.
  private int indexed;

  // Number of entries reported in the current round.
  // For each reported index entry, we'll increase this by one.
  private int scanned;

  // Expected number of entries in the current round.
  private int pending;

  private IndexProgress index;

  // Read again on every progress report.
  private Supplier<Integer> totalSupplier;

  /**
   * Runs the callable and rethrows the error captured in its result, if any.
   */
  public static <ReturnType> ReturnType runUnchecked(
      Callable<ReturnType> f, ReturnType defaultResult) {
    Result<ReturnType> outcome = capture(() -> MethodKey.callToResult(f));
    if (outcome.error != null) {
      throw outcome.error;
    }
    return outcome.value;
  }

  private static <ReturnType> Result<ReturnType> capture(
      Callable<Result<ReturnType>> snippet) {
    try {
      return snippet.call();
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable error) {
      // Any other Throwable from the callable becomes an unrecoverable runtime error, with its
      // text prefixed by "Exception: ".
      return new Result<>(ErrorFactory.unrecoverableRuntime("Exception: " + error.toString(),
          error));
    }
  }

  public ErrorMerger(IndexProgress index, Supplier<Integer> totalSupplier) {
    this.index = index;
    this.totalSupplier = totalSupplier;
  }

  private int position() {
    return indexed + scanned;
  }

  /** Reports an entry being scanned into the index. */
  public void reportScanning(String methodId) {
    ++scanned;
    index.report(position(), total(), "Scanning to index: " + methodId);
  }

  /** Reports an entry being removed from the index. */
  public void reportRemoving(String methodId) {
    ++scanned;
    index.report(position(), total(), "Removing from index: " + methodId);
  }

  private int total() {
    // If the round overruns its expected size, scanned replaces pending, so the total grows with
    // the position. Example: indexed 10, scanned 7, pending 5, supplier 4 gives position 17 and
    // total 21.
    return indexed + Math.max(scanned, pending) + totalSupplier.get();
  }

  /** Folds the current round into the base count and starts a new round. */
  public void advance(int nextPending) {
    // Folding must happen before scanned is reset, or the finished round would be lost from the
    // position.
    indexed += scanned;
    scanned = 0;
    pending = nextPending;
  }

  /** Reports indexing is finished completely and resets the counters. */
  public void finish() {
    // The position is reported as both done and total so the report shows completion; the counters
    // are reset only after that.
    index.report(position(), position(), "Index ready.");
    indexed = 0;
    scanned = 0;
    pending = 0;
  }

  public void register(ProgressReporter reporter) {
    index.addReporter(reporter);
  }

}
