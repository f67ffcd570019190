package com.ibm.storage.hw.results;

import java.io.Serializable;

/**
 * Result of a hardware layer command: a message key and its inserts.  A result with no message key
 * is a success.  Results travel back to remote callers over RMI.
 */
public class HWCmdResult implements Serializable
{
  /**
   * Null stands for success, and toString prints "success" in its place.
   */
  private String msgKey = null;
  /**
   * Empty by default, but the constructor and setInserts accept null, which toString allows for.
   */
  private String[] inserts = new String[0];

  /**
   * Creates a success result with no message key.
   */
  public HWCmdResult() { }

  /**
   * Creates a result with the given message key and inserts.
   *
   * @param msgKey the message key
   * @param inserts the message inserts
   */
  public HWCmdResult(String msgKey, String[] inserts)
  {
    this.msgKey = msgKey;
    this.inserts = inserts;
  }

  /**
   * @param msgKey the message key
   */
  public void setMsgKey(String msgKey) { this.msgKey = msgKey; }

  /**
   * @return the message key, or null for a success with no message
   */
  public String getMsgKey() { return msgKey; }

  /**
   * @param inserts the message inserts
   */
  public void setInserts(String[] inserts) { this.inserts = inserts; }

  /**
   * @return the message inserts
   */
  public String[] getInserts() { return inserts; }

  /**
   * @return the message key and inserts
   */
  public String toString()
  {
    // For example, key "IWNH1101E" with inserts {"x"} gives "IWNH1101E [x]", and no key with no
    // inserts gives "success []".
    StringBuffer text = new StringBuffer(msgKey == null ? "success" : msgKey).append(" [");
    // The null test in the loop condition covers inserts that were set to null.
    for (int i = 0; inserts != null && i < inserts.length; i++) {
      if (i > 0) text.append(", ");
      text.append(inserts[i]);
    }
    return text.append("]").toString();
  }
}
