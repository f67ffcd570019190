package demo;

import com.ibm.storage.hw.ClientStartupException;
import com.ibm.storage.hw.HardwareClient;
import com.ibm.storage.hw.HardwareClientManager;
import com.ibm.storage.hw.IHardwareInterfaces;

/**
 * Starts a demo CIM hardware client for each mapping.  A mapping's parameters are the hardware
 * location of the CIM agent, its user and its password; each client gets its own indication port.
 */
public class DemoClientManager extends HardwareClientManager
{
  /** Index of the CIM agent's user in the mapping parameters. */
  public static final int PARAM_USERNAME = 1;
  /** Index of the CIM agent's password in the mapping parameters. */
  public static final int PARAM_PASSWORD = 2;

  /** First port indications are delivered to; each client takes the next one. */
  private static final int FIRST_NOTIFICATION_PORT = 5990;

  /**
   * Each client startup takes the next port, and ports are never handed back. The first client
   * gets 5990, the second 5991, and a restarted mapping gets a new port.
   */
  private int nextNotificationPort = FIRST_NOTIFICATION_PORT;

  /**
   * Starts a client for the CIM agent named by the parameters.
   *
   * @param deviceParms the hardware location, the user and the password
   * @return the started client
   * @throws ClientStartupException if a parameter is missing
   */
  protected HardwareClient startHardwareClient(String[] deviceParms) throws ClientStartupException
  {
    // A mapping needs at least three parameters, because the password is at index 2. An empty or
    // two-element mapping is rejected here.
    if (deviceParms.length <= PARAM_PASSWORD) {
      throw new ClientStartupException("IWNH1210E", new String[] { "deviceParms" }, "A demo mapping needs a location, a user and a password");
    }
    // The port counter is incremented before the constructor runs, so a failed startup still uses
    // up a port.
    return new DemoCIMHardwareClient(getHardwareLayer(), deviceParms[IHardwareInterfaces.MAPPING_PARAM_LOCATION], deviceParms[PARAM_USERNAME],
        deviceParms[PARAM_PASSWORD], nextNotificationPort++);
  }
}
