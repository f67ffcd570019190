package com.ibm.storage.hw;

/**
 * This exception is thrown when the client connectivity leveraged cannot create
 * connectivity with the hardware.
 */
public class ClientStartupException extends HardwareException {

  /**
   * Leaves both the hardware message and the message unset, as HardwareException's no-argument
   * constructor provides.
   */
  public ClientStartupException() {
  }

  public ClientStartupException(String hwMessage, String msg) {
    super(hwMessage, msg);
  }

  /**
   * The inserts are passed through to HardwareException along with the hardware message and the
   * message.
   */
  public ClientStartupException(String hwMessage, String[] msgInserts,
      String msg) {
    super(hwMessage, msgInserts, msg);
  }

}
