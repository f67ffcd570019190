/*
 * Integration tests against the shared demo layer from DemoLayerFixture, with demo agents each
 * test starts at a location and storage system of its own. Most tests add a mapping, wait for the
 * client's elements to reach the catalog, then act: stopping or restarting the catalog or agent,
 * calling elementUpdate, or removing a mapping. Because the layer applies updates on its own
 * threads, the tests then poll the catalog with waitUntil. Some tests read private fields or hold
 * a monitor the layer uses, so that a race happens deterministically: a mapping or communicator
 * added mid-walk, or an event queued during a failing send. Tests that map an agent remove the
 * mapping and stop the agent at their end, so later tests sharing the layer do not see them.
 */
package com.ibm.storage.hw;

import static com.ibm.storage.hw.DemoLayerFixture.PASSWORD;
import static com.ibm.storage.hw.DemoLayerFixture.USER;
import static com.ibm.storage.hw.DemoLayerFixture.catalog;
import static com.ibm.storage.hw.DemoLayerFixture.client;
import static com.ibm.storage.hw.DemoLayerFixture.deviceBox;
import static com.ibm.storage.hw.DemoLayerFixture.field;
import static com.ibm.storage.hw.DemoLayerFixture.layer;
import static com.ibm.storage.hw.DemoLayerFixture.startMapped;
import static com.ibm.storage.hw.DemoLayerFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ibm.cim.CIMOM;
import com.ibm.storage.hw.common.HardwareProperties;
import com.ibm.storage.hw.events.DeviceBoxEvent;
import com.ibm.storage.hw.results.CommandResult;
import com.ibm.storage.hw.results.GenericPathStateResult;
import com.ibm.storage.hw.results.HWCmdResult;
import com.ibm.storage.hw.results.ServerMappingResult;
import com.ibm.storage.management.ec.common.Element;
import com.ibm.storage.management.ec.ElementCatalog;
import com.ibm.storage.management.ec.common.Service;

import demo.DemoCIMHardwareClient;
import demo.DemoClientManager;
import demo.DemoDevice;
import demo.DemoHardwareLayer;
import demo.DemoMain;
import demo.DemoPopulator;
import demo.DemoStateMonitor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

/**
 * What the layer does: start-up, mappings through the remote stub, Element Catalog updates and
 * events, command results, shut-down.
 */
class HardwareLayerTest
{
  /**
   * Passed for the update categories a call leaves empty; no test adds to it.
   */
  private static final List NONE = new ArrayList();

  /**
   * layer() runs first so the layer is bound before the JNDI lookup; calls through the returned
   * stub go over RMI, so their results are serialized.
   */
  private static IHardwareLayer stub() throws Exception
  {
    layer();
    return (IHardwareLayer) new InitialContext().lookup(DemoMain.BIND_NAME);
  }

  @Test
  void aStartedLayerIsBoundRegistersItsServiceAndReconnectsWhenTheCatalogComesBack() throws Exception
  {
    final DemoHardwareLayer layer = layer();
    HardwareProperties hw = new HardwareProperties(new byte[] { 0 });
    // The service is looked up by the name the layer reports; its name and port must match the
    // host and port from HardwareProperties.
    Service service = catalog().getService(layer.getHardwareLayerServiceName());
    assertEquals("DEMOHWLayer:" + hw.getHostName(), service.getName());
    assertEquals(hw.getPortNumber(), service.getPortNumber());

    catalog().stop();
    // With the catalog stopped, reconnecting drops the element provider at once.
    layer.reconnectToEC();
    assertNull(layer.getElementProvider());
    Thread.sleep(5000);   // more than one retry of the connector
    // After the sleep, the connector has tried and failed against the stopped catalog, rather than
    // simply not having tried yet.
    assertFalse(layer.isConnectedToEC());
    catalog().restart();
    // Once the catalog is restarted, a later retry of the connector succeeds.
    waitUntil("the layer reconnects", new DemoMain.Condition() {
      public boolean holds() { return layer.isConnectedToEC(); }
    });
  }

  @Test
  void aLayerWithoutAClientManagerIsRefused() throws Exception
  {
    layer();
    try {
      // A null client manager is refused at construction with IWNH1210E.
      new DemoHardwareLayer("NoManager", null);
      fail("a layer was built without a client manager");
    } catch (HardwareException ex) {
      assertEquals("IWNH1210E", ex.hwMessage());
    }
  }

  @Test
  void addingAMappingThroughTheStubStartsAClientThatPopulatesTheCatalog() throws Exception
  {
    CIMOM cimom = startMapped("cim-add", "SYSADD");
    String[] mapping = { "cim-add", USER, PASSWORD };
    // startMapped already added this location, so a second add is refused with IWNH1201E and the
    // location as its only insert.
    assertEquals("IWNH1201E", stub().addHardwareMapping(mapping).getMsgKey());
    assertArrayEquals(new String[] { "cim-add" }, stub().addHardwareMapping(mapping).getInserts());
    // An empty mapping array gets IWNH1210E, the same key as a layer with no client manager.
    assertEquals("IWNH1210E", stub().addHardwareMapping(new String[0]).getMsgKey());
    // The demo agent publishes three volumes, vol0 to vol2, each as "DEMO:<system>:vol<n>".
    for (int i = 0; i < 3; i++) {
      assertTrue(catalog().isElementAlive("DEMO:SYSADD:vol" + i));
    }
    GenericPathStateResult paths = stub().queryAllGenericPaths();
    assertNull(paths.getMsgKey());
    // The expected string fixes both the order in which paths come back and their toString form.
    assertEquals("[vol0 -> port0, vol2 -> port0, vol1 -> port1]", Arrays.asList(paths.getGenericPaths()).toString());
    stub().removeHardwareMapping("cim-add");
    cimom.stop();
  }

  @Test
  void aMappingIsUpdatedOnlyWhileDisconnectedAndReconnectsWithTheNewPassword() throws Exception
  {
    CIMOM cimom = startMapped("cim-update", "SYSUPD");
    String[] newSettings = { USER, "changed" };
    // An update is refused with IWNH1207E while the client is connected, and with IWNH1205E for a
    // location that has no mapping.
    assertEquals("IWNH1207E", stub().updateHardwareMapping("cim-update", newSettings).getMsgKey());
    assertEquals("IWNH1205E", stub().updateHardwareMapping("cim-unknown", newSettings).getMsgKey());

    // Once the agent's password changes, the client loses access and the device box is killed;
    // only then is the update accepted.
    cimom.setCredentials(USER, "changed");
    waitUntil("access is denied and the device box is killed", new DemoMain.Condition() {
      public boolean holds() throws Exception { return !catalog().isElementAlive(deviceBox("SYSUPD")); }
    });
    assertNull(stub().updateHardwareMapping("cim-update", newSettings).getMsgKey());
    // With the new password, the client reconnects and revives the device box.
    waitUntil("the client reconnects", new DemoMain.Condition() {
      public boolean holds() throws Exception
      {
        return client("cim-update", "SYSUPD") != null && catalog().isElementAlive(deviceBox("SYSUPD"));
      }
    });
    stub().removeHardwareMapping("cim-update");
    cimom.stop();
  }

  @Test
  void removingAMappingDestroysTheDeviceBoxAndTheClientIsNoLongerFound() throws Exception
  {
    CIMOM cimom = startMapped("cim-remove", "SYSREM");
    // findClient must match both the location and the system, so a right location with the wrong
    // system, or the reverse, finds nothing.
    assertNotNull(client("cim-remove", "SYSREM"));
    assertNull(client("cim-remove", "SYSOTHER"));
    assertNull(client("cim-elsewhere", "SYSREM"));
    assertNull(stub().removeHardwareMapping("cim-remove").getMsgKey());
    // Removal destroys the box rather than killing it, so the catalog no longer holds it at all.
    waitUntil("the device box is destroyed", new DemoMain.Condition() {
      public boolean holds() throws Exception { return !catalog().holdsElement(deviceBox("SYSREM")); }
    });
    assertNull(client("cim-remove", "SYSREM"));
    cimom.stop();
  }

  @Test
  void removingAMappingWhoseDeviceIsAlreadyDeadDestroysItsDeviceBox() throws Exception
  {
    CIMOM cimom = startMapped("cim-dead", "SYSDEAD");
    cimom.stop();
    waitUntil("the device box is killed", new DemoMain.Condition() {
      public boolean holds() throws Exception { return !catalog().isElementAlive(deviceBox("SYSDEAD")); }
    });
    // The device box is dead but still held, which is the state the removal must clean up.
    assertTrue(catalog().holdsElement(deviceBox("SYSDEAD")));
    layer().removeHardwareMapping("cim-dead");
    waitUntil("the dead device box is destroyed", new DemoMain.Condition() {
      public boolean holds() throws Exception { return !catalog().holdsElement(deviceBox("SYSDEAD")); }
    });
  }

  @Test
  void elementUpdatesAreGroupedByDeviceAndKillOrDestroyWaitWhileARunningClientManagesTheDevice() throws Exception
  {
    final DemoHardwareLayer layer = layer();
    // The four lists are added, revived, killed and destroyed elements, as the later calls show;
    // elements are grouped by the system part of their ID, so "DEMO", which has no system part, is
    // not added.
    layer.elementUpdate(list(new Element("DEMO:DeviceBox:FREE"), new Element("DEMO:FREE:vol9"), new Element("DEMO")), NONE, NONE, NONE);
    waitUntil("the elements of an unmanaged device are added", new DemoMain.Condition() {
      public boolean holds() throws Exception { return catalog().isElementAlive(deviceBox("FREE")) && catalog().isElementAlive("DEMO:FREE:vol9"); }
    });
    assertFalse(catalog().holdsElement("DEMO"));
    layer.elementUpdate(NONE, NONE, list(new Element(deviceBox("FREE"))), list(new Element("DEMO:FREE:vol9")));
    waitUntil("they are killed and destroyed", new DemoMain.Condition() {
      public boolean holds() throws Exception { return !catalog().isElementAlive(deviceBox("FREE")) && !catalog().holdsElement("DEMO:FREE:vol9"); }
    });
    layer.elementUpdate(NONE, list(new Element(deviceBox("FREE"))), NONE, NONE);
    waitUntil("it is revived", new DemoMain.Condition() {
      public boolean holds() throws Exception { return catalog().isElementAlive(deviceBox("FREE")); }
    });

    CIMOM cimom = startMapped("cim-keep", "SYSKEEP");
    // For a device a running client manages, the addition goes through but the kill and destroy
    // wait; the marker shows the update was sent, and the next two checks show the box and vol0
    // survived it.
    layer.elementUpdate(list(new Element("DEMO:SYSKEEP:marker")), NONE, list(new Element(deviceBox("SYSKEEP"))), list(new Element("DEMO:SYSKEEP:vol0")));
    waitUntil("the update of the managed device is sent", new DemoMain.Condition() {
      public boolean holds() throws Exception { return catalog().isElementAlive("DEMO:SYSKEEP:marker"); }
    });
    assertTrue(catalog().isElementAlive(deviceBox("SYSKEEP")));
    assertTrue(catalog().isElementAlive("DEMO:SYSKEEP:vol0"));
    layer.removeHardwareMapping("cim-keep");
    cimom.stop();
  }

  @Test
  void aMappingAddedWhileAKillChecksWhichClientsManageItsDeviceLeavesTheKillWhole() throws Exception
  {
    final DemoHardwareLayer layer = layer();
    CIMOM first = startMapped("cim-check1", "SYSCHECK1");
    CIMOM second = startMapped("cim-check2", "SYSCHECK2");
    DemoCIMHardwareClient one = client("cim-check1", "SYSCHECK1");
    DemoCIMHardwareClient two = client("cim-check2", "SYSCHECK2");
    // Of the two clients, the one met first in the manager's table has another client after it.
    DemoCIMHardwareClient held = null;
    // Stops at whichever of the two clients comes first; it relies on one of them being in the
    // table, since next() is called without hasNext().
    for (Iterator clients = layer.getHardwareClientIterator(); held == null;) {
      Object next = clients.next();
      if (next == one || next == two) {
        held = (DemoCIMHardwareClient) next;
      }
    }
    final String system = held == one ? "SYSCHECK1" : "SYSCHECK2";
    // A running client that holds the device dead does not manage it, so the check goes on to the next client.
    held.getMemoryMap().killDevice(system);
    final Throwable[] failure = new Throwable[1];
    final Thread update = new Thread() {
      public void run()
      {
        try {
          // The kill must ask each client whether it manages the device; it reaches the held
          // client first, skips it because the device is dead there, and then goes on to the next
          // client.
          layer.elementUpdate(NONE, NONE, list(new Element(deviceBox(system))), NONE);
        } catch (Throwable ex) {
          failure[0] = ex;
        }
      }
    };
    CIMOM third = DemoDevice.start("cim-check3", "SYSCHECK3", USER, PASSWORD);
    // Holding this monitor stops the kill's check at the held client, midway through the walk of
    // the clients.
    synchronized (held.getMemoryMap()) {
      update.start();
      waitUntil("the kill waits on the memory map of the client that holds its device", new DemoMain.Condition() {
        public boolean holds() { return update.getState() == Thread.State.BLOCKED; }
      });
      // Adding the mapping now changes the manager's client table while the paused walk is still
      // using it.
      assertNull(layer.addHardwareMapping(new String[] { "cim-check3", USER, PASSWORD }).getMsgKey());
    }
    update.join(10000);
    // Any throwable from the walk is caught in the thread and would show up here.
    assertNull(failure[0]);
    waitUntil("the kill and the new client's device box reach the catalog", new DemoMain.Condition() {
      public boolean holds() throws Exception { return !catalog().isElementAlive(deviceBox(system)) && catalog().isElementAlive(deviceBox("SYSCHECK3")); }
    });
    layer.removeHardwareMapping("cim-check1");
    layer.removeHardwareMapping("cim-check2");
    layer.removeHardwareMapping("cim-check3");
    first.stop();
    second.stop();
    third.stop();
  }

  @Test
  void aCommunicatorAddedWhileACatalogEventWalksTheCommunicatorsLeavesTheEventWhole() throws Exception
  {
    final DemoHardwareLayer layer = layer();
    layer.elementUpdate(list(new Element(deviceBox("FREEWALK1"))), NONE, NONE, NONE);
    layer.elementUpdate(list(new Element(deviceBox("FREEWALK2"))), NONE, NONE, NONE);
    // Two private fields are read in turn: the layer's hwClientManager, then that manager's
    // ecCommunicator map; the two FREEWALK devices added above ensure the map has more than one
    // entry.
    Map communicators = (Map) field(field(layer, HardwareLayer.class, "hwClientManager"), HardwareClientManager.class, "ecCommunicator");
    // The walk is held at the communicator it meets first, so another one comes after it.
    Object firstCache = field(communicators.values().iterator().next(), ElementCatalogCommunicator.class, "refreshCache");
    final Throwable[] failure = new Throwable[1];
    final Thread event = new Thread() {
      public void run()
      {
        try {
          layer.elementCatalogRefresh();
        } catch (Throwable ex) {
          failure[0] = ex;
        }
      }
    };
    // Holding the first communicator's refreshCache monitor blocks the event inside callNotify,
    // which the check on the top stack frame confirms.
    synchronized (firstCache) {
      event.start();
      waitUntil("the catalog event waits at the first communicator", new DemoMain.Condition() {
        public boolean holds() { return event.getState() == Thread.State.BLOCKED && "callNotify".equals(event.getStackTrace()[0].getMethodName()); }
      });
      // Adding a third device adds a communicator to the map while the event's walk is paused.
      layer.elementUpdate(list(new Element(deviceBox("FREEWALK3"))), NONE, NONE, NONE);
    }
    event.join(10000);
    assertNull(failure[0]);
    waitUntil("the new device's element reaches the catalog", new DemoMain.Condition() {
      public boolean holds() throws Exception { return catalog().isElementAlive(deviceBox("FREEWALK3")); }
    });
  }

  @Test
  void updatesQueuedWhileTheCatalogIsAwayAreSentInTheOrderTheyCame() throws Exception
  {
    final DemoHardwareLayer layer = layer();
    CIMOM cimom = startMapped("cim-order", "SYSORD");
    // The catalog is stopped before the agent, so the kill of SYSORD's device box cannot be sent
    // and is queued.
    catalog().stop();
    cimom.stop();
    waitUntil("the kill fails and the layer reconnects", new DemoMain.Condition() {
      public boolean holds() throws Exception { return client("cim-order", "SYSORD") == null && !layer.isConnectedToEC(); }
    });
    // no client republishes an unmanaged device: only the order its updates are sent in keeps it alive
    layer.elementUpdate(NONE, NONE, list(new Element(deviceBox("FREEORD"))), NONE);
    layer.elementUpdate(list(new Element(deviceBox("FREEORD"))), NONE, NONE, NONE);
    // The agent restarts before the catalog, so both the client's republished elements and the
    // queued updates wait for the catalog.
    cimom.restart();
    waitUntil("the client runs again", new DemoMain.Condition() {
      public boolean holds() throws Exception { return client("cim-order", "SYSORD") != null; }
    });
    catalog().restart();
    waitUntil("the device boxes and volumes are alive", new DemoMain.Condition() {
      public boolean holds() throws Exception { return allAlive(catalog(), "SYSORD") && catalog().isElementAlive(deviceBox("FREEORD")); }
    });
    layer.removeHardwareMapping("cim-order");
    cimom.stop();
  }

  @Test
  void aCatalogReplacedByAnEmptyOneGetsTheElementsBackOnTheRefresh() throws Exception
  {
    final DemoHardwareLayer layer = layer();
    CIMOM cimom = startMapped("cim-republish", "SYSREP");
    // The populator's event count taken before the switch is the baseline that shows its
    // catalog-event hook ran again.
    final DemoPopulator populator = ((DemoStateMonitor) client("cim-republish", "SYSREP").getStateMonitor()).getPopulator();
    final int seen = populator.getElementCatalogEventCount();
    final ElementCatalog empty = DemoMain.startElementCatalog();
    try {
      // After reconnecting, the layer is expected to republish into the empty catalog and leave
      // the first catalog stopped.
      layer.reconnectToEC();
      waitUntil("the new catalog holds the device box and volumes, alive, and the populator's hook ran", new DemoMain.Condition() {
        public boolean holds() throws Exception { return allAlive(empty, "SYSREP") && populator.getElementCatalogEventCount() > seen; }
      });
    } finally {
      // Restarting the first catalog and reconnecting in finally points later tests back at it
      // even if the wait fails.
      catalog().restart();
      layer.reconnectToEC();
    }
    waitUntil("the layer is connected to the first catalog again", new DemoMain.Condition() {
      public boolean holds() { return layer.isConnectedToEC(); }
    });
    layer.removeHardwareMapping("cim-republish");
    cimom.stop();
  }

  private static boolean allAlive(ElementCatalog catalog, String system)
  {
    // Uses &= so that every check runs; the result is true only when the box and vol0 to vol2 are
    // all alive.
    boolean alive = catalog.isElementAlive(deviceBox(system));
    for (int i = 0; i < 3; i++) {
      alive &= catalog.isElementAlive("DEMO:" + system + ":vol" + i);
    }
    return alive;
  }

  @Test
  void deviceBoxEventsAndElementUpdatesThatFailAreSentOnceTheCatalogIsBack() throws Exception
  {
    final DemoHardwareLayer layer = layer();
    CIMOM cimom = startMapped("cim-events", "SYSEVT");
    // The event built here only supplies the topic name; the count taken before is the baseline,
    // so exactly one new event is expected.
    final String topic = new DeviceBoxEvent(1, "DEMO", deviceBox("SYSEVT")).getJmsTopicJNDI();
    final int before = catalog().getEvents(topic).size();
    // The catalog goes first so that the device box event and the kill caused by stopping the
    // agent both fail to send and are queued.
    catalog().stop();
    cimom.stop();
    waitUntil("the failed sends ask the layer to reconnect", new DemoMain.Condition() {
      public boolean holds() throws Exception { return client("cim-events", "SYSEVT") == null && !layer.isConnectedToEC(); }
    });
    catalog().restart();
    waitUntil("the device box event and the kill arrive", new DemoMain.Condition() {
      public boolean holds() throws Exception
      {
        return catalog().getEvents(topic).size() == before + 1 && !catalog().isElementAlive(deviceBox("SYSEVT"));
      }
    });
    DeviceBoxEvent event = (DeviceBoxEvent) catalog().getEvents(topic).get(before);
    // The queued event carries the status and element ID the layer sent for the stopped device.
    assertEquals(1, event.getStatus());
    assertEquals(deviceBox("SYSEVT"), event.getElementID());
    layer.removeHardwareMapping("cim-events");
  }

  @Test
  void anEventQueuedWhileAFailingSendTakesItsBatchIsSentAgainWithIt() throws Exception
  {
    final DemoHardwareLayer layer = layer();
    // A client that is constructed but never connected; it only serves as the owner of the
    // notifier built next.
    DemoCIMHardwareClient offline = new DemoCIMHardwareClient(layer, "cim-batch", USER, PASSWORD, 6004);
    final ElementCatalogEventNotifier.ElementCatalogJMSTopicEventNotifier notifier =
        new ElementCatalogEventNotifier.ElementCatalogJMSTopicEventNotifier(new ElementCatalogEventNotifier(offline), "factory", "batchTopic", String.class);
    try {
      notifier.addToQueue("first");
      // Holding the notifier's monitor stops its run just before it takes the batch, after it has
      // counted "first".
      synchronized (notifier) {
        notifier.start();
        waitUntil("the notifier has counted one event and waits to take the batch", new DemoMain.Condition() {
          public boolean holds() { return notifier.getState() == Thread.State.BLOCKED && "run".equals(notifier.getStackTrace()[0].getMethodName()); }
        });
        // "second" is queued and the catalog stopped while the notifier is blocked, so the send it
        // then attempts fails with both events.
        notifier.addToQueue("second");
        catalog().stop();
      }
      waitUntil("the failed send asks the layer to reconnect", new DemoMain.Condition() {
        public boolean holds() { return !layer.isConnectedToEC(); }
      });
      catalog().restart();
      waitUntil("both events reach the topic", new DemoMain.Condition() {
        public boolean holds() throws Exception
        {
          // Each poll fires a catalog event to prompt the notifier to send again; the final
          // assertion checks both events arrived in their queued order.
          notifier.elementCatalogEvent();
          return catalog().getEvents("batchTopic").size() == 2;
        }
      });
      assertEquals(Arrays.asList(new Object[] { "first", "second" }), catalog().getEvents("batchTopic"));
    } finally {
      notifier.stopThread();
      offline.stopClient(false);
    }
  }

  @Test
  void runnersAndCommandExceptionsGiveResultsOfTheRequestedType() throws Exception
  {
    DemoHardwareLayer layer = layer();
    DemoCIMHardwareClient offline = new DemoCIMHardwareClient(layer, "cim-offline", USER, PASSWORD, 6001);
    try {
      // On a client that is not connected, the command gives IWNH1351E; a method name that does
      // not exist gives IWNH1215E, still in the requested result type.
      HardwareLayerRunner runner = new HardwareLayerRunner(offline, "queryAllGenericPaths", GenericPathStateResult.class, new Class[0], new Object[0]);
      runner.start();
      runner.join();
      assertEquals("IWNH1351E", runner.getResult().getMsgKey());
      runner = new HardwareLayerRunner(offline, "noSuchCommand", GenericPathStateResult.class, new Class[0], new Object[0]);
      runner.start();
      runner.join();
      assertTrue(runner.getResult() instanceof GenericPathStateResult);
      assertEquals("IWNH1215E", runner.getResult().getMsgKey());
    } finally {
      offline.stopClient(false);
    }

    CommandResult part = new CommandResult("IWNH1000I", new String[0]);
    // A CommandException's part results pass through as the same objects, inside a CommandResult.
    HWCmdResult result = layer.handleCommandException(new CommandException("failed", new CommandResult[] { part }), ServerMappingResult.class);
    assertSame(part, ((CommandResult) result).getCommandResults()[0]);
    // A HardwareDeviceException gives a result of the requested type, carrying its key and
    // inserts, which toString shows as "key [inserts]".
    result = layer.handleCommandException(new HardwareDeviceException("IWNH1036E", new String[] { "dev" }, "device"), ServerMappingResult.class);
    assertTrue(result instanceof ServerMappingResult);
    assertEquals("IWNH1036E [dev]", result.toString());
    assertEquals("IWNH1004E", layer.handleCommandException(new CommandTimeoutException("IWNH1004E", "timeout"), CommandResult.class).getMsgKey());
    assertEquals("IWNH1101E [x]", layer.handleCommandException(new HardwareException("IWNH1101E", new String[] { "x" }), CommandResult.class).toString());
    // An exception of no hardware type gives IWNH9999E with no inserts.
    assertEquals("IWNH9999E []", layer.handleCommandException(new IllegalStateException("boom"), CommandResult.class).toString());
  }

  @Test
  void shutDownStopsTheLayersClients() throws Exception
  {
    layer();
    CIMOM cimom = DemoDevice.start("cim-shutdown", "SYSDOWN", USER, PASSWORD);
    // A second layer under its own name, never run, still starts a client when a mapping is added.
    final DemoHardwareLayer second = new DemoHardwareLayer("ShutDownLayer", new DemoClientManager());
    assertNull(second.addHardwareMapping(new String[] { "cim-shutdown", USER, PASSWORD }).getMsgKey());
    waitUntil("the second layer's client runs", new DemoMain.Condition() {
      public boolean holds() { return second.findClient("cim-shutdown", "SYSDOWN") != null; }
    });
    DemoCIMHardwareClient client = second.findClient("cim-shutdown", "SYSDOWN");
    // shutDown stops the client before it returns, so the checks that follow need no polling.
    second.shutDown();
    assertFalse(client.isRunning());
    assertNull(second.findClient("cim-shutdown", "SYSDOWN"));
    cimom.stop();

    // the layer's catalog connector and memory monitor end when stopped before they run
    String[] threads = { "ElementCatalogConnector", "MemoryMonitor" };
    for (int i = 0; i < threads.length; i++) {
      // The nested thread classes are reached by name through reflection; stopThread is called
      // before start, so each run must check its stop flag before it does any work.
      Constructor constructor = Class.forName(HardwareLayer.class.getName() + "$" + threads[i]).getDeclaredConstructor(new Class[] { HardwareLayer.class });
      constructor.setAccessible(true);
      Thread thread = (Thread) constructor.newInstance(new Object[] { second });
      Method stop = thread.getClass().getDeclaredMethod("stopThread", new Class[0]);
      stop.setAccessible(true);
      stop.invoke(thread, new Object[0]);
      thread.start();
      thread.join(10000);
      assertFalse(thread.isAlive(), threads[i] + " goes on after its stop");
    }
  }

  private static List list(Element first)
  {
    // Copied into an ArrayList, so the layer gets a list that can grow, not the fixed-size
    // Arrays.asList view.
    return new ArrayList(Arrays.asList(new Element[] { first }));
  }

  private static List list(Element first, Element second, Element third)
  {
    return new ArrayList(Arrays.asList(new Element[] { first, second, third }));
  }
}
