package com.ibm.storage.rm.util;

/**
 * Thrown when a property file cannot be read or holds a value that cannot be used.
 */
public class PropertyException extends Exception
{
  /**
   * Constructs a PropertyException.
   *
   * @param msg the detail message
   */
  public PropertyException(String msg)
  {
    // Only a message is kept, so PropertyReader folds the cause's text into it.
    super(msg);
  }
}
