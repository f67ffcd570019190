package com.ibm.storage.hw;

/**
 * This class is thrown when the connectivity clients' command didn't complete
 * within the defined timeout.
 */
public class CommandTimeoutException extends HardwareException {

  /**
   * Leaves both the hardware message and the message unset.
   */
  public CommandTimeoutException() {
  }

  public CommandTimeoutException(String hwMessage, String msg) {
    // Passes both messages to HardwareException unchanged.
    super(hwMessage, msg);
  }
}
