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

  /**
   * Makes runWithDefaults replay TIR through a TirReplayer bound to this command's builder state.
   */
  @Override
  public final Runner createRunner() {
    return new TirReplayer(this);
  }	
}
