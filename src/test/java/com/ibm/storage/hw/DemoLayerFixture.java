package com.ibm.storage.hw;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cim.CIMOM;
import com.ibm.storage.management.ec.ElementCatalog;

import demo.DemoCIMHardwareClient;
import demo.DemoClientManager;
import demo.DemoDevice;
import demo.DemoHardwareLayer;
import demo.DemoMain;

import java.lang.reflect.Field;

/**
 * The demo layer the tests share, joined as DemoMain joins it: the Element Catalog, an RMI
 * registry and one layer, started once per test JVM.  Each test starts its own demo agent, with a
 * storage system of its own, at a location of its own.
 */
public final class DemoLayerFixture
{
  public static final String USER = DemoMain.CIM_USER;
  public static final String PASSWORD = DemoMain.CIM_PASSWORD;

  /**
   * Built once per JVM, under the class lock in layer(). Every test shares it, so each test uses
   * its own location and system names.
   */
  private static DemoHardwareLayer layer = null;
  private static ElementCatalog catalog = null;

  private DemoLayerFixture() { }

  /**
   * @return the shared layer, connected to the Element Catalog
   */
  public static synchronized DemoHardwareLayer layer() throws Exception
  {
    // The catalog and the registry are started before the layer runs, in the same order as
    // DemoMain.
    if (layer == null) {
      catalog = DemoMain.startElementCatalog();
      DemoMain.startRegistry();
      layer = new DemoHardwareLayer(DemoMain.BIND_NAME, new DemoClientManager());
      layer.run();
      // Callers get the layer only once it is connected, so no test starts before the catalog link
      // exists.
      waitUntil("the layer is connected to the Element Catalog", new DemoMain.Condition() {
        public boolean holds() { return layer.isConnectedToEC(); }
      });
    }
    return layer;
  }

  /**
   * @return the Element Catalog of the shared layer
   */
  public static ElementCatalog catalog() throws Exception
  {
    // Called for its effect, because catalog is set only when the shared layer is first built.
    layer();
    return catalog;
  }

  /**
   * Starts a demo agent and maps it, waiting until its client runs and its device box is alive.
   *
   * @return the agent
   */
  public static CIMOM startMapped(final String location, final String system) throws Exception
  {
    CIMOM cimom = DemoDevice.start(location, system, USER, PASSWORD);
    // A null message key means the mapping was accepted.
    assertNull(layer().addHardwareMapping(new String[] { location, USER, PASSWORD }).getMsgKey());
    waitUntil("the client of " + location + " runs and its device box is alive", new DemoMain.Condition() {
      public boolean holds() throws Exception
      {
        // A running client alone does not show that its device box reached the catalog, so the
        // wait checks both.
        return client(location, system) != null && catalog().isElementAlive(deviceBox(system));
      }
    });
    return cimom;
  }

  /**
   * @return the running client at the location that manages the system, or null
   */
  public static DemoCIMHardwareClient client(String location, String system) throws Exception
  {
    return layer().findClient(location, system);
  }

  /**
   * @return the device box element ID of a storage system
   */
  public static String deviceBox(String system)
  {
    return "DEMO:DeviceBox:" + system;
  }

  /**
   * @return the value of a field that the given class declares, read past its access
   */
  public static Object field(Object owner, Class declaringClass, String name) throws Exception
  {
    Field field = declaringClass.getDeclaredField(name);
    // Lets the tests read private state of the layer and its helpers.
    field.setAccessible(true);
    return field.get(owner);
  }

  /**
   * Polls the condition for up to 90 seconds and fails the test if it does not come to hold.
   */
  public static void waitUntil(String what, DemoMain.Condition condition) throws Exception
  {
    // waitFor returns false when its time runs out, and the assertion turns that into a failure
    // labelled with what.
    assertTrue(DemoMain.waitFor(what, condition), what);
  }
}
