package com.zalviren.fuzztest;

import com.zalviren.fuzztest.harness.BaseHarnessBuilder;
import com.zalviren.fuzztest.harness.ReplayTirCommand;

import picocli.CommandLine;

/**
 * The command line: parses the arguments into a command, runs it, and exits 0 when its outcome
 * succeeded and 1 otherwise (2 for arguments that do not parse).
 */
@CommandLine.Command(name = "fuzztest", subcommands = ReplayTirCommand.class,
    description = "Generates, replays and checks tests in the test representation (TIR).")
public final class FuzztestCommand {

  public static void main(String[] args) {
    CommandLine commandLine = new CommandLine(new FuzztestCommand());
    try {
      CommandLine.ParseResult parsed = commandLine.parseArgs(args);
      if (!parsed.hasSubcommand()) {
        commandLine.usage(System.err);
        System.exit(2);
      }
      BaseHarnessBuilder<?> command =
          (BaseHarnessBuilder<?>) parsed.subcommand().commandSpec().userObject();
      System.exit(command.runWithDefaults().isSuccess() ? 0 : 1);
    } catch (CommandLine.ParameterException e) {
      System.err.println(e.getMessage());
      e.getCommandLine().usage(System.err);
      System.exit(2);
    }
  }
}
