/*
 * Runs the demo layer end to end in one process, first as host (catalog, agent, registry, layer)
 * and then as remote caller through the looked-up stub. The steps run in a fixed order because
 * each one depends on state left by the ones before it: the mapping must exist before its client
 * is found, and the agent's password must change before the update can succeed. Each check is
 * folded into ok with &=, so one failure does not stop the later steps. Catalog changes arrive
 * asynchronously, so most checks poll with waitFor rather than test once.
 */
package demo;

import com.ibm.cim.CIMOM;
import com.ibm.storage.hw.IHardwareLayer;
import com.ibm.storage.hw.common.HardwareProperties;
import com.ibm.storage.hw.ec.ECInformation;
import com.ibm.storage.hw.events.DeviceBoxEvent;
import com.ibm.storage.hw.results.CommandResult;
import com.ibm.storage.hw.results.GenericPathStateResult;
import com.ibm.storage.management.ec.ElementCatalog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.List;

import javax.naming.InitialContext;

/**
 * Runs the demo device layer end to end.  It plays the host (it starts the Element Catalog, the
 * demo device's CIM agent, an RMI registry and the layer) and the remote caller (it calls the
 * layer through the stub it looks up in the registry), printing each step and what came back.
 */
public final class DemoMain
{
  /** Name the demo layer is bound under. */
  public static final String BIND_NAME = "DemoHardwareLayer";
  /** The demo CIM agent's user and its passwords before and after the change. */
  public static final String CIM_USER = "cimuser";
  public static final String CIM_PASSWORD = "cimpass";
  public static final String CIM_NEW_PASSWORD = "cimpass2";
  /** Name of the demo agent's storage system. */
  public static final String SYSTEM_NAME = "DS0001";

  /**
   * Upper bound for each waitFor; it becomes a deadline of 90 * 1000 = 90000 ms from the start of
   * the wait.
   */
  private static final int WAIT_SECS = 90;

  private DemoMain() { }

  /**
   * A condition to wait for.
   */
  public interface Condition
  {
    /**
     * @return true once the condition holds
     */
    boolean holds() throws Exception;
  }

  /**
   * Runs the demo; exits with 0 when every step gave what it should, 1 otherwise.
   *
   * @param args not used
   */
  public static void main(String[] args) throws Exception
  {
    // The flag starts false, so if runDemo throws, the finally block prints DEMO FAILED and exits
    // with 1. System.exit ends the JVM there, even while registry or other threads are still
    // running.
    boolean passed = false;
    try {
      passed = runDemo();
    } finally {
      System.out.println(passed ? "DEMO COMPLETED" : "DEMO FAILED");
      System.exit(passed ? 0 : 1);
    }
  }

  private static boolean runDemo() throws Exception
  {
    // The same host string serves as the agent's host, the mapping's location and the key for
    // findClient, so the client lookup in later steps matches the mapping added in step 2.
    final String location = new HardwareProperties(new byte[] { 0 }).getHostName();

    step("1. Start the Element Catalog, the demo CIM agent, an RMI registry and the layer");
    final ElementCatalog catalog = startElementCatalog();
    final CIMOM cimom = DemoDevice.start(location, SYSTEM_NAME, CIM_USER, CIM_PASSWORD);
    // The registry must exist before the layer is constructed, because the layer binds itself
    // under BIND_NAME while it is built.
    startRegistry();
    final DemoHardwareLayer layer = new DemoHardwareLayer(BIND_NAME, new DemoClientManager());
    layer.run();
    // ok starts from this first wait; every later check is ANDed into it, so any false result
    // remains false.
    boolean ok = waitFor("the layer's service is registered in the Element Catalog", new Condition() {
      public boolean holds() { return catalog.getService(layer.getHardwareLayerServiceName()) != null; }
    });
    show("Element Catalog services", Arrays.asList(catalog.getServices()));

    step("2. Add the mapping through the registry's stub");
    IHardwareLayer stub = (IHardwareLayer) new InitialContext().lookup(BIND_NAME);
    String[] mapping = { location, CIM_USER, CIM_PASSWORD };
    // A first add returns no message key. Repeating the same mapping is expected to be refused
    // with IWNH1201E.
    ok &= expect("addHardwareMapping", stub.addHardwareMapping(mapping).getMsgKey(), null);
    ok &= expect("addHardwareMapping again", stub.addHardwareMapping(mapping).getMsgKey(), "IWNH1201E");
    // An empty array fails the length check in DemoClientManager (0 <= PARAM_PASSWORD), which
    // gives IWNH1210E.
    ok &= expect("addHardwareMapping with no parameters", stub.addHardwareMapping(new String[0]).getMsgKey(), "IWNH1210E");
    final String deviceBox = "DEMO:DeviceBox:" + SYSTEM_NAME;
    ok &= waitFor("the device box and the three volumes are alive in the Element Catalog", new Condition() {
      // Four elements are expected: the device box plus the three volumes DemoDevice.fill creates.
      public boolean holds() { return catalog.isElementAlive(deviceBox) && catalog.getElementIDs().length == 4; }
    });
    showElements(catalog);

    step("3. Create a volume with the command processor");
    final DemoCIMHardwareClient client = layer.findClient(location, SYSTEM_NAME);
    CommandResult created = client.createVolume(SYSTEM_NAME, "demoVolume");
    // Return code and message key are joined into one string so that one expect checks both. The
    // agent's handler returns "0" and a successful CommandResult carries a null key, which gives
    // "0 null".
    ok &= expect("createVolume return code", String.valueOf(created.getReturnCode()) + " " + created.getMsgKey(), "0 null");
    ok &= waitFor("the creation indication reaches the state monitor", new Condition() {
      public boolean holds() { return !((DemoStateMonitor) client.getStateMonitor()).getVolumeIndications().isEmpty(); }
    });
    show("indications about volumes", ((DemoStateMonitor) client.getStateMonitor()).getVolumeIndications());
    // DemoDevice numbers DeviceIDs from volumeCount; fill uses vol0 to vol2, so the volume created
    // here is vol3.
    ok &= waitFor("the new volume is alive in the Element Catalog", new Condition() {
      public boolean holds() { return catalog.isElementAlive("DEMO:" + SYSTEM_NAME + ":vol3"); }
    });
    showElements(catalog);

    step("4. Query all generic paths through the stub (a HardwareLayerRunner per client)");
    GenericPathStateResult paths = stub.queryAllGenericPaths();
    // The message key and the path count are joined the same way; a success reads "null 4 paths".
    ok &= expect("queryAllGenericPaths", paths.getMsgKey() + " " + paths.getGenericPaths().length + " paths", "null 4 paths");
    show("generic paths", Arrays.asList(paths.getGenericPaths()));

    step("5. Change the CIM agent's password");
    String[] newSettings = { CIM_USER, CIM_NEW_PASSWORD };
    // While the client is still connected, the update is expected to be refused with IWNH1207E.
    // Only after the agent's credentials change does the update go through.
    ok &= expect("updateHardwareMapping while connected", stub.updateHardwareMapping(location, newSettings).getMsgKey(), "IWNH1207E");
    cimom.setCredentials(CIM_USER, CIM_NEW_PASSWORD);
    ok &= waitFor("the heartbeat is denied access and the device box is killed", new Condition() {
      // holdsElement together with not alive means the box is still catalogued but dead. This
      // differs from step 7, where the box must disappear entirely.
      public boolean holds() { return catalog.holdsElement(deviceBox) && !catalog.isElementAlive(deviceBox); }
    });
    ok &= expect("updateHardwareMapping with the new password", stub.updateHardwareMapping(location, newSettings).getMsgKey(), null);
    ok &= waitFor("the client reconnects and the device box is alive again", new Condition() {
      public boolean holds() { return catalog.isElementAlive(deviceBox) && layer.findClient(location, SYSTEM_NAME) != null; }
    });
    ok &= expect("updateHardwareMapping of an unknown location", stub.updateHardwareMapping("nowhere", newSettings).getMsgKey(), "IWNH1205E");

    step("6. Stop the CIM agent, then restart it");
    // The event is built here only to obtain its topic name. eventsBefore records the count up
    // front, so the wait below reacts only to an event published after the stop.
    final String topic = new DeviceBoxEvent(1, DemoHardwareLayer.DEVICE_TYPE, deviceBox).getJmsTopicJNDI();
    final int eventsBefore = catalog.getEvents(topic).size();
    cimom.stop();
    ok &= waitFor("the device box is killed and a device box event reaches its topic", new Condition() {
      public boolean holds() { return !catalog.isElementAlive(deviceBox) && catalog.getEvents(topic).size() > eventsBefore; }
    });
    List events = catalog.getEvents(topic);
    show("device box events", events);
    // The newest event on the topic must carry status 1.
    ok &= expect("last device box event's status", String.valueOf(((DeviceBoxEvent) events.get(events.size() - 1)).getStatus()), "1");
    cimom.restart();
    ok &= waitFor("the client reconnects and the elements are alive again", new Condition() {
      public boolean holds() { return catalog.isElementAlive(deviceBox) && catalog.isElementAlive("DEMO:" + SYSTEM_NAME + ":vol0"); }
    });
    showElements(catalog);

    step("7. Remove the mapping and shut the layer down");
    ok &= expect("removeHardwareMapping", stub.removeHardwareMapping(location).getMsgKey(), null);
    ok &= waitFor("the device box is destroyed in the Element Catalog", new Condition() {
      public boolean holds() { return !catalog.holdsElement(deviceBox); }
    });
    showElements(catalog);
    layer.shutDown();
    System.out.println("Layer shut down");
    return ok;
  }

  /**
   * Starts the Element Catalog where the HardwareLayer property file says it is.
   *
   * @return the running catalog
   */
  public static ElementCatalog startElementCatalog() throws Exception
  {
    // Catalog host, port and credentials come from the layer's property file, so the layer and
    // this catalog agree on where it runs.
    ECInformation ec = new ECInformation(new byte[] { 0 });
    return ElementCatalog.start(ec.getHostName(), ec.getPortNumber(), ec.getUsername(), ec.getPassword());
  }

  /**
   * Starts an RMI registry on loopback at the layer's own port (HW_PORT) and points JNDI at it.
   */
  public static void startRegistry() throws Exception
  {
    HardwareProperties hw = new HardwareProperties(new byte[] { 0 });
    // These properties are set before anything is exported or looked up. The stubs then carry this
    // host name, and new InitialContext() in step 2 resolves names through this registry.
    System.setProperty("java.rmi.server.hostname", hw.getHostName());
    System.setProperty("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
    System.setProperty("java.naming.provider.url", "rmi://" + hw.getHostName() + ":" + hw.getPortNumber());
    // The socket factory binds the registry to the loopback address only; a backlog of 0 leaves
    // the queue length at the ServerSocket default.
    LocateRegistry.createRegistry(hw.getPortNumber(), null, new RMIServerSocketFactory() {
      public ServerSocket createServerSocket(int port) throws IOException
      {
        return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
      }
    });
  }

  /**
   * Polls a condition every 100 ms for up to 90 seconds.
   *
   * @param what what is waited for, printed with the outcome
   * @param condition the condition
   * @return true if the condition came to hold
   */
  public static boolean waitFor(String what, Condition condition) throws Exception
  {
    long end = System.currentTimeMillis() + WAIT_SECS * 1000L;
    // The condition is tested before the deadline, so one that already holds returns at once. A
    // condition that never holds gets one last check after the deadline passes.
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        System.out.println("  FAILED waiting until " + what);
        return false;
      }
      Thread.sleep(100);
    }
    System.out.println("  seen: " + what);
    return true;
  }

  private static boolean expect(String what, String got, String expected)
  {
    // Null-safe comparison: an expected null means success with no message key, and only a null
    // got matches it.
    boolean same = (expected == null ? got == null : expected.equals(got));
    System.out.println("  " + what + " -> " + got + (same ? "" : "   (FAILED: expected " + expected + ")"));
    return same;
  }

  private static void step(String text)
  {
    System.out.println();
    System.out.println("== " + text);
  }

  private static void show(String what, List values)
  {
    System.out.println("  " + what + ":");
    for (int i = 0; i < values.size(); i++) {
      System.out.println("    " + values.get(i));
    }
  }

  private static void showElements(ElementCatalog catalog)
  {
    String[] ids = catalog.getElementIDs();
    System.out.println("  Element Catalog elements:");
    for (int i = 0; i < ids.length; i++) {
      // Each element ID is printed with its liveness, so the output shows elements killed but not
      // yet destroyed.
      System.out.println("    " + ids[i] + (catalog.isElementAlive(ids[i]) ? " alive" : " dead"));
    }
  }
}
