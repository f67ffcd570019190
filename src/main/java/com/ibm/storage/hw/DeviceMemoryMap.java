package com.ibm.storage.hw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines the base interface to this Device Memory Map
 */

public abstract class DeviceMemoryMap
{
  /**
   * This Map contains a list of all of the hardware Devices that are being managed.  For each call that is
   * made to a particular deviceKey found in this Map, the same Map will be returned to accept 
   * HW Specific Device data.  The hw specific device data is upto the implementor of the hardware.
   */
  private Map deviceList = null;
  /**
   * This Map contains the dead/alive status for all valid deviceKey elements inside the
   * deviceList Map.
   */
  private Map deviceStatusList = null;
  
  /**
   * Constructs a DeviceMemoryMap and initializes its structures.
   */
  public DeviceMemoryMap()
  {
    deviceList = new HashMap();
    deviceStatusList = new HashMap();
  }

  /**
   * Adds a new device to the memory map.
   *
   * @param deviceKey The device ID to be added.
   */
  public final synchronized void addDevice(String deviceKey)
  {
    // Re-adding an existing key replaces its data Map with an empty one and marks the device alive
    // again.
    deviceList.put(deviceKey, new HashMap());
    deviceStatusList.put(deviceKey, Boolean.TRUE);
  }
  
  /**
   * Removes a device from the memory map.
   *
   * @param deviceKey The device ID to be removed from the memory map.
   */
  public final synchronized void removeDevice(String deviceKey)
  {
    deviceList.remove(deviceKey);
    deviceStatusList.remove(deviceKey);
  }
  
  /**
   * Sets a device in the memory map as being dead.
   *
   * @param deviceKey The device ID to set as dead.
   */
  public final synchronized void killDevice(String deviceKey)
  {
    // Unknown keys are ignored so that a dead status is never recorded for a device not in the
    // map.
    if(deviceStatusList.containsKey(deviceKey))
      deviceStatusList.put(deviceKey, Boolean.FALSE);
  }

  /**
   * Sets a device in the memory map as being alive.
   *
   * @param deviceKey The device ID to set as alive.
   */
  public final synchronized void reviveDevice(String deviceKey)
  {
    // Unknown keys are ignored, matching killDevice.
    if(deviceStatusList.containsKey(deviceKey))
      deviceStatusList.put(deviceKey, Boolean.TRUE);
  }

  /**
   * Returns whether a device in the memory map is alive or not.
   *
   * @param deviceKey The device ID to get the alive/dead status of.
   * @return whether a device in the memory map is alive or not.
   * @throws DeviceNotFoundException couldn't locate device specified by deviceKey
   */
  public final synchronized boolean isDeviceAlive(String deviceKey) throws DeviceNotFoundException
  {
    Boolean deviceStatus = (Boolean)deviceStatusList.get(deviceKey);
    // Null means the key was never added or has been removed, since addDevice always stores a
    // non-null status.
    if(deviceStatus == null)  
      throw new DeviceNotFoundException("Device " + deviceKey + " not found in memory map");
    return deviceStatus.booleanValue();
  }
  
  /**
   * Returns whether the memory map contains a device matching the device ID value deviceKey
   *
   * @param deviceKey The device ID value to check
   * @return true if the memory map contains a device matching deviceKey, otherwise false
   */
  public final synchronized boolean containsDevice(String deviceKey)
  {
    return deviceList.containsKey(deviceKey);
  }

  /**
   * Returns the Map associated with the device matching the device ID value deviceKey.
   *
   * @param deviceKey The device ID value to retrieve
   * @return associated Map for device matching deviceKey
   * @throws DeviceNotFoundException couldn't locate device specified by deviceKey
   */
  protected final synchronized Map getDevice(String deviceKey) throws DeviceNotFoundException
  {
    // Returns the live per-device Map, so callers' changes land directly in the memory map.
    Map ess = (Map)deviceList.get(deviceKey);
    if(ess == null)
      throw new DeviceNotFoundException("Device " + deviceKey + " not found in memory map");
    return ess;
  }
  
  /**
   * Returns a list of all device ID values present within the memory map.
   *
   * @return a list of all device ID values in the memory map.
   */
  public final synchronized String[] getAllDevices()
  {
    // Returns a new array; later device changes do not show in it.
    return (String[])deviceList.keySet().toArray(new String[deviceList.size()]);
  }
  
  /**
   * Returns a list of all the values present within the memory map.
   *
   * @return a list of all the values in the memory map.
   */
  public final synchronized Collection getAllDeviceValues()
  {
    // A copy, so iterating it outside this lock meets no concurrent changes.
    return new ArrayList(deviceList.values());
  }
}
