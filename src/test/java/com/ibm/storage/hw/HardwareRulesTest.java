/*
 * Checks three rules of the hardware layer using a demo CIM client and its parts. A device counts
 * as managed only while it is in the client's memory map and alive there. A refresh cache keeps a
 * notify sent before the wait only once cache-notify is on. The heartbeat timeout read from
 * HardwareLayer.properties replaces the caller's default only for an accepted number. Each test
 * that makes a client stops it in a finally block.
 */
package com.ibm.storage.hw;

import static com.ibm.storage.hw.DemoLayerFixture.PASSWORD;
import static com.ibm.storage.hw.DemoLayerFixture.USER;
import static com.ibm.storage.hw.DemoLayerFixture.layer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import demo.DemoCIMHardwareClient;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules the layer rests on: the memory map and which devices a client manages, the refresh cache,
 * the configured heartbeat timeout.
 */
class HardwareRulesTest
{
  @Test
  void aClientManagesOnlyTheDevicesAliveInItsMemoryMap() throws Exception
  {
    DemoCIMHardwareClient client = new DemoCIMHardwareClient(layer(), "cim-memory", USER, PASSWORD, 6002);
    try {
      DeviceMemoryMap map = client.getMemoryMap();
      map.addDevice("SYS1");
      assertTrue(client.isManagingDevice("SYS1"));
      // Killing keeps the device in the map with a dead status, so isDeviceAlive answers false
      // instead of throwing; only removeDevice drops the entry.
      map.killDevice("SYS1");
      assertFalse(map.isDeviceAlive("SYS1"));
      assertFalse(client.isManagingDevice("SYS1"));
      map.reviveDevice("SYS1");
      assertTrue(client.isManagingDevice("SYS1"));
      // SYS2 was never added, and killing an unknown name must not make it managed.
      map.killDevice("SYS2");
      assertFalse(client.isManagingDevice("SYS2"));
      map.removeDevice("SYS1");
      assertFalse(client.isManagingDevice("SYS1"));
      // After removal the map has no entry for SYS1, so asking its status throws
      // DeviceNotFoundException rather than returning false.
      try {
        map.isDeviceAlive("SYS1");
        fail("a removed device has a status");
      } catch (DeviceNotFoundException ex) {
        // expected
      }
    } finally {
      client.stopClient(false);
    }
  }

  @Test
  void aNotifyBeforeTheWaitIsRememberedOnlyWithCacheNotifyOn()
  {
    ConcurentRefreshCache cache = new ConcurentRefreshCache();
    // With cache-notify off, a notify sent before the wait is lost, so the 300 ms wait runs out;
    // the 250 ms bound leaves slack for timer coarseness.
    cache.callNotify();
    long start = System.currentTimeMillis();
    cache.callWait(300);
    assertTrue(System.currentTimeMillis() - start >= 250, "the early notify was lost");

    // With cache-notify on, the notify is stored and the next wait returns at once and consumes
    // it. The 5000 ms bound is far below the 10000 ms wait, and hasCachedRefresh is false
    // afterwards.
    cache.turnCacheNotifyOn();
    cache.callNotify();
    assertTrue(cache.hasCachedRefresh());
    start = System.currentTimeMillis();
    cache.callWait(10000);
    assertTrue(System.currentTimeMillis() - start < 5000, "the early notify was remembered");
    assertFalse(cache.hasCachedRefresh());
    cache.callNotify();
    // clearCache drops a stored notify without any wait consuming it.
    cache.clearCache();
    assertFalse(cache.hasCachedRefresh());
  }

  @Test
  void theHeartbeatTimeoutComesFromTheDeviceTypesKeyAndFallsBackBelowTwenty(@TempDir File dir) throws Exception
  {
    DemoCIMHardwareClient client = new DemoCIMHardwareClient(layer(), "cim-heartbeat", USER, PASSWORD, 6003);
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      // A loader with no parent and only the temp directory on its path means the properties
      // lookup sees only the file this test writes; with no file yet, the default 7 comes back.
      Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, null));
      assertEquals(7, client.getMaxHeartbeatTimeoutValue(7));
      writeProperties(dir, "DEMO_MAX_HEARTBEAT_TIMEOUT_SECS = 45");
      // The file is read again on each call: 45 is taken, while 19 and a non-number both fall back
      // to the given 7.
      assertEquals(45, client.getMaxHeartbeatTimeoutValue(7));
      writeProperties(dir, "DEMO_MAX_HEARTBEAT_TIMEOUT_SECS = 19");
      assertEquals(7, client.getMaxHeartbeatTimeoutValue(7));
      writeProperties(dir, "DEMO_MAX_HEARTBEAT_TIMEOUT_SECS = soon");
      assertEquals(7, client.getMaxHeartbeatTimeoutValue(7));
    } finally {
      // Restores the saved loader so later tests on this thread find their resources again.
      Thread.currentThread().setContextClassLoader(loader);
      client.stopClient(false);
    }
  }

  private static void writeProperties(File dir, String line) throws Exception
  {
    // Each call overwrites the file, so only the latest key line is present.
    FileWriter writer = new FileWriter(new File(dir, "HardwareLayer.properties"));
    writer.write(line + "\n");
    writer.close();
  }
}
