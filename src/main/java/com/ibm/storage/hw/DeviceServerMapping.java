package com.ibm.storage.hw;

import java.io.Serializable;

/**
 * The DeviceServerMapping is a helper class used in ECS/EC communication that allows us to easily
 * store a devices serverLocation (the list of objectIds from the root of the device to itself) and 
 * its deviceName.
 */
public final class DeviceServerMapping implements Serializable
{
  private String[] serverLocation = null;
  private String deviceName = null;

  /**
   * Constructs a DeviceServerMapping object.
   *
   * @param serverLocation a list of objectIds from the root of the device to itself
   * @param deviceName The devices device ID
   */
  public DeviceServerMapping(String[] serverLocation, String deviceName)
  {
    // The array is stored as given, so later changes by the caller show through.
    this.serverLocation = serverLocation;
    this.deviceName = deviceName;
  }
  
  /**
   * Returns the list of objectIds from the root of the device to itself 
   *
   * @return a list of objectIds from the root of the device to itself 
   */
  public String[] getServerLocation()
  {
    return serverLocation;
  }

  /**
   * Returns the device ID of the device
   *
   * @return The devices device ID of the device
   */
  public String getDeviceName()
  {
    return deviceName;
  }

  /**
   * Returns a String representation of this DeviceServerMapping
   *
   * @return This DeviceServerMapping as a String
   */
  public String toString()
  {
    // Throws NullPointerException if deviceName is null.
    StringBuffer strBuf = new StringBuffer(deviceName);
    // Throws NullPointerException if serverLocation is null.
    int arrLen = serverLocation.length;
    for(int i = 0 ; i < arrLen ; i++)
      {
        // Example: deviceName "D" with location {"a","b"} prints "D:a:b".
        strBuf.append(":");
        strBuf.append(serverLocation[i]);
      }
    return strBuf.toString();
  }
}
