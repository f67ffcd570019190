package demo;

import com.ibm.storage.hw.DeviceServerMapping;
import com.ibm.storage.hw.HardwareClient;
import com.ibm.storage.hw.HardwareException;
import com.ibm.storage.hw.HardwareLayer;
import com.ibm.storage.hw.HardwareLayerRunner;
import com.ibm.storage.hw.common.GenericPathIdentification;
import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.hw.results.GenericPathStateResult;
import com.ibm.storage.hw.results.HWCmdResult;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The demo device layer (device type DEMO).  Remote callers add, update and remove mappings to
 * the demo device's CIM agents and query the generic paths of every mapped device.
 */
public class DemoHardwareLayer extends HardwareLayer
{
  /** The demo layer's device type. */
  public static final String DEVICE_TYPE = "DEMO";

  /**
   * Creates the demo layer, binds it under the given name and starts its Element Catalog
   * connection.
   *
   * @param rmiBindLocation the name to bind the layer under
   * @param clientManager the layer's client manager
   * @throws HardwareException if the layer cannot be bound
   * @throws RemoteException if the layer cannot be exported
   */
  public DemoHardwareLayer(String rmiBindLocation, DemoClientManager clientManager) throws HardwareException, RemoteException
  {
    super(rmiBindLocation, clientManager);
  }

  /**
   * @return "DEMO"
   */
  public String getHardwareLayerDeviceType()
  {
    return DEVICE_TYPE;
  }

  /**
   * The demo layer keeps its mappings in memory only, so there is no mapping DB to clean up.
   */
  protected void resetDeviceBoxMappingDB()
  {
    Trace.trace(2048L, this, "resetDeviceBoxMappingDB()", "The demo layer keeps no mapping DB; nothing to reset");
  }

  /**
   * The demo layer has no saved mappings to start; its mappings are added by remote callers.
   */
  protected void startHardwareLayer()
  {
    Trace.trace(2048L, this, "startHardwareLayer()", "Demo hardware layer started; waiting for mappings");
  }

  /**
   * Queries the generic paths of every mapped device, running the query on each client in a
   * HardwareLayerRunner.
   *
   * @return the paths of all devices, or the first failure
   */
  public GenericPathStateResult queryAllGenericPaths()
  {
    // Every runner is started before any is joined, so the clients are queried in parallel. The
    // total wait is that of the slowest client, not the sum.
    List runners = new ArrayList();
    for (Iterator clients = getHardwareClientIterator(); clients.hasNext();) {
      HardwareLayerRunner runner = new HardwareLayerRunner((HardwareClient) clients.next(), "queryAllGenericPaths",
          GenericPathStateResult.class, new Class[0], new Object[0]);
      runner.start();
      runners.add(runner);
    }
    List paths = new ArrayList();
    for (int i = 0; i < runners.size(); i++) {
      HardwareLayerRunner runner = (HardwareLayerRunner) runners.get(i);
      try {
        runner.join();
      } catch (InterruptedException ex) {
        // An interrupted wait returns a failure; runners not yet joined are not waited for.
        return (GenericPathStateResult) handleCommandException(ex, GenericPathStateResult.class);
      }
      GenericPathStateResult result = (GenericPathStateResult) runner.getResult();
      // The first failure, in client order, is returned. Paths gathered so far are dropped, and
      // later runners are not waited for.
      if (result.getMsgKey() != null) return result;
      for (int j = 0; j < result.getGenericPaths().length; j++) {
        paths.add(result.getGenericPaths()[j]);
      }
    }
    // With no clients, this returns an empty path array with no message key.
    return new GenericPathStateResult((GenericPathIdentification[]) paths.toArray(new GenericPathIdentification[paths.size()]));
  }

  /**
   * Finds the running client that manages a device.
   *
   * @param location the hardware location of the device's CIM agent
   * @param deviceName the device
   * @return the client, or null when no running client at that location manages the device
   */
  public DemoCIMHardwareClient findClient(String location, String deviceName)
  {
    // The location goes in a one-element array. The device name is the storage system's name.
    return (DemoCIMHardwareClient) getHardwareClient(new DeviceServerMapping(new String[] { location }, deviceName));
  }

  /**
   * Turns a command's failure into a result of the given type.
   *
   * @param failure the failure
   * @param resultType the HWCmdResult class to return
   * @return the result carrying the failure's message key and inserts
   */
  public HWCmdResult failureResult(Exception failure, Class resultType)
  {
    // This lets the demo client and command processor reuse the layer's handleCommandException.
    return handleCommandException(failure, resultType);
  }
}
