package demo;

import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMObjectPath;
import com.ibm.storage.hw.DeviceNotFoundException;
import com.ibm.storage.hw.cim.CIMElementCatalogPopulator;
import com.ibm.storage.hw.cim.CIMHardwareException;
import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.management.ec.common.Element;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Populates the Element Catalog with the CIM agent's storage systems (device box elements) and
 * their volumes (<code>DEMO:&lt;system&gt;:&lt;volume&gt;</code>), keeping the client's memory map in
 * step.
 */
public class DemoPopulator extends CIMElementCatalogPopulator
{
  /** Query language of the volume query. */
  private static final int QUERY_LANGUAGE_WQL = 0;

  /**
   * Set only after a population completes; checkInitialization reports it.
   */
  private boolean initialized = false;
  /**
   * Guarded by this populator's lock, the same one getElementCatalogEventCount reads under.
   */
  private int elementCatalogEvents = 0;

  /**
   * @param hardwareClient the client of the CIM agent
   */
  public DemoPopulator(DemoCIMHardwareClient hardwareClient)
  {
    super(hardwareClient);
  }

  /**
   * Adds (or revives) every storage system in the memory map and lists its device box and volume
   * elements to add; volumes no longer found are listed to remove.
   */
  protected boolean startSpecificPopulation(List ecElementsToAdd, List ecElementsToRemove)
  {
    DemoCIMHardwareClient client = (DemoCIMHardwareClient) getHardwareClient();
    // The first population starts inside the state monitor's constructor, before the client holds
    // the monitor that the elements are sent through: wait until it does.
    while (client.getStateMonitor() == null && isRunning()) {
      try {
        // Polls every 10 ms; a stopped populator leaves the loop through isRunning.
        sleep(10);
      } catch (InterruptedException ex) {
        // check again
      }
    }
    DemoMemoryMap memoryMap = client.getMemoryMap();
    try {
      Enumeration systems = client.enumInstances(new CIMObjectPath(DemoDevice.SYSTEM_CLASS, client.getNameSpace()), false, false);
      while (systems.hasMoreElements()) {
        String system = String.valueOf(((CIMInstance) systems.nextElement()).getProperty("Name").getValue());
        // A system seen in an earlier population is revived rather than added again, so the map
        // keeps one entry per system.
        if (memoryMap.containsDevice(system)) {
          memoryMap.reviveDevice(system);
        } else {
          memoryMap.addDevice(system);
        }
        // The device box element is listed on every population, not only when the system is new.
        ecElementsToAdd.add(client.createElement(system));

        Map found = new HashMap();
        Enumeration volumes = client.execQuery(new CIMObjectPath(DemoDevice.VOLUME_CLASS, client.getNameSpace()),
            "SELECT * FROM " + DemoDevice.VOLUME_CLASS + " WHERE SystemName = '" + system + "'", QUERY_LANGUAGE_WQL);
        while (volumes.hasMoreElements()) {
          CIMInstance volume = (CIMInstance) volumes.nextElement();
          // The element ID has the form DEMO:<system>:<volume> given in the class comment, e.g.
          // DEMO:S1:7 for volume 7 of system S1.
          Element element = new Element(DemoHardwareLayer.DEVICE_TYPE + SEPARATOR + system + SEPARATOR + volume.getProperty("DeviceID").getValue());
          found.put(element.getElementID(), element);
        }
        Map current = memoryMap.getElements(system);
        // Must run before the putAll below, while current still holds only what the earlier
        // populations recorded.
        Element[] removed = checkForRemovedElements(current, found);
        for (int i = 0; i < removed.length; i++) {
          ecElementsToRemove.add(removed[i]);
        }
        // Found elements replace entries with the same ID, and all of them are listed to add
        // again, known ones included.
        current.putAll(found);
        ecElementsToAdd.addAll(found.values());
      }
    } catch (CIMHardwareException ex) {
      // Either failure returns false without setting initialized; elements already listed for
      // earlier systems stay in both lists.
      Trace.trace(4096L, this, "startSpecificPopulation(List,List)", "(" + hardwareLocation + ") Population failed: " + ex.getMessage());
      return false;
    } catch (DeviceNotFoundException ex) {
      Trace.trace(4096L, this, "startSpecificPopulation(List,List)", "(" + hardwareLocation + ") Population failed: " + ex.getMessage());
      return false;
    }
    initialized = true;
    return true;
  }

  /**
   * Wakes the populator if it waits for the CIM agent, so that it can end.
   */
  protected void specificStopThread()
  {
    cimClientRefresh();
  }

  /**
   * The demo populator refreshes everything on each population; nothing more to do.
   */
  protected void specificRefresh()
  {
    Trace.trace(8192L, this, "specificRefresh()", "(" + hardwareLocation + ") Refresh of " + threadName());
  }

  /**
   * Counts the Element Catalog events seen.
   */
  protected void specificElementCatalogEvent()
  {
    synchronized (this) {
      elementCatalogEvents++;
    }
    Trace.trace(8192L, this, "specificElementCatalogEvent()", "(" + hardwareLocation + ") Element Catalog event " + elementCatalogEvents);
  }

  /**
   * @return the number of Element Catalog events this populator has seen
   */
  public synchronized int getElementCatalogEventCount()
  {
    return elementCatalogEvents;
  }

  protected void specificCimClientRefresh()
  {
    Trace.trace(8192L, this, "specificCimClientRefresh()", "(" + hardwareLocation + ") CIMClient refresh seen by " + threadName());
  }

  protected boolean checkInitialization()
  {
    return initialized;
  }

  /**
   * Cleared so that checkInitialization reports false until the next population completes.
   */
  protected void resetInitialization()
  {
    initialized = false;
  }

  /**
   * The demo device keeps no bitmap of its elements.
   */
  protected void removeFromBitmap(Element theElement)
  {
    Trace.trace(8192L, this, "removeFromBitmap(Element)", "(" + hardwareLocation + ") " + theElement.getElementID() + " removed");
  }

  protected String threadName()
  {
    return "DemoPopulator(" + hardwareLocation + ")";
  }
}
