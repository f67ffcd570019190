package com.ibm.storage.hw;

/**
 * Defines the DeviceNotFoundException Exception
 */
public class DeviceNotFoundException extends DeviceMemoryMapException
{
  /**
   * Constructs a DeviceNotFoundException.
   */
  public DeviceNotFoundException()
  {
    // Carries no detail message.
    super();
  }

  /**
   * Constructs a DeviceNotFoundException.
   *
   * @param s the detail message
   */
  public DeviceNotFoundException(String s)
  {
    // DeviceMemoryMap passes a message naming the missing deviceKey.
    super(s);
  }
}
