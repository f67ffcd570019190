package com.ibm.storage.hw;

/**
 * Defines the base class for all DeviceMemoryMap Exceptions
 */
public class DeviceMemoryMapException extends Exception
{
  /**
   * Constructs a DeviceMemoryMapException.
   */
  public DeviceMemoryMapException()
  {
    // Carries no detail message.
    super();
  }

  /**
   * Constructs a DeviceMemoryMapException.
   *
   * @param s the detail message
   */
  public DeviceMemoryMapException(String s)
  {
    // The message is kept as the exception detail.
    super(s);
  }
}
