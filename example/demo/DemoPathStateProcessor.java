package demo;

import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMObjectPath;
import com.ibm.storage.hw.HardwareException;
import com.ibm.storage.hw.cim.CIMHardwareClient;
import com.ibm.storage.hw.cim.CIMPathStateProcessor;
import com.ibm.storage.hw.common.GenericPathIdentification;
import com.ibm.storage.hw.common.PathIdentification;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Finds the demo device's generic paths: each volume mapped to a target port.
 */
public class DemoPathStateProcessor extends CIMPathStateProcessor
{
  /**
   * @param hardwareClient the client of the CIM agent
   */
  public DemoPathStateProcessor(DemoCIMHardwareClient hardwareClient)
  {
    super(hardwareClient);
  }

  /**
   * Lists, for every target port, the volumes mapped to it.
   *
   * @return the volume and port pairings
   * @throws HardwareException if the CIM agent cannot be queried
   */
  public GenericPathIdentification[] queryAllGenericPaths() throws HardwareException
  {
    CIMHardwareClient client = (CIMHardwareClient) getHardwareClient();
    List paths = new ArrayList();
    // Every port in the agent's namespace is visited. A port with no mapping adds no path, so an
    // agent with no mappings gives an empty array.
    Enumeration ports = client.enumInstances(new CIMObjectPath(DemoDevice.PORT_CLASS, getCIMNamespace()), false, false);
    while (ports.hasMoreElements()) {
      CIMObjectPath port = ((CIMInstance) ports.nextElement()).getObjectPath();
      // The references query below is made from this path, so it has to carry the processor's
      // namespace.
      port.setNameSpace(getCIMNamespace());
      Enumeration mappings = client.references(port, DemoDevice.MAPPING_CLASS, "Port", false, false, null);
      while (mappings.hasMoreElements()) {
        // Each mapping's Volume property holds a reference to the volume. Its DeviceID and the
        // port's DeviceID form the path, e.g. volume 7 on port 2 gives "7 -> 2".
        CIMObjectPath volume = (CIMObjectPath) ((CIMInstance) mappings.nextElement()).getProperty("Volume").getValue().getValue();
        paths.add(new GenericPathIdentification(volume.getKeyValue("DeviceID"), port.getKeyValue("DeviceID")));
      }
    }
    return (GenericPathIdentification[]) paths.toArray(new GenericPathIdentification[paths.size()]);
  }

  /**
   * Looks a generic path up among the device's current paths.
   *
   * @param targetPath the generic path to look up
   * @return the path when the volume is still mapped to the port, otherwise null
   * @throws HardwareException if the CIM agent cannot be queried
   */
  public PathIdentification getPathState(PathIdentification targetPath) throws HardwareException
  {
    // Each lookup queries the agent again, so the answer reflects the mappings at the time of the
    // call.
    GenericPathIdentification[] paths = queryAllGenericPaths();
    for (int i = 0; i < paths.length; i++) {
      // Paths match by their text, so targetPath needs a toString of the "disk -> port" form, as
      // GenericPathIdentification has.
      if (paths[i].toString().equals(targetPath.toString())) return paths[i];
    }
    return null;
  }
}
