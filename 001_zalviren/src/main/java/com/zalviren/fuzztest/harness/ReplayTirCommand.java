/*
 * Picocli command replay-tir, whose first positional parameter names a TIR file or a list of them;
 * it swaps the default runner for a TirReplayer built over this configured builder.
 */
package com.zalviren.fuzztest.harness;

import com.zalviren.fuzztest.main.Runner;
import com.zalviren.fuzztest.main.TirReplayer;

import picocli.CommandLine;

/**
 * Overrides the default runner with TirReplayer.
 */
@CommandLine.Command(
    name = "replay-tir", 
    description = "Replay Test Internal Representation (TIR).")
public final class ReplayTirCommand extends BaseHarnessBuilder<ReplayTirCommand> {

  @CommandLine.Parameters(index = "0", paramLabel = "TIR",
      description = "A TIR file (.json), or a list of TIR files (.txt, one path a line, # comments).")
  private String tirPath;

  public final String getTirPath() {
    return tirPath;
  }

  @Override
  public final Runner createRunner() {
    return new TirReplayer(this);
  }	
}
