/*
 * Drives the CIM hardware client against in-process demo agents, each keyed by a host name:
 * startMapped gives a running CIMOM for a host and device, client builds the matching demo client,
 * and waitUntil polls a condition until it holds. The tests cover losing and regaining the agent
 * by stopping or hanging it, and the pool manager thread and an indication monitor ending after a
 * stop. They also cover pooled reads, queries and method calls with their error messages, handler
 * and subscription registration across a refresh, the createVolume command, and parsing object
 * paths from properties. Tests that map a host remove the mapping at the end.
 */
package com.ibm.storage.hw.cim;

import static com.ibm.storage.hw.DemoLayerFixture.PASSWORD;
import static com.ibm.storage.hw.DemoLayerFixture.USER;
import static com.ibm.storage.hw.DemoLayerFixture.catalog;
import static com.ibm.storage.hw.DemoLayerFixture.client;
import static com.ibm.storage.hw.DemoLayerFixture.deviceBox;
import static com.ibm.storage.hw.DemoLayerFixture.layer;
import static com.ibm.storage.hw.DemoLayerFixture.startMapped;
import static com.ibm.storage.hw.DemoLayerFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMDataType;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMNameSpace;
import com.ibm.cim.CIMOM;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMProperty;
import com.ibm.cim.CIMValue;
import com.ibm.storage.hw.DemoLayerFixture;
import com.ibm.storage.hw.common.Relationship;
import com.ibm.storage.hw.common.VolumeIdentification;
import com.ibm.storage.hw.results.CommandResult;

import demo.DemoCIMHardwareClient;
import demo.DemoDevice;
import demo.DemoIndicationMonitor;
import demo.DemoMain;
import demo.DemoStateMonitor;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * What the CIM client does: its connection, pooled operations, indications, commands.
 */
class CIMHardwareClientTest
{
  /**
   * One shared string type serves every key and value built here; the type's constructor keeps no
   * state.
   */
  private static final CIMDataType STRING = new CIMDataType(CIMDataType.STRING);

  /**
   * Gives a class-only path in the client's default namespace; callers add keys when they mean one
   * instance.
   */
  private static CIMObjectPath path(String className)
  {
    return new CIMObjectPath(className, CIMHardwareClient.DEFAULT_NAMESPACE);
  }

  /**
   * Counts by draining: the loop step calls nextElement and discards each element, so the
   * enumeration is used up afterwards.
   */
  private static int count(Enumeration enumeration)
  {
    int count = 0;
    for (; enumeration.hasMoreElements(); enumeration.nextElement()) count++;
    return count;
  }

  @Test
  void theClientKeepsItsConnectionAndReconnectsOnceTheAgentIsBack() throws Exception
  {
    CIMOM cimom = startMapped("cim-keepalive", "SYSALIVE");
    final DemoCIMHardwareClient client = client("cim-keepalive", "SYSALIVE");
    // The single device SYSALIVE gives exactly one system instance.
    assertEquals(1, count(client.enumInstances(path(DemoDevice.SYSTEM_CLASS), false, false)));
    // After the agent stops, the heartbeat must see both the client stop running and the device
    // box in the catalog go dead.
    cimom.stop();
    waitUntil("the heartbeat sees the agent is lost", new DemoMain.Condition() {
      public boolean holds() throws Exception { return !client.isRunning() && !catalog().isElementAlive(deviceBox("SYSALIVE")); }
    });
    // Restarting brings the agent back; the client must reconnect by itself and the device box
    // come alive again.
    cimom.restart();
    waitUntil("the client reconnects and the device box is alive", new DemoMain.Condition() {
      public boolean holds() throws Exception { return client.isRunning() && catalog().isElementAlive(deviceBox("SYSALIVE")); }
    });
    assertEquals(1, count(client.enumInstances(path(DemoDevice.SYSTEM_CLASS), false, false)));

    // A hung agent is still there but does not answer, so the test waits for the heartbeat to time
    // out and tear the connection down.
    cimom.hang();
    waitUntil("the heartbeat times out and the connection is torn down", new DemoMain.Condition() {
      public boolean holds() throws Exception { return !client.isRunning() && !catalog().isElementAlive(deviceBox("SYSALIVE")); }
    });
    cimom.restart();
    waitUntil("the client reconnects once the agent answers again", new DemoMain.Condition() {
      public boolean holds() throws Exception { return client.isRunning() && catalog().isElementAlive(deviceBox("SYSALIVE")); }
    });
    layer().removeHardwareMapping("cim-keepalive");
    cimom.stop();
  }

  @Test
  void aStoppedClientsPoolManagerEndsAndAnIndicationMonitorStoppedBeforeItRunsDoesNotStart() throws Exception
  {
    // No agent is started for this host, yet the client still has a pool manager thread, read from
    // the private field clientManager by reflection.
    DemoCIMHardwareClient offline = new DemoCIMHardwareClient(layer(), "cim-stopped", USER, PASSWORD, 6006);
    final Thread manager = (Thread) DemoLayerFixture.field(offline, CIMHardwareClient.class, "clientManager");
    // The monitor is built on the offline client's state monitor.
    DemoIndicationMonitor early = new DemoIndicationMonitor((DemoStateMonitor) offline.getStateMonitor(), 6007);
    try {
      // The stop below must reach a manager already parked in WAITING, so the test waits for that
      // state first.
      waitUntil("the pool manager waits to be asked for clients", new DemoMain.Condition() {
        public boolean holds() { return manager.getState() == Thread.State.WAITING; }
      });
      // stopThread is called before start, so the thread must see the stop at once and return
      // instead of entering its loop.
      early.stopThread();
      early.start();
    } finally {
      offline.stopClient(false);
    }
    // Joins are bounded, so a thread that keeps running fails the asserts instead of hanging the
    // test.
    manager.join(10000);
    early.join(10000);
    assertFalse(manager.isAlive(), "the pool manager goes on after the stop");
    assertFalse(early.isAlive(), "the indication monitor goes on after its stop");
  }

  /**
   * The 120-second limit turns a call blocked on a client that was never checked back in into a
   * failure.
   */
  @Test
  @Timeout(120)
  void pooledOperationsAnswerFailWithTheCimErrorAndCheckEveryClientBackIn() throws Exception
  {
    CIMOM cimom = startMapped("cim-ops", "SYSOPS");
    final DemoCIMHardwareClient client = client("cim-ops", "SYSOPS");
    CIMObjectPath volume = path(DemoDevice.VOLUME_CLASS);
    // A volume instance is keyed by SystemName and DeviceID; vol1 on SYSOPS has the ElementName
    // volume1.
    volume.addKey("SystemName", new CIMValue("SYSOPS", STRING));
    volume.addKey("DeviceID", new CIMValue("vol1", STRING));
    assertEquals("volume1", String.valueOf(client.getInstance(volume, false).getProperty("ElementName").getValue()));
    // SYSOPS has three volumes, one mapping refers to vol1 through its Volume role, and the query
    // on DeviceID matches only vol2.
    assertEquals(3, count(client.enumInstances(path(DemoDevice.VOLUME_CLASS), false, false)));
    assertEquals(1, count(client.references(volume, DemoDevice.MAPPING_CLASS, "Volume", false, false, null)));
    assertEquals(1, count(client.execQuery(path(DemoDevice.VOLUME_CLASS), "SELECT * FROM DEMO_StorageVolume WHERE DeviceID = 'vol2'", 0)));
    CIMObjectPath service = path(DemoDevice.CONFIGURATION_SERVICE_CLASS);
    // The configuration service resolves only with all four keys; its Name comes from
    // DemoDevice.configurationServiceName for the system.
    service.addKey("SystemCreationClassName", new CIMValue(DemoDevice.SYSTEM_CLASS, STRING));
    service.addKey("SystemName", new CIMValue("SYSOPS", STRING));
    service.addKey("CreationClassName", new CIMValue(DemoDevice.CONFIGURATION_SERVICE_CLASS, STRING));
    service.addKey("Name", new CIMValue(DemoDevice.configurationServiceName("SYSOPS"), STRING));
    Vector in = new Vector();
    in.addElement(new CIMValue("pooled", STRING));
    // The volume name is the only in-parameter; the return value is the string "0".
    assertEquals("0", client.invokeMethod(service, DemoDevice.CREATE_VOLUME_METHOD, in, new Vector()).getValue());

    // More failures than the pool has clients: each checked-out client must come back.
    CIMObjectPath missing = path(DemoDevice.VOLUME_CLASS);
    missing.addKey("SystemName", new CIMValue("SYSOPS", STRING));
    missing.addKey("DeviceID", new CIMValue("none", STRING));
    // Each miss must throw CIMHardwareException carrying the CIM exception, with message IWNH1350E
    // and the CIM error ID as first insert; 25 rounds would block if a failed call kept its
    // client.
    for (int i = 0; i < 25; i++) {
      try {
        client.getInstance(missing, false);
        fail("a missing volume was found");
      } catch (CIMHardwareException ex) {
        assertEquals("IWNH1350E", ex.hwMessage());
        assertEquals("CIM_ERR_NOT_FOUND", ex.messageInserts()[0]);
        assertEquals("CIM_ERR_NOT_FOUND", ex.getCimException().getID());
      }
    }
    try {
      // A failed method call throws CIMCommandException instead, with the same message and the CIM
      // error ID as first insert.
      client.invokeMethod(service, "NoSuchMethod", new Vector(), new Vector());
      fail("an unknown method ran");
    } catch (CIMCommandException ex) {
      assertEquals("IWNH1350E", ex.hwMessage());
      assertEquals("CIM_ERR_METHOD_NOT_AVAILABLE", ex.messageInserts()[0]);
    }

    cimom.stop();
    waitUntil("the client is disconnected", new DemoMain.Condition() {
      public boolean holds() { return !client.isRunning(); }
    });
    // Once disconnected, reads and method calls fail with IWNH1351E rather than a CIM error.
    try {
      client.enumInstances(path(DemoDevice.VOLUME_CLASS), false, false);
      fail("a disconnected client enumerated");
    } catch (CIMHardwareException ex) {
      assertEquals("IWNH1351E", ex.hwMessage());
    }
    try {
      client.invokeMethod(service, DemoDevice.CREATE_VOLUME_METHOD, in, new Vector());
      fail("a disconnected client invoked a method");
    } catch (CIMCommandException ex) {
      assertEquals("IWNH1351E", ex.hwMessage());
    }
    layer().removeHardwareMapping("cim-ops");
  }

  @Test
  void indicationsAreDeliveredAndARefreshReusesTheHandlerAndSubscriptions() throws Exception
  {
    final CIMOM cimom = startMapped("cim-ind", "SYSIND");
    DemoCIMHardwareClient client = client("cim-ind", "SYSIND");
    // A separate admin connection to the same agent port lets the test list the handler and
    // subscription instances the client registered.
    CIMNameSpace ns = new CIMNameSpace("cim-ind", CIMHardwareClient.DEFAULT_NAMESPACE);
    ns.setPort(DemoDevice.CIMOM_PORT);
    final CIMClient admin = new CIMClient(ns, USER, PASSWORD);
    // On connecting, the client registers one indication handler and four subscriptions.
    waitUntil("one handler and four subscriptions are registered", new DemoMain.Condition() {
      public boolean holds() throws Exception
      {
        return count(admin.enumInstances(path(DemoDevice.HANDLER_CLASS), false)) == 1
            && count(admin.enumInstances(path(DemoDevice.SUBSCRIPTION_CLASS), false)) == 4;
      }
    });

    // Creating the instance at the agent fires CIM_InstCreation; the test waits until the state
    // monitor records it and the catalog has DEMO:SYSIND:vol7.
    CIMInstance volume = admin.getClass(path(DemoDevice.VOLUME_CLASS), false).newInstance();
    volume.setProperty("SystemName", new CIMValue("SYSIND", STRING));
    volume.setProperty("DeviceID", new CIMValue("vol7", STRING));
    volume.setProperty("ElementName", new CIMValue("fromAgent", STRING));
    cimom.createInstance(volume);
    final DemoStateMonitor monitor = (DemoStateMonitor) client.getStateMonitor();
    waitUntil("the creation indication reaches the state monitor and the element the catalog", new DemoMain.Condition() {
      public boolean holds() throws Exception
      {
        return monitor.getVolumeIndications().toString().indexOf("CIM_InstCreation") >= 0 && catalog().isElementAlive("DEMO:SYSIND:vol7");
      }
    });

    // The last subscription is removed: a registration that reused nothing would fail on the
    // handler or the first subscription, which already exist, and never make the last one again.
    for (Enumeration e = admin.enumInstances(path(DemoDevice.SUBSCRIPTION_CLASS), false); e.hasMoreElements();) {
      CIMInstance subscription = (CIMInstance) e.nextElement();
      // Matches on the string form of the subscription's Filter reference.
      if (String.valueOf(subscription.getProperty("Filter").getValue()).indexOf("CIM_ProcessIndication") >= 0) {
        cimom.deleteInstance(subscription.getObjectPath());
      }
    }
    assertEquals(3, count(admin.enumInstances(path(DemoDevice.SUBSCRIPTION_CLASS), false)));
    // After the refresh the count must return to four and the handler count stay one, so existing
    // registrations were reused, not repeated.
    monitor.cimClientRefresh();
    waitUntil("the refresh registers the missing subscription and reuses the rest", new DemoMain.Condition() {
      public boolean holds() throws Exception { return count(admin.enumInstances(path(DemoDevice.SUBSCRIPTION_CLASS), false)) == 4; }
    });
    assertEquals(1, count(admin.enumInstances(path(DemoDevice.HANDLER_CLASS), false)));
    admin.close();
    layer().removeHardwareMapping("cim-ind");
    cimom.stop();
  }

  @Test
  void commandsReturnTheDeviceReturnCodeAndFailWhenNotConnected() throws Exception
  {
    CIMOM cimom = startMapped("cim-cmd", "SYSCMD");
    final DemoCIMHardwareClient client = client("cim-cmd", "SYSCMD");
    // On success the result has return code 0 and no message key, and the new volume appears in
    // the catalog as vol3.
    CommandResult result = client.createVolume("SYSCMD", "created");
    assertEquals(0, result.getReturnCode());
    assertNull(result.getMsgKey());
    waitUntil("the new volume reaches the catalog", new DemoMain.Condition() {
      public boolean holds() throws Exception { return catalog().isElementAlive("DEMO:SYSCMD:vol3"); }
    });
    cimom.stop();
    waitUntil("the client is disconnected", new DemoMain.Condition() {
      public boolean holds() { return !client.isRunning(); }
    });
    // When not connected, createVolume does not throw: the result carries IWNH1005E with the host
    // name as first insert.
    result = client.createVolume("SYSCMD", "refused");
    assertEquals("IWNH1005E", result.getMsgKey());
    assertEquals("cim-cmd", result.getInserts()[0]);
    layer().removeHardwareMapping("cim-cmd");
  }

  @Test
  void aPropertyGivesAnObjectPathFromAPathOrAStringAndNullForAnUnparsableString() throws Exception
  {
    // An anonymous subclass with a null constructor argument, whose two relationship lookups
    // return null, is enough to reach buildCOPFromCIMProperty.
    CIMStateProcessor processor = new CIMStateProcessor(null) {
      public Relationship[] getRelationships(VolumeIdentification volume) { return null; }
      public Relationship getRelationship(VolumeIdentification resource, VolumeIdentification clone) { return null; }
    };
    CIMObjectPath volume = path(DemoDevice.VOLUME_CLASS);
    volume.addKey("DeviceID", new CIMValue("vol0", STRING));
    // A reference-typed value gives back the same path object, not a copy.
    assertSame(volume, processor.buildCOPFromCIMProperty(new CIMProperty("Volume", new CIMValue(volume, new CIMDataType(CIMDataType.REFERENCE)))));
    // A string value is parsed from the path's toString form, keeping the class name and the
    // DeviceID key.
    CIMObjectPath parsed = processor.buildCOPFromCIMProperty(new CIMProperty("Volume", new CIMValue(volume.toString(), STRING)));
    assertEquals("vol0", parsed.getKeyValue("DeviceID"));
    assertEquals(DemoDevice.VOLUME_CLASS, parsed.getObjectName());
    // A string not in that form yields null instead of an exception.
    assertNull(processor.buildCOPFromCIMProperty(new CIMProperty("Volume", new CIMValue("DEMO_StorageVolume.DeviceID=vol0", STRING))));
  }
}
