package com.ibm.storage.hw.results;

/**
 * Result of a hardware command: the device's return code, the results of the command's parts, and
 * the message key and inserts.
 */
public class CommandResult extends HWCmdResult
{
  /**
   * Stays zero unless the four-argument constructor sets it, so a success or a message-only result
   * reports return code 0.
   */
  private int returnCode = 0;
  /**
   * Null, not an empty array, when there are no parts, so callers must check for null before
   * walking it.
   */
  private CommandResult[] commandResults = null;

  /**
   * Creates a success result.
   */
  public CommandResult() { }

  /**
   * Creates a result with the given message key and inserts.
   *
   * @param msgKey the message key
   * @param inserts the message inserts
   */
  public CommandResult(String msgKey, String[] inserts)
  {
    super(msgKey, inserts);
  }

  /**
   * Creates a result with a return code and the results of the command's parts.
   *
   * @param returnCode the device's return code
   * @param commandResults the results of the command's parts, or null
   * @param msgKey the message key
   * @param inserts the message inserts
   */
  public CommandResult(int returnCode, CommandResult[] commandResults, String msgKey, String[] inserts)
  {
    super(msgKey, inserts);
    this.returnCode = returnCode;
    // The array is stored as given, so later changes to it by the caller show through
    // getCommandResults.
    this.commandResults = commandResults;
  }

  /**
   * @return the device's return code
   */
  public int getReturnCode() { return returnCode; }

  /**
   * @return the results of the command's parts, or null
   */
  public CommandResult[] getCommandResults() { return commandResults; }
}
