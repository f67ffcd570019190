/*
 * Exception holding a message id, optional inserts and a separate log message that getMessage
 * returns in place of the standard detail message.
 */
package com.ibm.storage.hw;

public class HardwareException extends Exception
{
  private String errorLogMessage  = null;
  private String hwMessage        = null;
  private String[] msgInserts     = null;

  public HardwareException() { super(); }

  public HardwareException( String hwMessage, String msg )
  {
    super( msg );
    this.hwMessage        = hwMessage;
    this.errorLogMessage  = msg;
  }

  /**
   * Here the detail message is the id, yet getMessage returns the log message, which stays null.
   */
  public HardwareException( String hwMessage, String[] msgInserts )
  {
    super( hwMessage );
    this.hwMessage        = hwMessage;
    this.msgInserts       = msgInserts;
  }

  public HardwareException( String hwMessage, String[] msgInserts, String msg )
  {
    super( msg );
    this.hwMessage        = hwMessage;
    this.msgInserts       = msgInserts;
    this.errorLogMessage  = msg;
  }

  public void addErrorMessage( String errorLogMessage )
  {
    // Prepends to the current log message: "disk offline" plus "start failed" gives "start failed:
    // disk offline". With none set, the result ends in "null".
    this.errorLogMessage  = new StringBuffer().append( errorLogMessage ).append( ": " ).append( this.errorLogMessage ).toString();
  }
  public String getMessage()      { return errorLogMessage; }
  public String hwMessage()       { return hwMessage; }
  public String[] messageInserts() { return msgInserts; }

}
