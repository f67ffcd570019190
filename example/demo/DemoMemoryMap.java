package demo;

import com.ibm.storage.hw.DeviceMemoryMap;
import com.ibm.storage.hw.DeviceNotFoundException;

import java.util.Map;

/**
 * The demo client's memory map: one entry per storage system, holding the system's volume
 * elements keyed by element ID.
 */
public class DemoMemoryMap extends DeviceMemoryMap
{
  /**
   * @param deviceKey the storage system
   * @return the system's volume elements, keyed by element ID
   * @throws DeviceNotFoundException if the system is not in the map
   */
  public Map getElements(String deviceKey) throws DeviceNotFoundException
  {
    // Throws DeviceNotFoundException for a system never added; DemoPopulator adds each system
    // before asking for its elements.
    return getDevice(deviceKey);
  }
}
