package demo;

import com.ibm.cim.CIMEvent;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMProperty;
import com.ibm.storage.hw.DeviceMemoryMap;
import com.ibm.storage.hw.ElementCatalogPopulator;
import com.ibm.storage.hw.cim.CIMIndicationMonitor;
import com.ibm.storage.hw.cim.CIMStateMonitor;
import com.ibm.storage.hw.log.Trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The demo client's state monitor: populates the Element Catalog with the agent's storage systems
 * and volumes, and repopulates it when an indication tells of a volume that was created, changed
 * or deleted.
 */
public class DemoStateMonitor extends CIMStateMonitor
{
  private Vector volumeIndications;

  /**
   * @param hardwareClient the client of the CIM agent
   */
  public DemoStateMonitor(DemoCIMHardwareClient hardwareClient)
  {
    // The populator made here starts while this constructor runs, before the client holds this
    // monitor; DemoPopulator waits for that.
    super(hardwareClient, new DemoPopulator(hardwareClient), hardwareClient.getNotificationPort());
  }

  /**
   * @return the client's memory map
   */
  public DeviceMemoryMap getMemoryMap()
  {
    return ((DemoCIMHardwareClient) getHardwareClient()).getMemoryMap();
  }

  protected CIMIndicationMonitor getIndicationMonitor()
  {
    // Each call builds a new indication monitor listening on the client's notification port.
    return new DemoIndicationMonitor(this, ((DemoCIMHardwareClient) getHardwareClient()).getNotificationPort());
  }

  /**
   * @return "DEMO"
   */
  public String getHardwareDeviceType()
  {
    return DemoHardwareLayer.DEVICE_TYPE;
  }

  /**
   * Records an indication about a volume and repopulates the Element Catalog; other indications
   * are ignored.
   *
   * @param event the indication
   */
  public void indicationOccured(CIMEvent event)
  {
    CIMInstance indication = event.getIndication();
    CIMProperty source = indication.getProperty("SourceInstance");
    // Only indications that carry an embedded instance in SourceInstance are handled.
    if (source == null || !(source.getValue().getValue() instanceof CIMInstance)) return;
    CIMInstance volume = (CIMInstance) source.getValue().getValue();
    // Indications about other classes give no trace and no repopulation.
    if (!DemoDevice.VOLUME_CLASS.equals(volume.getClassName())) return;
    // The agent's current view of the volume; null once it has been deleted.
    CIMInstance current = getObjectInstance(volume.getObjectPath());
    // For example "<indication class> <volume path> (<element name>)"; the name is left out once
    // the volume is deleted.
    String description = indication.getClassName() + " " + volume.getObjectPath()
        + (current == null ? "" : " (" + current.getProperty("ElementName").getValue() + ")");
    Trace.trace(2048L, this, "indicationOccured(CIMEvent)", "(" + getHardwareClient().getHardwareLocation() + ") Indication: " + description);
    // Created lazily under the lock; getVolumeIndications copies it under the same lock.
    synchronized (this) {
      if (volumeIndications == null) volumeIndications = new Vector();
      volumeIndications.addElement(description);
    }
    // The whole catalog is repopulated, whatever kind of volume change this was.
    populateElementCatalog();
  }

  /**
   * @return the indications about volumes received so far, described
   */
  public synchronized List getVolumeIndications()
  {
    // A copy, so callers cannot change the recorded list and do not see later indications.
    return (volumeIndications == null ? new ArrayList() : new ArrayList(volumeIndications));
  }

  /**
   * @return the current Element Catalog populator
   */
  public DemoPopulator getPopulator()
  {
    return (DemoPopulator) getECPopulator();
  }

  /**
   * The demo device keeps nothing beside the populator and indication monitor to shut down.
   */
  protected void shutDownDeviceSpecific()
  {
    Trace.trace(8192L, this, "shutDownDeviceSpecific()", "(" + getHardwareClient().getHardwareLocation() + ") State monitor shut down");
  }

  protected ElementCatalogPopulator createECPopulator()
  {
    // Each call makes a new populator on the same client.
    return new DemoPopulator((DemoCIMHardwareClient) getHardwareClient());
  }
}
