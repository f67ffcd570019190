package com.ibm.storage.hw.results;

/**
 * Result of adding, updating or removing a hardware mapping.
 */
public class ServerMappingResult extends HWCmdResult
{
  /**
   * Creates a success result.
   */
  public ServerMappingResult() { }

  /**
   * Creates a result with the given message key and inserts.
   *
   * @param msgKey the message key
   * @param inserts the message inserts
   */
  public ServerMappingResult(String msgKey, String[] inserts)
  {
    // Keep the no-argument constructor as well: the layer builds error results of a requested
    // type, and the tests show a type without one gets no result.
    super(msgKey, inserts);
  }
}
