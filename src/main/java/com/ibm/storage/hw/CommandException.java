/*
 * Pairs a command failure message with the results of the commands involved, so a caller catching
 * it can still inspect those results.
 */
package com.ibm.storage.hw;

import com.ibm.storage.hw.results.CommandResult;

/**
 * General exception for command failures.
 */
public class CommandException extends HardwareException {

  private CommandResult commandResults[] = null;

  public CommandException(String msg, CommandResult commandResults[]) {
    // No hardware message is passed up; only the caller's message is kept.
    super(null, msg);
    this.commandResults = commandResults;
  }

  public CommandResult[] commandResults() {
    return commandResults;
  }

}
